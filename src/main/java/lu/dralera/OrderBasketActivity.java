/*
 * Shows the order basket as a list and turns it into an order once the user confirms. When the
 * list is built, the code loads the basket, the full store and its pickup slots from
 * DraleraServices, keyed by the store UID in the preferences. It then builds one price summary row
 * and three action rows, for the discount code, the pickup slot and the pickup store. Clicking a
 * row runs its business object, which may later hand back new text for that row. The fields
 * basket, coupon, couponDisplayText, slotId and slotDisplayText outlive each rebuild of the list
 * and are read again by it, by the order button and by the coupon check.
 */
package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.ws.WebServiceClient;

import dalvalix.dralera.mobile.service.contract.model.SrvSlot;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lu.dralera.bo.Basket;
import lu.dralera.ws.DraleraServices;

public final class OrderBasketActivity
    extends DraleraListActivity
    implements AppPublics.BroadcastListenerProvider, View.OnClickListener
{

  /**
   * Intent extra key under which the basket is passed to OrderConfirmationActivity.
   */
  public static final String BASKET_EXTRA = "basketExtra";

  /**
   * Intent extra key for the order number returned by saveOrder.
   */
  public static final String ORDERNUMBER_EXTRA = "orderNumberExtra";

  /**
   * Intent extra key for the double from getTotalPrice, sent with the confirmation.
   */
  public static final String ORDER_ESTIMATED_TOTAL = "estimatedTotal";

  /**
   * Holds the title, content and icon views found in one inflated order_item row, so updates need
   * no further lookups.
   */
  static final class ItemAttributes
  {

    private final TextView title;

    private final TextView content;

    private final ImageView icon;

    public ItemAttributes(View view)
    {
      title = (TextView) view.findViewById(R.id.title);
      content = (TextView) view.findViewById(R.id.content);
      icon = (ImageView) view.findViewById(R.id.icon);
    }

    public void update(String title, String content, int imageResource)
    {
      this.title.setText(title);
      this.content.setText(content);
      // A resource id of zero or less means no icon, and GONE keeps it from taking space in the
      // row.
      if (imageResource > 0)
      {
        this.icon.setVisibility(View.VISIBLE);
        this.icon.setImageResource(imageResource);
      } else
      {
        this.icon.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Action row: its business object is run on click and is given a callback that receives the text
   * to show next as the row content.
   */
  public static final class ItemWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<Events.OnBusinessCompletion<Events.OnBusinessCompletion<String>>>
  {

    final String title;

    /**
     * Not final because the click callback replaces it with the value it receives.
     */
    String content;

    final int imageResourceId;

    public ItemWrapper(Events.OnBusinessCompletion<Events.OnBusinessCompletion<String>> businessObject, String title,
        String content, int imageResourceId, int itemHeightType)
    {
      // Every row built in this activity passes 2 as itemHeightType, while the summary row reports
      // type 1.
      super(businessObject, itemHeightType, R.layout.order_item);
      this.title = title;
      this.content = content;
      this.imageResourceId = imageResourceId;
    }

    /**
     * A row with a null business object is reported as not enabled.
     */
    @Override
    public boolean isEnabled(Events.OnBusinessCompletion<Events.OnBusinessCompletion<String>> businessObject)
    {
      return businessObject != null;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view,
        Events.OnBusinessCompletion<Events.OnBusinessCompletion<String>> businessObject)
    {
      return new ItemAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, final Object viewAttributes, View view,
        Events.OnBusinessCompletion<Events.OnBusinessCompletion<String>> businessObject, int position)
    {
      ((ItemAttributes) viewAttributes).update(title, content, imageResourceId);
    }

    /**
     * On a click, runs the business object with an inner callback. When that callback fires,
     * possibly after a dialog closes, it stores the new content and redraws through the view
     * attributes captured at click time. The event is still passed on to the superclass.
     */
    @Override
    public boolean onObjectEvent(Activity activity, final Object viewAttributes, View view,
        Events.OnBusinessCompletion<Events.OnBusinessCompletion<String>> businessObject,
        SmartAdapters.ObjectEvent event, int position)
    {
      if (event == SmartAdapters.ObjectEvent.Clicked && businessObject != null)
      {
        businessObject.done(new Events.OnBusinessCompletion<String>() {
          public void done(String newContent)
          {
            content = newContent;
            ((ItemAttributes) viewAttributes).update(title, content, imageResourceId);
          }
        });
      }
      return super.onObjectEvent(activity, viewAttributes, view, businessObject, event, position);
    }
  }

  /**
   * Holds the price views of the order_price_summary layout, including the container that is
   * hidden when there are no bonus points.
   */
  private static final class SummaryAttributes
  {
    private final TextView subtotal;

    private final TextView emptying;

    private final TextView preparationCost;

    private final TextView totalDiscount;

    private final TextView estimatedTotal;

    private final TextView discountPoints;

    private final LinearLayout layoutPromoPoints;

    public SummaryAttributes(View view)
    {
      subtotal = (TextView) view.findViewById(R.id.subTotal);
      emptying = (TextView) view.findViewById(R.id.emptying);
      preparationCost = (TextView) view.findViewById(R.id.preparation);
      totalDiscount = (TextView) view.findViewById(R.id.discountTotal);
      estimatedTotal = (TextView) view.findViewById(R.id.estimatedTotal);
      discountPoints = (TextView) view.findViewById(R.id.promoPoints);
      layoutPromoPoints = (LinearLayout) view.findViewById(R.id.layoutPromoPoints);
    }

    /**
     * Each basket amount is formatted with ToolsClass.getPrice. The estimated total is the value
     * passed in, not one read from the basket. The points row is shown only when getPointsPlus is
     * above 0.
     */
    public void update(Context context, Basket businessObject, double totalPrice)
    {
      final Resources resources = context.getResources();
      subtotal.setText(ToolsClass.getPrice(resources, businessObject.getSubTotal()));
      emptying.setText(ToolsClass.getPrice(resources, businessObject.getVidanges()));
      preparationCost.setText(ToolsClass.getPrice(resources, businessObject.getHandling()));
      totalDiscount.setText(ToolsClass.getPrice(resources, businessObject.getDiscountTotal()));
      estimatedTotal.setText(ToolsClass.getPrice(resources, totalPrice));

      if (businessObject.getPointsPlus() > 0)
      {
        layoutPromoPoints.setVisibility(View.VISIBLE);
        discountPoints.setText(context.getString(R.string.Basket_plusPointsLabel, businessObject.getPointsPlus()));
      } else
      {
        layoutPromoPoints.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Summary row shown at the top of the list. totalPrice is fixed when the wrapper is built, so it
   * changes only when the list is rebuilt.
   */
  private static final class SummaryWrapper
      extends SmartAdapters.BusinessViewWrapper<Basket>
  {

    private final double totalPrice;

    public SummaryWrapper(Basket businessObject, double totalPrice)
    {
      super(businessObject);
      this.totalPrice = totalPrice;
    }

    /**
     * Always type 1, which keeps it apart from the action rows built with 2, within the 3 types
     * declared by getViewTypeCount.
     */
    @Override
    public int getType(int position, Basket businessObject)
    {
      return 1;
    }

    @Override
    protected View createNewView(Activity activity, Basket businessObject)
    {
      return activity.getLayoutInflater().inflate(R.layout.order_price_summary, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, Basket businessObject)
    {
      return new SummaryAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, Basket businessObject,
        int position)
    {
      ((SummaryAttributes) viewAttributes).update(activity, businessObject, totalPrice);
    }

  }

  /**
   * Set in onFulfillDisplayObjects; onClick compares the clicked view against it.
   */
  private Button orderButton;

  /**
   * Stays null until a slot is chosen in the slot dialog, and onClick refuses to order while it is
   * null.
   */
  private String slotId;

  /**
   * Label of the chosen slot; it keeps the slot row's text across rebuilds of the list.
   */
  private String slotDisplayText;

  /**
   * Assigned at the start of retrieveBusinessObjectsList and read later by getTotalPrice,
   * checkCoupon and saveOrder.
   */
  Basket basket;

  /**
   * Code the user typed, stored only after checkCoupon succeeds; it is then sent with saveOrder,
   * and stays null otherwise.
   */
  String coupon;

  /**
   * Text returned by checkCoupon; when it is non-empty, the discount row shows it in place of the
   * default hint.
   */
  String couponDisplayText;

  /**
   * {@inheritDoc}
   */
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // Listens only for "changedStoredAction" and closes the activity when it arrives.
    return new AppPublics.BroadcastListener() {

      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("changedStoredAction");
        return intentFilter;
      }

      public void onReceive(Intent intent)
      {
        if ("changedStoredAction".equals(intent.getAction()) == true)
        {
          OrderBasketActivity.this.finish();
        }
      }

    };
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    // The superclass runs first so the wrapped list view exists before it is styled.
    super.onRetrieveDisplayObjects();
    // this part is done to add a background to the list
    getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
    final ListView listView = getWrappedListView().getListView();
    // A transparent cache color hint lets the list background show while the list scrolls.
    listView.setCacheColorHint(Color.TRANSPARENT);
  }

  @Override
  public int getViewTypeCount()
  {
    return 3;
  }

  /**
   * Makes three service calls, each needing the store UID. Any failure is rethrown as
   * BusinessObjectUnavailableException, so no partial list is returned. The basket call comes
   * first, because getTotalPrice below reads the field it sets.
   */
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      basket = DraleraServices.getInstance().getBasket(true,
          StoreChooserActivity.getStoreUID(getPreferences()));
    } catch (WebServiceClient.CallException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    SrvStore store;
    try
    {
      store = DraleraServices.getInstance().getFullStore(StoreChooserActivity.getStoreUID(getPreferences()));
    } catch (Exception exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    List<SrvSlot> rawSlotsList;
    try
    {
      rawSlotsList = DraleraServices.getInstance().getSlotsList(StoreChooserActivity.getStoreUID(getPreferences()));
    } catch (WebServiceClient.CallException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    final List<SrvSlot> slotsList = new ArrayList<SrvSlot>();

    // Date.getDay gives the day of the week (0 to 6), so a slot is dropped when it begins on
    // today's weekday and the current hour is above 0. For example, at 14:00 such a slot is
    // skipped, but at 00:30 it is kept.
    Date now = new Date();
    for (SrvSlot srvSlot : rawSlotsList)
    {
      if (now.getDay() == ToolsClass.getDateFromString(srvSlot.getBegin()).getDay()
          && now.getHours() > 0)
      {
        continue;
      }
      slotsList.add(srvSlot);
    }

    // slots and slotsList share indexes, which lets the dialog map the chosen label back to its
    // SrvSlot.
    final String[] slots = new String[slotsList.size()];
    for (int i = 0; i < slotsList.size(); i++)
    {
      SrvSlot slot = slotsList.get(i);

      // The label is begin without its last 3 chars, then "/", then end from just after its first
      // space up to index begin.length() - 3. For 19-char strings with a space at index 10, that
      // gives begin's first 16 chars, "/", and end's chars 11 to 15. The end string must reach
      // that index, or substring throws.
      slots[i] = new StringBuilder(slot.getBegin().substring(0, slot.getBegin().length() - 3))
          .append("/")
          .append(
              slot.getEnd().substring(slot.getEnd().indexOf(" ") + 1, slot.getBegin().length() - 3)).toString();
    }

    List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
    // The summary goes first so it sits at the top of the list.
    wrappers.add(new SummaryWrapper(basket, getTotalPrice()));

    // Discount code row: a click opens the code dialog with an empty field and gives it the
    // callback that updates this row's text.
    wrappers.add(new ItemWrapper(new Events.OnBusinessCompletion<Events.OnBusinessCompletion<String>>() {

      public void done(final Events.OnBusinessCompletion<String> onCompleteInsideOnCompleteCouponEdit)
      {
        openCodeEditDialog(onCompleteInsideOnCompleteCouponEdit, null);

      }

    }, getString(R.string.OrderBasket_discountCode_title), couponDisplayText != null && couponDisplayText.length() > 0 ? couponDisplayText
        : getString(R.string.OrderBasket_discountCode_defaultHint), R.drawable.ic_arrowdetail, 2));

    // Slot row: a click shows the slot labels. A choice records the slot's UID and label, then
    // pushes the label into the row.
    wrappers.add(new ItemWrapper(new Events.OnBusinessCompletion<Events.OnBusinessCompletion<String>>() {

      public void done(final Events.OnBusinessCompletion<String> onComplete)
      {
        new AlertDialog.Builder(OrderBasketActivity.this)
            .setTitle(getTitle())
            .setItems(slots, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which)
              {
                slotId = slotsList.get(which).getUID();
                slotDisplayText = slots[which];
                onComplete.done(slots[which]);
              }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
      }

    }, getString(R.string.OrderBasket_withdrawalDate_title),
        slotDisplayText != null ? slotDisplayText : getString(R.string.OrderBasket_slotChooser_defaultHint), R.drawable.ic_arrowdetail, 2));

    // Fills the store row's text from the store's name, street, post code and city.
    final String storeDisplay = getString(R.string.OrderBasket_withdrawalStore_content,
        store.getName(),
        store.getStreet(),
        store.getPostCode(),
        store.getCity());
    // Store row: a click only opens StoreChooserActivity and never calls onComplete, so the row
    // text stays the same until the list is rebuilt.
    wrappers.add(new ItemWrapper(new Events.OnBusinessCompletion<Events.OnBusinessCompletion<String>>() {

      public void done(final Events.OnBusinessCompletion<String> onComplete)
      {
        startActivity(new Intent(getApplicationContext(), StoreChooserActivity.class));
      }

    }, getString(R.string.OrderBasket_withdrawalStore_title), storeDisplay, R.drawable.ic_arrowdetail, 2));

    return wrappers;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    // Inflated with a null parent; the wrapped list view receives it at the end of this method.
    final View footer = LayoutInflater.from(this).inflate(R.layout.basket_button_footer, null);
    orderButton = (Button) footer.findViewById(R.id.orderButton);
    orderButton.setText(R.string.OrderBasket_confirm);
    orderButton.setOnClickListener(this);
    String country = DraleraApplication.getCountry(getPreferences());
    int idLogo = R.drawable.logo_home;
    // Country code "LU" gets its own logo; any other value keeps logo_home.
    if (country.equals("LU"))
    {
      idLogo = R.drawable.logo_home_lu;
    }

    final ImageView ivLogoDralera = (ImageView) footer.findViewById(R.id.logo_home);
    // The logo view is looked up by id and set only when the footer layout contains it.
    if (ivLogoDralera != null)
    {
      ivLogoDralera.setImageDrawable(getResources().getDrawable(idLogo));
    }
    getWrappedListView().addHeaderFooterView(false, true, footer);
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    super.onSynchronizeDisplayObjects();
  }

  /**
   * {@inheritDoc} This method is associated to the order button
   */
  public void onClick(View view)
  {
    // Ordering needs a chosen slot. The user confirms first, then saveOrder runs inside a
    // DialogGuardedCommand that owns the non-cancelable progress dialog. The command's body posts
    // its UI work through runOnUiThread. Success and a DraleraException failure both broadcast
    // "closeBasketdAction" and finish this activity once OK is pressed.
    if (view == orderButton)
    {
      // This means that the preferred slot has not been filled by the user
      // so we can not proceed to the registration of the basket
      if (slotId != null)
      {
        // starts a popup to get user confirmation
        new AlertDialog.Builder(this)
            .setTitle(getTitle())
            .setMessage(R.string.OrderBasket_confirmOrder)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which)
              {
                final ProgressDialog progressDialog = new ProgressDialog(OrderBasketActivity.this);
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                SmartCommands.execute(new SmartCommands.DialogGuardedCommand(OrderBasketActivity.this,
                    "Could not save the basket as an order", R.string.toast_actionFailure, progressDialog) {
                  @Override
                  protected void runGuardedDialog() throws Exception
                  {
                    final SharedPreferences preferences = getPreferences();
                    // Sends the store UID, chosen slot, validated coupon (or null) and the
                    // basket's payload, and receives the order number shown to the user.
                    final String orderNumber = DraleraServices.getInstance().saveOrder(
                        StoreChooserActivity.getStoreUID(preferences),
                        slotId,
                        coupon,
                        basket.getBasket());
                    runOnUiThread(new Runnable() {
                      public void run()
                      {
                        new AlertDialog.Builder(OrderBasketActivity.this)
                            .setCancelable(false)
                            .setTitle(getTitle())
                            .setMessage(getString(R.string.OrderBasket_progressMessage_success, orderNumber))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which)
                              {
                                sendBroadcast(new Intent("closeBasketdAction"));
                                // Passes the total, the basket and the order number to the
                                // confirmation screen before this activity finishes.
                                startActivity(new Intent(OrderBasketActivity.this, OrderConfirmationActivity.class)
                                    .putExtra(ORDER_ESTIMATED_TOTAL, getTotalPrice())
                                    .putExtra(BASKET_EXTRA, basket)
                                    .putExtra(ORDERNUMBER_EXTRA, orderNumber));
                                finish();
                              }
                            })
                            .show();
                      }
                    });
                  }

                  @Override
                  public Throwable onThrowable(Throwable throwable)
                  {
                    // Looks through the cause chain for a DraleraException. Only then is the
                    // failure logged and the failure dialog shown.
                    final DraleraServices.DraleraException exception = (DraleraServices.DraleraException) ActivityController.AbstractExceptionHandler
                        .searchForCause(throwable, DraleraServices.DraleraException.class);
                    if (exception != null)
                    {
                      if (log.isWarnEnabled())
                      {
                        log.warn("The call to the web service returned the error code '" + exception.getStatusCode()
                            + "' and message '" + exception.getMessage() + "'");
                      }
                      runOnUiThread(new Runnable() {
                        public void run()
                        {
                          new AlertDialog.Builder(OrderBasketActivity.this)
                              .setTitle(getTitle())
                              .setMessage(R.string.OrderBasket_progressMessage_failure)
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                  sendBroadcast(new Intent("closeBasketdAction"));
                                  dialog.dismiss();
                                  finish();
                                }
                              })
                              .show();
                        }
                      });
                    }
                    // Reached whether or not the failure dialog was shown, so the superclass
                    // handling also runs every time.
                    return super.onThrowable(throwable);
                  }
                });
                // Closes the confirmation dialog right after the save command is handed to
                // SmartCommands.
                dialog.dismiss();
              }
            })
            .show();
      } else
      {
        new AlertDialog.Builder(OrderBasketActivity.this)
            .setTitle(getTitle())
            .setMessage(R.string.OrderBasket_emptySlot_message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
      }
    }
  }

  /**
   * Asks for a discount code; code pre-fills the field when the dialog is reopened by Retry. On
   * OK, checkCoupon runs in a guarded command, with an empty second argument, the typed code and
   * the basket's payload. On success the typed code becomes coupon, the row gets the returned
   * display text, and the list is rebuilt so it reads couponDisplayText.
   */
  final void openCodeEditDialog(
      final Events.OnBusinessCompletion<String> onCompleteInsideOnCompleteCouponEdit, String code)
  {
    final View dialogDiscountCode = LayoutInflater.from(OrderBasketActivity.this).inflate(
        R.layout.order_dialog_discount_code, null);
    final EditText editText = (EditText) dialogDiscountCode.findViewById(R.id.text);
    if (code != null)
    {
      editText.setText(code);
    }
    new AlertDialog.Builder(OrderBasketActivity.this)
        .setTitle(R.string.OrderBasket_dialogDiscountCode_title)
        .setMessage(R.string.OrderBasket_dialogDiscountCode_message)
        .setView(dialogDiscountCode)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, int which)
          {
            final ProgressDialog progressDialog = new ProgressDialog(OrderBasketActivity.this);
            progressDialog.setMessage(getString(R.string.working));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            SmartCommands.execute(new SmartCommands.DialogGuardedCommand(OrderBasketActivity.this,
                "Could not check the validity of the coupon code", R.string.toast_actionFailure,
                progressDialog) {
              @Override
              protected void runGuardedDialog() throws Exception
              {
                // couponDisplayText is assigned here, before the UI-thread block, while coupon is
                // set only inside that block.
                couponDisplayText = DraleraServices.getInstance().checkCoupon(
                    StoreChooserActivity.getStoreUID(getPreferences()), "",
                    editText.getText().toString(), basket.getBasket()).getCouponDisplayTexts();
                runOnUiThread(new Runnable() {

                  public void run()
                  {
                    dialog.dismiss();
                    coupon = editText.getText().toString();
                    onCompleteInsideOnCompleteCouponEdit.done(couponDisplayText);
                    // Rebuilding runs retrieveBusinessObjectsList again, which reloads the basket
                    // and creates new row and summary wrappers.
                    refreshBusinessObjectsAndDisplay();
                  }
                });
              }

              @Override
              public Throwable onThrowable(Throwable throwable)
              {
                final DraleraServices.DraleraException exception = (DraleraServices.DraleraException) ActivityController.AbstractExceptionHandler
                    .searchForCause(throwable, DraleraServices.DraleraException.class);
                // Status codes 51 and 50 get their own dialog: 51 picks the already-used message
                // and 50 picks the invalid-code message. Any other failure goes to the superclass
                // handler.
                if (exception != null
                    && (exception.getStatusCode() == 51 || exception.getStatusCode() == 50))
                {
                  runOnUiThread(new Runnable() {
                    public void run()
                    {
                      new AlertDialog.Builder(OrderBasketActivity.this)
                          .setTitle(getTitle())
                          .setMessage(
                              exception.getStatusCode() == 51 ? R.string.OrderBasket_dialogErrorDiscountCode_AlreadyUsedMessage
                                  : R.string.OrderBasket_dialogErrorDiscountCode_InvalidMessage)
                          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface clickedDialog, int which)
                            {
                              // Cancel closes both the error dialog and the code entry dialog.
                              dialog.dismiss();
                              clickedDialog.dismiss();
                            }
                          })
                          .setPositiveButton(R.string.OrderBasket_dialogErrorDiscountCode_RetryLabel,
                              new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface clickedDialog, int which)
                                {
                                  clickedDialog.dismiss();
                                  // Retry reopens the entry dialog with the rejected code already
                                  // filled in, keeping the same row callback.
                                  openCodeEditDialog(onCompleteInsideOnCompleteCouponEdit,
                                      editText.getText().toString());
                                }
                              })
                          .show();
                    }
                  });
                } else
                {
                  return super.onThrowable(throwable);
                }
                // Returning null here, for codes 50 and 51 only, skips the superclass handling.
                return null;
              }
            });
          }
        }).show();
  }

  /**
   * Returns the total price: the sub-total plus the handling cost
   */
  private double getTotalPrice()
  {
    // The emptying and discount amounts shown in the summary are not added. For example, a
    // subtotal of 20.00 and handling of 1.50 give 21.50.
    return basket.getSubTotal() + basket.getHandling();
  }
}
