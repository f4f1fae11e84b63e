/*
 * Shows one past or current order as a sectioned list, and lets the user copy its items into a new
 * personal list or into the basket. onRetrieveDisplayObjects reads the order UID from the
 * launching intent. retrieveBusinessObjectsList then loads the personal lists, the order, its
 * substitutions and its store, and getItemsList splits them into unavailable substitutions, normal
 * substitutions and untouched line items, each shown under its own header row.
 * onFulfillDisplayObjects adds a footer whose buttons depend on the order status. onClick and
 * onActivityResult drive the save-as-list flow.
 */
package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.framework.SmartAdapters;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvOrder;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;
import dalvalix.dralera.mobile.service.contract.model.SrvSubstitution;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lu.dralera.bo.LineItem;
import lu.dralera.bo.v2.FavoriteProducts;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * Displays all the information concerning an order.
 * <p/>
 * Expects the following extras:
 * <ul>
 * <li><em><b>OrderId</b></em>: the order id to display</li>
 * </ul>
 */
public final class MyOrderDetailActivity
    extends DraleraListActivity
    implements DraleraApplication.RequiresAuthentication, View.OnClickListener
{

  /**
   * Request code passed to startActivityForResult in onClick and matched again in onActivityResult
   * to recognise the list-creation result.
   */
  private final static int CREATE_NEW_PERSONAL_LIST_REQUEST_CODE = 0;

  /**
   * The action set on the intent which launches the basket activity from an order.
   */
  static final String FROM_ORDERS_ACTION = "fromOrdersAction";

  /**
   * The extra key holding the order UID.
   */
  static final String ORDER_UID_EXTRA = "orderUidExtra";

  /**
   * Loaded in retrieveBusinessObjectsList; onClick reads its size to enforce the ten-list limit.
   */
  private List<PersonalList> personalLists;

  private Button ok;

  private Button saveListButton;

  private Button saveBasketButton;

  /**
   * Loaded in retrieveBusinessObjectsList and read by the footer setup, the click handlers and the
   * list-copy command, so those need the list retrieval to have succeeded first.
   */
  private SrvOrder order;

  /**
   * Set in onRetrieveDisplayObjects; retrieveBusinessObjectsList relies on it being set before it
   * queries the services.
   */
  private String orderUid;
  
  public static final String PRODUCT_NOTE = "ProductNote";
  
  /**
   * Substitution type codes compared as strings; substitutions of any other type are ignored by
   * getItemsList.
   */
  public static final String UNAVAILABLE_SUBSTITUTION_CODE = "4";
  public static final String NORMAL_SUBSTITUTION_CODE = "3";

  @Override
  protected void onActivityResult(int requestCode, final int resultCode, final Intent data)
  {
    // Re-applies the forced locale to the base configuration before any dialog strings are
    // resolved below.
    final Configuration configuration = getBaseContext().getResources().getConfiguration();
    DraleraApplication.forceLocale(this, getPreferences(), configuration);

    switch (requestCode)
    {
      case CREATE_NEW_PERSONAL_LIST_REQUEST_CODE:
      {
        if (resultCode == RESULT_OK)
        {
          // CreatePersonalListActivity reports the name of the list it created through this extra,
          // and the list is then fetched by that name.
          final String newPersonalListName = data.getStringExtra("personalListName");
          // Non-cancelable and indeterminate, so the user cannot interact until the guarded
          // command ends and dismisses it.
          final ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.working));
          progressDialog.setIndeterminate(true);
          progressDialog.setCancelable(false);
          progressDialog.show();

          // The guarded command reports any exception thrown in runGuardedDialog with the given
          // log message and the failure toast.
          SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Could not save the order as a new list with name '" + newPersonalListName + "'", R.string.toast_actionFailure, progressDialog)
          {

            @Override
            protected void runGuardedDialog() throws Exception
            {
              // The list is looked up by name within the currently chosen store. A missing list is
              // turned into an exception, so the failure path runs instead of copying into
              // nothing.
              final PersonalList newPersonalList = DraleraServices.getInstance().getPersonalListByName(newPersonalListName, StoreChooserActivity.getStoreUID(getPreferences()));
              if (newPersonalList == null)
              {
                throw new IllegalStateException("Cannot find the personal list with name '" + newPersonalListName + "'");
              }

              final FavoriteProducts favoriteProducts = DraleraServices.getInstance().getFavoriteProducts();
              // Copies the order's items into the new list for the current store. This needs the
              // order field already loaded by retrieveBusinessObjectsList.
              favoriteProducts.copyItems(order, newPersonalList, StoreChooserActivity.getStoreUID(getPreferences()));

              // We indicate the user that everything went fine
              runOnUiThread(new Runnable() {

                public void run()
                {
                  new AlertDialog.Builder(MyOrderDetailActivity.this)
                    .setTitle(getTitle())
                    .setMessage(R.string.OrderConfirmation_dialogMessage_personalListCreated)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                      public void onClick(DialogInterface dialog, int which)
                      {
                        // We launch the activity in which the newly created list is displayed
                        startActivity(new Intent(getApplicationContext(), PersonalListDetailActivity.class).putExtra("personalListName", newPersonalList.getName()));

                        // After opening the new list's detail screen, this activity closes. Cancel
                        // keeps the user here.
                        finish();
                      }

                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
                }
              });

            }
          });
        }
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public int getViewTypeCount()
  {
    // ListView view types must lie in 0 to count minus 1. The wrappers here use types 1, 3 and 4,
    // so the count must stay above the highest type used.
    return 5;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();

    // Optimizes the scroll bar
    getWrappedListView().getListView().setFastScrollEnabled(true);
    getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
    getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);

    // Retrieve the extras
    final Intent intent = getIntent();
    orderUid = intent.getStringExtra("OrderId");

    // The title embeds the order UID that was just read from the intent.
    getAggregate().getAttributes().setTitle(getString(R.string.MyOrderDetail_label, orderUid));
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // Personal lists are loaded before the order so that onClick can check the list count. A
      // failure is wrapped so the framework treats the screen's data as unavailable.
      personalLists = DraleraServices.getInstance().getPersonalLists(false, StoreChooserActivity.getStoreUID(getPreferences()));
    }
    catch (Exception exception)
    {
      // Something went wrong
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    
    final List<SrvSubstitution> substitutions;
    final SrvStore store;
    
    try
    {
      order = DraleraServices.getInstance().getOrder(orderUid);
      substitutions = DraleraServices.getInstance().getSubstitutionsInOrder(orderUid);
      // The store is fetched from the order's store ID, so it depends on the order call succeeding
      // first. Any failure among the three calls aborts the whole list.
      store = DraleraServices.getInstance().getFullStore(order.getStoreID());
    }
    catch (Exception otherException)
    {
      // Something went wrong in the main flow
      throw new LifeCycle.BusinessObjectUnavailableException(otherException);
    }
    
    final List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
    
    // The information header and row always come first. Each later section appears only when its
    // list is non-empty, and its header shows the item count.
    wrappers.add(new PersonalListDetailActivity.ProductCategoryWrapper(getString(R.string.MyOrderDetail_informationsLabel)));
    wrappers.add(new InformationsWrapper(order, store));
    
    // Index 0 holds unavailable substitutions, 1 holds normal substitutions, and 2 holds line
    // items that neither kind replaces. The unchecked casts below rely on this order.
    final List<?>[] listToDisplay = getItemsList(substitutions, order.getItems()); 
    
    if (listToDisplay[0].size() > 0)
    {
      wrappers.add(new PersonalListDetailActivity.ProductCategoryWrapper(getString(R.string.MyOrderDetail_unavailableLabel, Integer.toString(listToDisplay[0].size()))));
      
      for (final SrvSubstitution substitution : (List<SrvSubstitution>) listToDisplay[0])
      {
        wrappers.add(new SubstitutionWrapper(substitution, order, orderUid));
      }
    }
    
    if (listToDisplay[1].size() > 0)
    {
      wrappers.add(new PersonalListDetailActivity.ProductCategoryWrapper(getString(R.string.MyOrderDetail_substitutionsLabel, Integer.toString(listToDisplay[1].size()))));
      
      for (final SrvSubstitution substitution : (List<SrvSubstitution>) listToDisplay[1])
      {
        wrappers.add(new SubstitutionWrapper(substitution, order, orderUid));
      }
    }
    
    if (listToDisplay[2].size() > 0)
    {
      wrappers.add(new PersonalListDetailActivity.ProductCategoryWrapper(getString(R.string.MyOrderDetail_othersLabel, Integer.toString(listToDisplay[2].size()))));
      
      for (final SrvLineItem item : (List<SrvLineItem>) listToDisplay[2])
      {
        wrappers.add(new ItemWrapper(item, orderUid, false));
      }
      
    }
    
    return wrappers;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();

    final View footerView;
    // Orders whose status equals FORMER_ORDER_STATUT get both the save-as-list and save-to-basket
    // buttons. Other orders get save-as-list only, so saveBasketButton stays null and cannot match
    // in onClick.
    if (order.getStatus().intValue() == MyOrdersActivity.FORMER_ORDER_STATUT)
    {
      footerView = (LayoutInflater.from(this)).inflate(R.layout.order_confirmation_former_footer, null);

      saveListButton = (Button) footerView.findViewById(R.id.saveList);
      saveListButton.setOnClickListener(this);

      saveBasketButton = (Button) footerView.findViewById(R.id.saveBasket);
      saveBasketButton.setOnClickListener(this);
    }
    else
    {
      footerView = (LayoutInflater.from(this)).inflate(R.layout.order_confirmation_footer, null);

      saveListButton = (Button) footerView.findViewById(R.id.saveList);
      saveListButton.setOnClickListener(this);

      ok = (Button) footerView.findViewById(R.id.ok);
      // The OK button in this footer layout is hidden here, so only the save-as-list button is
      // usable.
      ok.setVisibility(View.GONE);
    }

    // The footer is added after the list content has been fulfilled, so it sits below every
    // wrapper row.
    getWrappedListView().addHeaderFooterView(false, true, footerView);
  }

  public void onClick(View button)
  {
    if (button == saveListButton)
    {
      // With ten or more existing personal lists, for example exactly ten, the user only gets an
      // explanatory dialog and no new list is created.
      if (personalLists.size() >= 10)
      {
        new AlertDialog.Builder(this)
          .setTitle(R.string.PersonalListDetail_cant_add_list_full_title)
          .setMessage(R.string.PersonalListDetail_cant_add_list_full_message)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }

          })
          .show();
      }
      else
      {
        new AlertDialog.Builder(this)
        .setTitle(getTitle())
        .setMessage(getString(R.string.OrderConfirmation_saveAsList))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            // We launch the activity to create the new personal list
            startActivityForResult(new Intent(getApplicationContext(), CreatePersonalListActivity.class), CREATE_NEW_PERSONAL_LIST_REQUEST_CODE);
          }

        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
      }
    }
    else if (button == saveBasketButton)
    {
      // The button to save the order on the basket has been clicked
      startActivity(new Intent(getApplicationContext(), AddPersonalListToBasketActivity.class).setAction(FROM_ORDERS_ACTION).putExtra(ORDER_UID_EXTRA, order.getUID()));
    }
  }
  
  /**
   * Sorts substitutions by type and keeps only line items that no type 4 or type 3 substitution
   * replaces through OriginalLineItemID. For example, with items A, B, C and substitutions A type
   * 4, B type 3, C type 5, the result is [subA], [subB], [C]. C stays because a type 5
   * substitution is ignored. Each item is compared against every substitution, so the cost is
   * items times substitutions.
   */
  private List<?>[] getItemsList(List<SrvSubstitution> substitutions, List<SrvLineItem> lineItems) throws LifeCycle.BusinessObjectUnavailableException
  {
    boolean goodToGo;
    final List[] listToReturn = new List[3];
    final List<SrvLineItem> items = new ArrayList<SrvLineItem>();
    final List<SrvSubstitution> substitutionsUnavailable = new ArrayList<SrvSubstitution>();
    final List<SrvSubstitution> substitutionsNormal = new ArrayList<SrvSubstitution>();
    
    
    for (SrvSubstitution substitution : substitutions)
    {
      if (substitution.getType().equals(UNAVAILABLE_SUBSTITUTION_CODE))
      {
        substitutionsUnavailable.add(substitution);
      }
      else if (substitution.getType().equals(NORMAL_SUBSTITUTION_CODE))
      {
        substitutionsNormal.add(substitution);
      }
    }
    
    for (SrvLineItem lineItem : lineItems)
    {
      // Reset for each line item; a match in either substitution list clears it, and the item is
      // then left out of the third list.
      goodToGo = true;
      
      // First check in the unavailable substitutions
      for (SrvSubstitution substitution : substitutionsUnavailable)
      {
        if (lineItem.getLineItemId().equals(substitution.OriginalLineItemID))
        {
          goodToGo = false;
          break;
        }
      }
      
      // If we are good to go, it means that this lineItem is not found in the first list
      // => find it in the second one
      if (goodToGo)
      {
        for (SrvSubstitution substitution : substitutionsNormal)
        {
          if (lineItem.getLineItemId().equals(substitution.OriginalLineItemID))
          {
            goodToGo = false;
            break;
          }
        }
      }

      // If we are still good to go, it means that this lineItem is not found in the first & second lists 
      // => add to the third one
      if (goodToGo)
      {
        items.add(lineItem);
      }      
    }

    listToReturn[0] = substitutionsUnavailable;
    listToReturn[1] = substitutionsNormal;
    listToReturn[2] = items;
    return listToReturn;
  }

  /**
   * Holds the row views found once per inflated view so recycled rows skip findViewById. It fills
   * them from either a substitution or a line item.
   */
  private static final class SubstitutionAttributes
  {
    private final TextView productBrand;

    private final TextView productName;

    private final TextView productPackaging;

    private final ImageView productPicture;
    
    private final ImageView noteIcon;

    public SubstitutionAttributes(View view)
    {
      productBrand = (TextView) view.findViewById(R.id.product_brand);
      productName = (TextView) view.findViewById(R.id.product_name);
      productPackaging = (TextView) view.findViewById(R.id.product_packaging);
      productPicture = (ImageView) view.findViewById(R.id.product_picture);
      noteIcon = (ImageView) view.findViewById(R.id.note_picture);
    }

    public void update(Handler handler, SrvSubstitution substitution)
    {
      // The same pixel edge is used as width and height for the downloaded image.
      final int productPictureSizeEdge = productPicture.getResources().getDimensionPixelSize(R.dimen.productLargePictureEdge);

      productBrand.setText(ToolsClass.emptyIfNull(substitution.getBrand()));
      productName.setText(ToolsClass.emptyIfNull(substitution.getDisplayName()));
      
      // An unavailable substitution shows a fixed label instead of packaging and price. Otherwise
      // the packaging line is set only when packaging is present, and it is always suffixed with
      // the kilogram key.
      if (substitution.getType().equals(MyOrderDetailActivity.UNAVAILABLE_SUBSTITUTION_CODE))
      {
        productPackaging.setText(R.string.MyOrderDetail_unavailable);
      }
      else
      {
        // This branch does not look at the variant, so the kilogram key is used in every case.
        final String packagingSpecifier = productName.getContext().getString(R.string.KgKey);
        
        if (substitution.getPackaging() != null)
        {
          productPackaging.setText(productPackaging.getContext().getString(R.string.MyOrderDetail_productPackaging,
                substitution.getPackaging(), ToolsClass.getPrice(
                    productPackaging.getContext().getResources(), 
                    ToolsClass.getListPriceByPackaging(
                        substitution.getListPrice(), 
                        ToolsClass.emptyIfNull(substitution.getVariantID())
                        )
                    ), 
                packagingSpecifier));
        }
      }
      
      final BitmapDownloader productDownloader = BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_PRODUCT);
      // Loads the picture asynchronously through the shared product downloader. The default
      // product drawable and the handler are passed along with the large-size specs.
      productDownloader.get(productPicture, substitution.getImageUrl(),
          new DraleraApplication.ProductImageSpecs(R.drawable.bg_defaultproduct, productPictureSizeEdge, productPictureSizeEdge, DraleraApplication.ProductImageSpecs.ImageSize.Large),
          handler,
          DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);
      
      // The note icon shows only when the comment is non-empty. Here the icon is removed from
      // layout, while the line-item variant only hides it.
      final boolean productHasNote = substitution.getComment().length() > 0;
      if (productHasNote)
      {
        noteIcon.setVisibility(View.VISIBLE);
      }
      else
      {
        noteIcon.setVisibility(View.GONE);
      }
    }

    public void update(Handler handler, SrvLineItem lineItem)
    {
      final int productPictureSizeEdge = productPicture.getResources().getDimensionPixelSize(R.dimen.productLargePictureEdge);
      
      final String packagingSpecifier;
      // Variant IDs ending with LineItem.UNITY_SUFFIX are priced per piece; all others per
      // kilogram.
      if (lineItem.getVariantID().endsWith(LineItem.UNITY_SUFFIX))
        packagingSpecifier = productName.getContext().getString(R.string.PcKey);
      else
        packagingSpecifier = productName.getContext().getString(R.string.KgKey);

      productBrand.setText(ToolsClass.emptyIfNull(lineItem.getBrand()));
      productName.setText(ToolsClass.emptyIfNull(lineItem.getDisplayName()));
      if (productPackaging != null)
      {
        productPackaging.setText(productPackaging.getContext().getString(R.string.MyOrderDetail_productPackaging,
             lineItem.getPackaging(), ToolsClass.getPrice(
                 productPackaging.getContext().getResources(), 
                 ToolsClass.getListPriceByPackaging(
                     lineItem.getListPrice(), 
                     lineItem.getVariantID())), 
             packagingSpecifier));
      }

      final BitmapDownloader productDownloader = BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_PRODUCT);
      productDownloader.get(productPicture, lineItem.getImageUrl(),
          new DraleraApplication.ProductImageSpecs(R.drawable.bg_defaultproduct, productPictureSizeEdge, productPictureSizeEdge, DraleraApplication.ProductImageSpecs.ImageSize.Large),
          handler,
          DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);
      
      final boolean productHasNote = lineItem.getComment().length() > 0;
      if (productHasNote)
      {
        noteIcon.setVisibility(View.VISIBLE);
      }
      else
      {
        noteIcon.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Holds the views of the order information row: total, pickup date, store and an optional state
   * line.
   */
  private static final class InformationsAttributes
  {

    private final TextView estimatedTotal;

    private final TextView withdrawalDate;

    private final TextView withdrawalPlace;

    private final TextView orderState;
    
    private final ImageView orderStateIcon;
    
    private final LinearLayout orderStateLayout;

    public InformationsAttributes(View view)
    {
      estimatedTotal = (TextView) view.findViewById(R.id.estimatedTotal);
      withdrawalDate = (TextView) view.findViewById(R.id.withdrawalDate);
      withdrawalPlace = (TextView) view.findViewById(R.id.withdrawalPlace);
      orderState = (TextView) view.findViewById(R.id.orderState);
      orderStateIcon = (ImageView) view.findViewById(R.id.orderStateIcon);
      orderStateLayout = (LinearLayout) view.findViewById(R.id.orderStateLayout);
    }

    public void update(SrvOrder order, SrvStore store)
    {
      estimatedTotal.setText(ToolsClass.getPrice(estimatedTotal.getContext().getResources(), order.getTotal()));
      withdrawalDate.setText(order.getSlot().getBegin());
      // The pickup place is formatted from the store's name and city, so it needs the full store
      // loaded in retrieveBusinessObjectsList.
      withdrawalPlace.setText(withdrawalPlace.getContext().getString(R.string.MyOrderDetail_withdrawalStore_content, store.getName(), store.getCity()));
      // Only status 7 fills the state text and icon. Every other status hides the whole state
      // layout.
      switch (order.getStatus())
      {
        case 7:
          orderState.setText(R.string.MyOrderDetail_state_ready);
          orderStateIcon.setImageResource(R.drawable.ic_order);
          break;

        default:
          orderStateLayout.setVisibility(View.GONE);
          break;
      }
    }

  }

  /**
   * List row for a line item that no substitution replaces; it uses view type 1 and reuses the
   * substitution row layout and attribute holder.
   */
  private static final class ItemWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<SrvLineItem>
  {
    
    /**
     * Chooses which detail screen a click opens.
     */
    private final boolean isSubstitution;
    
    private final String orderUid;

    public ItemWrapper(SrvLineItem lineItem, String orderUid, boolean isSubstitution)
    {
      super(lineItem, 1, R.layout.myorderdetail_lineitem);
      this.isSubstitution = isSubstitution;
      this.orderUid = orderUid;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, SrvLineItem lineItem)
    {
      return new SubstitutionAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object attributes, View view, SrvLineItem lineItem, int position)
    {
      ((SubstitutionAttributes) attributes).update(((Smarted<?>)activity).getHandler(), lineItem);
    }
    
    @Override
    public Intent computeIntent(Activity activity, Object attributes, View view, SrvLineItem lineItem, SmartAdapters.ObjectEvent event, int position)
    {
      if (event == SmartAdapters.ObjectEvent.Clicked)
      {
        final Intent intent;
        // When set, the click opens SubstitutionDetailActivity with this line item and the order
        // UID. Otherwise it opens the product detail read-only, passing the product ID and the
        // item's comment as the note.
        if (isSubstitution)
        {
          intent = new Intent(activity, SubstitutionDetailActivity.class)
            .putExtra("substitutionExtra", lineItem)
            .putExtra(MyOrderDetailActivity.ORDER_UID_EXTRA, orderUid);
        }
        else
        {
          intent = new Intent(activity, ProductDetailActivity.class)
            .putExtra("isReadOnly", true)
            .putExtra("productWinartId", lineItem.ProductID)
            .putExtra(MyOrderDetailActivity.PRODUCT_NOTE, lineItem.getComment())
            .putExtra("productDetailFrom", ProductDetailActivity.FROM_WINARTID);
        }
        
        return intent;
      }
      
      // Events other than a click fall back to the default intent of the framework.
      return super.computeIntent(activity, attributes, view, lineItem, event, position);
    }
  }

  /**
   * Non-clickable summary row with view type 4; it also carries the store, which update needs
   * alongside the order.
   */
  private static final class InformationsWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<SrvOrder>
  {

    private final SrvStore store;

    public InformationsWrapper(SrvOrder order, SrvStore store)
    {
      super(order, 4, R.layout.myorderdetail_informations);
      this.store = store;
    }

    @Override
    public boolean isEnabled(SrvOrder order)
    {
      // Returning false makes the information row non-selectable in the list.
      return false;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, SrvOrder order)
    {

      return new InformationsAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object attributes, View view, SrvOrder order, int position)
    {
      ((InformationsAttributes) attributes).update(order, store);
    }
  }
  
  /**
   * Row for a substitution with view type 3. It keeps the order so normal substitutions can show
   * the item that was originally ordered.
   */
  private static final class SubstitutionWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<SrvSubstitution>
  {
    
    private final SrvOrder order;
    
    private final String orderUid;

    public SubstitutionWrapper(SrvSubstitution substitution, SrvOrder order, String orderUid)
    {
      super(substitution, 3, R.layout.myorderdetail_lineitem);
      this.order = order;
      this.orderUid = orderUid;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, SrvSubstitution substitution)
    {
      return new SubstitutionAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object attributes, View view, SrvSubstitution substitution, int position)
    {
      // A normal substitution displays the ordered line item whose ID equals OriginalLineItemID,
      // with its price and unit. If no ordered item matches, update is not called for that row. An
      // unavailable substitution displays its own data with the unavailable label.
      if (!substitution.getType().equals(UNAVAILABLE_SUBSTITUTION_CODE))
      {
        for (SrvLineItem orderedItem : order.getItems())
        {
          if (orderedItem.getLineItemId().equals(substitution.OriginalLineItemID))
          {
            ((SubstitutionAttributes) attributes).update(((Smarted<?>)activity).getHandler(), orderedItem);
            break;
          }
        }
      }
      else
      {
        ((SubstitutionAttributes) attributes).update(((Smarted<?>)activity).getHandler(), substitution);
      }
    }
    
    @Override
    public Intent computeIntent(Activity activity, Object attributes, View view, SrvSubstitution substitution, SmartAdapters.ObjectEvent event, int position)
    {
      if (event == SmartAdapters.ObjectEvent.Clicked)
      {
        // A click always opens the substitution detail with the substitution and the order UID,
        // whatever the substitution type.
        return new Intent(activity, SubstitutionDetailActivity.class).putExtra("substitutionExtra", substitution)
            .putExtra(MyOrderDetailActivity.ORDER_UID_EXTRA, orderUid);
      }
      
      return super.computeIntent(activity, attributes, view, substitution, event, position);
    }
  }

}
