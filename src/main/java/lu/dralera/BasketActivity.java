/*
 * Shows the basket of the store chosen in the preferences: one list row per line item, plus a
 * footer with the totals. The footer is built once in onRetrieveDisplayObjects and kept hidden.
 * retrieveBusinessObjectsList then loads the basket into a field and wraps its lines.
 * onSynchronizeDisplayObjects fills the footer from that same basket and shows it only when the
 * list is not empty. Removals, whether started by a row click or by the remove-all menu command,
 * go through removeLineItems: it asks for confirmation, updates the basket in a guarded command
 * and triggers a refresh, which runs the retrieval and synchronization again. Two broadcasts are
 * handled: one closes the screen, the other reloads the basket.
 */
package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.droid4me.ws.WebServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lu.dralera.bo.Basket;
import lu.dralera.bo.LineItem;
import lu.dralera.ws.DraleraServices;

/**
 * Displays the basket of the current store: its lines with their quantities, and its totals in a footer whose details slide in and
 * out. A line is removed when clicked, every line through the menu, and the order button leads to the {@link OrderBasketActivity}.
 */
public final class BasketActivity
    extends DraleraListActivity
    implements DraleraApplication.RequiresAuthentication, AppPublics.BroadcastListener, View.OnClickListener
{

  /**
   * The action broadcast by the {@link OrderBasketActivity} once the order is over, which closes the basket.
   */
  static final String CLOSE_BASKET_ACTION = "closeBasketdAction";

  /**
   * A line of the basket: the promotions are detailed, and the line cannot be edited.
   */
  private static final class BasketLineItemWrapper
      extends PersonalListDetailActivity.LineItemWrapper
  {

    /**
     * Each row is built from one LineItem; the constructor has nothing of its own beyond fixing
     * the row layout and the superclass flags.
     */
    public BasketLineItemWrapper(LineItem lineItem)
    {
      super(lineItem, true, 0, R.layout.product_list_product);
    }

    /**
     * Refreshes the row through LineItemAttributes.update. It passes the activity's handler, the
     * activity's hash code and the inherited available flag, so this wrapper only works inside a
     * Smarted activity.
     */
    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, LineItem lineItem, int position)
    {
      ((PersonalListDetailActivity.LineItemAttributes) viewAttributes).update(((Smarted<?>) activity).getHandler(), activity.hashCode(),
          available, lineItem, false, true);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, LineItem lineItem, SmartAdapters.ObjectEvent objectEvent,
        int position)
    {
      // A click on a row does not remove the line at once: removeLineItems first shows a
      // confirmation dialog for this single line id.
      if (objectEvent == SmartAdapters.ObjectEvent.Clicked)
      {
        ((BasketActivity) activity).removeLineItems(Collections.singletonList(lineItem.getLineItemId()));
        return true;
      }
      // Every other event gets the default handling of the superclass.
      return super.onObjectEvent(activity, viewAttributes, view, lineItem, objectEvent, position);
    }

  }

  /**
   * Set on each retrieval and read by the footer, the menu and removeLineItems. It stays null
   * until the first retrieval succeeds, which is why the remove-all command checks it for null.
   */
  private Basket basket;

  private View footer;

  /**
   * The clickable header of the footer; each click on it toggles the details.
   */
  private View fullLayout;

  /**
   * Holds the detailed totals that slide in and out; its visibility is what toggleDetails tests to
   * choose the direction.
   */
  private View detailLayout;

  /**
   * Points up while the details are hidden and down while they are shown.
   */
  private ImageView arrowIcon;

  private TextView totalPrice;

  private TextView subTotal;

  private TextView emptying;

  private TextView preparation;

  private TextView discountTotal;

  /**
   * Wraps the points text so that both can be hidden together when the basket earns no plus
   * points.
   */
  private View layoutPromoPoints;

  private TextView promoPoints;

  private Button orderButton;

  /**
   * Lists the two broadcast actions that onReceive tells apart; the action strings must match the
   * ones compared there.
   */
  public IntentFilter getIntentFilter()
  {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BasketActivity.CLOSE_BASKET_ACTION);
    intentFilter.addAction("changedStoredAction");
    return intentFilter;
  }

  /**
   * The close action ends the screen; the store-change action reloads the basket, because the
   * basket belongs to the chosen store.
   */
  public void onReceive(Intent intent)
  {
    if (BasketActivity.CLOSE_BASKET_ACTION.equals(intent.getAction()) == true)
    {
      finish();
    }
    else if ("changedStoredAction".equals(intent.getAction()) == true)
    {
      // The basket is the one of the store
      refreshBusinessObjectsAndDisplay();
    }
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    // With a transparent cache color hint, the list background stays visible while the list
    // scrolls.
    getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
    getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);

    // The totals and the order button stay under the list; they are shown once the basket holds something
    footer = LayoutInflater.from(this).inflate(R.layout.basket_footer, null);
    fullLayout = footer.findViewById(R.id.fullLayout);
    detailLayout = footer.findViewById(R.id.detailLayout);
    arrowIcon = (ImageView) footer.findViewById(R.id.arrowIcon);
    totalPrice = (TextView) footer.findViewById(R.id.totalPrice);
    subTotal = (TextView) footer.findViewById(R.id.subTotal);
    emptying = (TextView) footer.findViewById(R.id.emptying);
    preparation = (TextView) footer.findViewById(R.id.preparation);
    discountTotal = (TextView) footer.findViewById(R.id.discountTotal);
    layoutPromoPoints = footer.findViewById(R.id.layoutPromoPoints);
    promoPoints = (TextView) footer.findViewById(R.id.promoPoints);
    orderButton = (Button) footer.findViewById(R.id.orderButton);
    orderButton.setText(R.string.Basket_orderLabel);
    orderButton.setOnClickListener(this);
    fullLayout.setOnClickListener(this);
    footer.setVisibility(View.GONE);
    // The footer is added to the wrapper layout rather than to the list itself, so it stays put
    // while the rows scroll.
    getWrapperLayout().addView(footer);
  }

  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // Keeps the basket in the field so the footer and the menu read the same object as the list.
      // A CallException is rethrown as BusinessObjectUnavailableException, which is the only
      // failure this lifecycle method declares.
      basket = DraleraServices.getInstance().getBasket(true, StoreChooserActivity.getStoreUID(getPreferences()));
    }
    catch (WebServiceClient.CallException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    final List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
    // One wrapper per line item, in the basket's order.
    for (LineItem lineItem : basket.getLineItems())
    {
      wrappers.add(new BasketLineItemWrapper(lineItem));
    }
    return wrappers;
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    super.onSynchronizeDisplayObjects();
    // With no rows there are no totals to show, so the footer stays hidden and its fields are not
    // touched.
    if (isEmpty() == true)
    {
      footer.setVisibility(View.GONE);
      return;
    }
    final Resources resources = getResources();
    // Every amount comes from the basket loaded by the last retrieval; the discount goes through
    // getDiscountAmount instead of getPrice.
    totalPrice.setText(ToolsClass.getPrice(resources, basket.getTotal()));
    subTotal.setText(ToolsClass.getPrice(resources, basket.getSubTotal()));
    emptying.setText(ToolsClass.getPrice(resources, basket.getVidanges()));
    preparation.setText(ToolsClass.getPrice(resources, basket.getHandling()));
    discountTotal.setText(ToolsClass.getDiscountAmount(resources, basket.getDiscountTotal()));
    // The points line is only shown when the basket earns plus points
    if (basket.getPointsPlus() > 0)
    {
      layoutPromoPoints.setVisibility(View.VISIBLE);
      promoPoints.setText(getString(R.string.Basket_plusPointsLabel, basket.getPointsPlus()));
    }
    else
    {
      layoutPromoPoints.setVisibility(View.GONE);
    }
    footer.setVisibility(View.VISIBLE);
  }

  @Override
  protected int getEmptyViewLayoutResourceId()
  {
    return R.layout.basket_empty;
  }

  @Override
  protected void setEmptyList()
  {
    // The empty view is built here so that its catalog button can be wired to onClick. That button
    // is not kept in a field, which is why onClick matches it by id.
    final View layout = LayoutInflater.from(this).inflate(getEmptyViewLayoutResourceId(), null);
    layout.findViewById(R.id.button_wrap_to_catalog).setOnClickListener(this);
    getWrappedListView().setEmptyView(layout);
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
    // The home command has no condition; it only asks the aggregate to go to the home activity.
    commands.add(new StaticMenuCommand(R.string.menu_home, '1', 'h', R.drawable.ic_menu_home, new Commands.StaticEnabledExecutable()
    {
      public void run()
      {
        getAggregate().goToHomeActivity();
      }
    }));
    commands.add(new StaticMenuCommand(R.string.BasketEdition_removeAllFromBasket, '2', 'r', R.drawable.ic_menu_delete,
        new Commands.StaticVisibleExecutable()
        {
          public void run()
          {
            // Collects every line id of the current basket, so that one confirmation covers all of
            // them.
            final List<String> lineItemIds = new ArrayList<String>();
            for (LineItem lineItem : basket.getLineItems())
            {
              lineItemIds.add(lineItem.getLineItemId());
            }
            removeLineItems(lineItemIds);
          }

          @Override
          public boolean isEnabled()
          {
            // The command is disabled before the basket is loaded and while it has no lines, so
            // run never sees a null basket.
            return basket != null && basket.getLineItems().isEmpty() == false;
          }
        }));
    return commands;
  }

  public void onClick(View view)
  {
    // The footer views are matched by identity. The empty-view button is matched by id, because it
    // lives in a separately inflated layout.
    if (view == orderButton)
    {
      startActivity(new Intent(this, OrderBasketActivity.class));
    }
    else if (view == fullLayout)
    {
      toggleDetails();
    }
    else if (view.getId() == R.id.button_wrap_to_catalog)
    {
      // The basket screen finishes after opening the catalog, so it is not left underneath.
      startActivity(new Intent(this, HomeCatalogActivity.class));
      finish();
    }
  }

  /**
   * Slides the details of the totals in, or out.
   */
  private void toggleDetails()
  {
    // When sliding out, the view is hidden only in onAnimationEnd, so it stays visible while the
    // animation plays. When sliding in, it is made visible before the animation starts, so the
    // animation can be seen.
    if (detailLayout.getVisibility() == View.VISIBLE)
    {
      final Animation animation = AnimationUtils.loadAnimation(this, R.anim.basket_totalfooter_slideout);
      animation.setAnimationListener(new Animation.AnimationListener()
      {
        public void onAnimationStart(Animation animation)
        {
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationEnd(Animation animation)
        {
          detailLayout.setVisibility(View.GONE);
        }
      });
      arrowIcon.setImageResource(R.drawable.ic_arrowbasket_up);
      detailLayout.startAnimation(animation);
    }
    else
    {
      arrowIcon.setImageResource(R.drawable.ic_arrowbasket_down);
      detailLayout.setVisibility(View.VISIBLE);
      detailLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.basket_totalfooter_slidein));
    }
  }

  /**
   * Asks the user, then removes the given lines from the basket, which is pushed to the server and read again with its new totals.
   */
  void removeLineItems(final List<String> lineItemIds)
  {
    // The confirmation message is formatted with the number of lines: 1 for a row click, or the
    // size of the whole basket for the remove-all command.
    new AlertDialog.Builder(this).setTitle(R.string.BasketEdition_dialog_removeFromBasketTitle).setMessage(
        getString(R.string.BasketEdition_dialog_removeFromBasketMessage, lineItemIds.size())).setNegativeButton(android.R.string.cancel, null).setPositiveButton(
        R.string.BasketEdition_removeFromBasket, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            Toast.makeText(BasketActivity.this, R.string.Basket_updatingToast, Toast.LENGTH_SHORT).show();
            // The removal runs inside a guarded command. If it fails, the command reports it with
            // the toast_actionFailure message and the given log text.
            SmartCommands.execute(new SmartCommands.SimpleGuardedCommand<BasketActivity>(BasketActivity.this, "Could not remove line items from the basket",
                R.string.toast_actionFailure)
            {
              @Override
              protected void runGuarded()
                  throws Exception
              {
                basket.removeLineItems(lineItemIds);
                // The confirmation dialog is posted to the UI thread through runOnUiThread,
                // because it is opened from within the command.
                runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    new AlertDialog.Builder(BasketActivity.this).setTitle(R.string.BasketEdition_dialog_removedFromBasketTitle).setMessage(
                        R.string.BasketEdition_dialog_removedFromBasketMessage).setPositiveButton(android.R.string.ok, null).show();
                  }
                });
                // Reloads the basket from the services, so the list and the footer show the totals
                // after the removal.
                refreshBusinessObjectsAndDisplay();
              }
            });
          }
        }).show();
  }

}
