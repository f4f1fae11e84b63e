/*
 * Adds one product, or a free-text item, to a personal list of the current store, using item data
 * read from intent extras in onRetrieveBusinessObjects. onFulfillDisplayObjects then takes one of
 * two routes. If a context bundle asks to finish and names a list, the item goes straight into
 * that list and "finishAction" is broadcast. Otherwise the store's lists are loaded and shown in a
 * single-choice dialog, whose last entry opens CreatePersonalListActivity; when that returns OK,
 * onActivityResult adds the item to the new list and opens its detail view. Every path adds
 * through addLineItemToList, which builds an SrvLineItem with generateLineItem, stores it in
 * favoriteProducts and broadcasts two change actions, all inside a DialogGuardedCommand behind a
 * non-cancelable progress dialog.
 */
package lu.dralera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.app.SmartCommands;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import lu.dralera.bo.AbstractPersonalList;
import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.ComparioPromotion;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.enums.ComparioProperties;
import lu.dralera.bo.v2.FavoriteProducts;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * Activity used to populate a dialog with a list of personal of a store.<br>
 * After a list has been selected, the product passed as parameter is added to the list and the user is forwarded to the
 * "personal list confirmation view".<br>
 * A list containing the personal list of the user is displayed at the beginning and the user may decide to create a
 * new list. If he chooses to it, he is forwarded to the create new personal list view before being forwarded to the
 * personal list confirmation view.
 */
public final class AddProductToPersonalListActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, TitleBar.TitleBarDiscarded
{

  /**
   * Intent extra keys read in onRetrieveBusinessObjects; they are package-private so callers in
   * lu.dralera can put the matching values when starting this activity.
   */
  static final String PRODUCT_DEPARTMENT_ID = "departmentId";

  /**
   * Holds a serialized ComparioProduct; when it is absent, generateLineItem builds a free-text
   * item from the name, comment, quantity and packaging extras instead.
   */
  static final String COMPARIO_PRODUCT = "comparioProduct";

  static final String LINE_ITEM_NAME = "lineItemName";

  static final String LINE_ITEM_COMMENT = "lineItemComment";

  /**
   * Read with a default of 1, while the packaging extra defaults to 0, which selects the unit
   * variant in generateLineItem.
   */
  static final String LINE_ITEM_QUANTITY = "lineItemQuantity";

  static final String LINE_ITEM_PACKAGING = "lineItemPackaging";

  /**
   * Defaults to true when absent; its negation is passed to FavoriteProducts.addLineItem as the
   * virtual-line-item flag.
   */
  static final String IS_ACTUAL_PRODUCT = "isActualProduct";

  /**
   * Request code when results are expected from the {@link CreatePersonalListActivity}.
   */
  private static final int CREATE_NEW_PERSONAL_LIST_REQUEST_CODE = 0;

  /**
   * Fetched from DraleraServices in onRetrieveBusinessObjects; every path stores its new line item
   * through this object.
   */
  private FavoriteProducts favoriteProducts;

  /**
   * The product which is about to get added to a list.
   */
  private ComparioProduct mProduct;

  /**
   * The department identifier for the current product.
   */
  private String mProductDepartmentId;

  /**
   * The name of the product which is about to get added to a list.
   */
  private String productName;

  /**
   * Negated before each call to addLineItemToList, so false here means the line item is added as
   * virtual.
   */
  private boolean isAnActualProduct;

  /**
   * Optional string name to provide to store in a line item
   */
  private String lineItemName;

  /**
   * Optional string comment to provide to store in a line item
   */
  private String lineItemComment;

  /**
   * Optional double quantity to provide to store in a line item
   */
  private double lineItemQuantity;

  /**
   * Optional int packaging index to provide to store in a line item
   */
  private int lineItemPackaging;

  /**
   * Reapplies the locale from preferences before anything else, so the strings fetched below, such
   * as the progress message, use that locale after returning from the other activity.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    final Configuration configuration = getBaseContext().getResources().getConfiguration();
    DraleraApplication.forceLocale(AddProductToPersonalListActivity.this, getPreferences(), configuration);

    switch (requestCode)
    {
    // Only the result of CreatePersonalListActivity is handled here; a cancelled or failed result
    // falls through to the break and leaves this activity open with nothing added.
    case (CREATE_NEW_PERSONAL_LIST_REQUEST_CODE):
      if (resultCode == RESULT_OK)
      {
        // The name sent back by CreatePersonalListActivity is the only link to the new list, so it
        // is looked up again by name and store below.
        final String personalListName = data.getStringExtra("personalListName");

        // We first need to add the product to list
        final ProgressDialog progressDialog = new ProgressDialog(AddProductToPersonalListActivity.this);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(AddProductToPersonalListActivity.this, "Could not add the product to the new personal list '"
            + personalListName + "' properly", R.string.toast_actionFailure, progressDialog)
        {

          @Override
          protected void runGuardedDialog()
              throws Exception
          {
            // Add the product to the shoppinglist
            final PersonalList personalList = (PersonalList) DraleraServices.getInstance()
                .getAbstractPersonalListByName(StoreChooserActivity.getStoreUID(getPreferences()), personalListName);
            // The exception is left to the DialogGuardedCommand, which was built with the failure
            // message and R.string.toast_actionFailure for this case.
            if (personalList == null)
            {
              throw new IllegalStateException("Cannot find the personal list with name '" + personalListName + "'");
            }
            addLineItemToList(favoriteProducts, personalList, !isAnActualProduct, mProduct, lineItemName, lineItemComment,
                lineItemQuantity, lineItemPackaging, mProductDepartmentId);
            // Opens the detail view of the list that just received the item, then finishes so
            // going back does not return to this chooser.
            startActivity(new Intent(AddProductToPersonalListActivity.this, PersonalListDetailActivity.class).putExtra("personalListName", personalList.getName()));
            AddProductToPersonalListActivity.this.finish();
          }
        });

      }
      break;

    default:
      super.onActivityResult(requestCode, resultCode, data);
      break;
    }
  }

  @Override
  public void onRetrieveDisplayObjects()
  {

  }

  /**
   * Fills every field used by the later callbacks from the intent, so it has to run before
   * onFulfillDisplayObjects and onActivityResult use them.
   */
  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {

    // Null when no product extra was supplied, which sends generateLineItem into its free-text
    // branch.
    mProduct = (ComparioProduct) getIntent().getSerializableExtra(COMPARIO_PRODUCT);
    mProductDepartmentId = getIntent().getStringExtra(PRODUCT_DEPARTMENT_ID);
    isAnActualProduct = getIntent().getBooleanExtra(IS_ACTUAL_PRODUCT, true);
    lineItemName = getIntent().getStringExtra(LINE_ITEM_NAME);
    lineItemComment = getIntent().getStringExtra(LINE_ITEM_COMMENT);
    lineItemQuantity = getIntent().getDoubleExtra(LINE_ITEM_QUANTITY, 1);
    lineItemPackaging = getIntent().getIntExtra(LINE_ITEM_PACKAGING, 0);
    favoriteProducts = DraleraServices.getInstance().getFavoriteProducts();
    // productName feeds only log lines and error messages; for a free-text item it falls back to
    // the name extra, which may itself be null.
    productName = mProduct == null ? lineItemName : mProduct.getPropertyNotNull(ComparioProperties.PRODUCT_NAME);

  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // A context bundle marks a call from a flow that wants the item added without the chooser
    // dialog.
    final Bundle contextBundle = getIntent().getBundleExtra("contextBundle");
    if (contextBundle != null)
    {
      // finish the activity if is has been started in the context a finish action
      final boolean finishOnFinishAction = contextBundle.getBoolean("finishOnFinishAction");
      final String personalListName = contextBundle.getString("personalListName");

      // Both the finish flag and a list name are required; a bundle missing either skips both
      // branches, so no dialog is shown.
      if (finishOnFinishAction && (personalListName != null))
      {
        // We first need to add the product to list
        final ProgressDialog progressDialog = new ProgressDialog(AddProductToPersonalListActivity.this);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(AddProductToPersonalListActivity.this, "Could not add the product to the personal list with name '"
            + personalListName + "' properly", R.string.toast_actionFailure, progressDialog)
        {

          @Override
          protected void runGuardedDialog()
              throws Exception
          {
            // Add the product to the shoppinglist
            final PersonalList personalList = DraleraServices.getInstance().getPersonalListByName(personalListName,
                StoreChooserActivity.getStoreUID(getPreferences()));
            if (personalList == null)
            {
              throw new IllegalStateException("Cannot find the personal list with name '" + personalListName + "'");
            }
            addLineItemToList(favoriteProducts, personalList, !isAnActualProduct, mProduct, lineItemName, lineItemComment,
                lineItemQuantity, lineItemPackaging, mProductDepartmentId);
            // Broadcasts "finishAction" for any receivers registered for it, after the item is
            // stored, and then closes this activity.
            sendBroadcast(new Intent("finishAction"));
            AddProductToPersonalListActivity.this.finish();
          }
        });
      }
    }
    else
    {
      // We need to found on which list the product should be added to
      final ProgressDialog progressDialog = new ProgressDialog(AddProductToPersonalListActivity.this);
      progressDialog.setMessage(getString(R.string.working));
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
      progressDialog.show();
      SmartCommands.execute(new SmartCommands.DialogGuardedCommand(AddProductToPersonalListActivity.this, "Could not add the product with name '" + productName
          + "' to a personal list", R.string.toast_actionFailure, progressDialog)
      {

        @SuppressWarnings("boxing")
        @Override
        protected void runGuardedDialog()
            throws Exception
        {
          // Loaded in the guarded command, and the labels are built before switching to the UI
          // thread, so the dialog only reads values prepared here.
          final List<PersonalList> personalLists = DraleraServices.getInstance().getPersonalLists(false,
              StoreChooserActivity.getStoreUID(getPreferences()));
          // One extra slot for the "create new list" entry; with 3 lists, labels has length 4,
          // indexes 0 to 2 are list names and index 3 is the create entry.
          final String[] labels = new String[personalLists.size() + 1];
          for (int index = 0; index < personalLists.size(); index++)
          {
            labels[index] = personalLists.get(index).getName();
          }
          labels[personalLists.size()] = AddProductToPersonalListActivity.this.getString(R.string.create_new_list);

          runOnUiThread(new Runnable()
          {
            public void run()
            {
              // An AtomicInteger is used as a mutable holder because the anonymous listeners can
              // only capture effectively final locals; it starts at 0 to match the checked item
              // passed to setSingleChoiceItems.
              final AtomicInteger selectedValue = new AtomicInteger(0);
              // The progress dialog is dismissed only while the activity is not finishing, so a
              // closing window is not touched.
              if (!AddProductToPersonalListActivity.this.isFinishing())
              {
                if (progressDialog.isShowing())
                {
                  progressDialog.dismiss();
                }
              }
              
              new AlertDialog.Builder(AddProductToPersonalListActivity.this).setCancelable(false)
                  .setTitle(AddProductToPersonalListActivity.this.getTitle())
                  .setSingleChoiceItems(labels, selectedValue.get(), new DialogInterface.OnClickListener()
                  {

                    // Only records the choice; nothing is added until the positive button is
                    // pressed.
                    public void onClick(DialogInterface dialog, int which)
                    {
                      selectedValue.set(which);
                    }

                  }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      // Blocks creating an eleventh list: with 10 lists, labels has length 11 and
                      // choosing index 10, the create entry, shows the "list full" dialog, whose
                      // OK finishes the activity. Choosing an existing list is still allowed at 10
                      // or more.
                      if (personalLists.size() >= 10 && selectedValue.get() == labels.length - 1)
                      {
                        // The user has reached the maximum personal lists number
                        new AlertDialog.Builder(AddProductToPersonalListActivity.this).setCancelable(false)
                            .setTitle(R.string.PersonalListDetail_cant_add_list_full_title)
                            .setMessage(R.string.PersonalListDetail_cant_add_list_full_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                              public void onClick(DialogInterface dialog, int which)
                              {
                                dialog.dismiss();
                                AddProductToPersonalListActivity.this.finish();
                              }
                            }).show();
                      }
                      else
                      {
                        // The last label is always the create entry, even with no lists at all,
                        // when labels has length 1 and the preselected index 0 is that entry.
                        if (selectedValue.get() == labels.length - 1)
                        {
                          if (log.isInfoEnabled())
                          {
                            log.info("Adding the product with name '" + productName + "' to a new personal list");
                          }
                          // the last option is selected, the user wants to add the product to a new list
                          final Intent createNewPersonalListIntent = new Intent(
                              AddProductToPersonalListActivity.this.getApplicationContext(), CreatePersonalListActivity.class);
                          // The result comes back in onActivityResult under
                          // CREATE_NEW_PERSONAL_LIST_REQUEST_CODE, where the add is finished with
                          // the returned list name.
                          startActivityForResult(createNewPersonalListIntent, CREATE_NEW_PERSONAL_LIST_REQUEST_CODE);
                        }
                        else
                        {
                          // Both labels and personalLists can be read with the same index because
                          // the labels were filled in list order, with only the create entry
                          // appended after them.
                          final String selectedPersonalListName = labels[selectedValue.get()];
                          final PersonalList selectedPersonalList = personalLists.get(selectedValue.get());
                          if (log.isInfoEnabled())
                          {
                            log.info("Adding the product with name '" + productName + "' to the personal list with name '"
                                + selectedPersonalListName + "'");
                          }
                          // we add the product to the personal list
                          final ProgressDialog progressDialog = new ProgressDialog(AddProductToPersonalListActivity.this);
                          progressDialog.setMessage(getString(R.string.working));
                          progressDialog.setIndeterminate(true);
                          progressDialog.setCancelable(false);
                          progressDialog.show();
                          SmartCommands.execute(new SmartCommands.DialogGuardedCommand(AddProductToPersonalListActivity.this,
                              "Could not add properly the product with name '" + productName + "' in the list '"
                                  + selectedPersonalListName + "'", R.string.toast_actionFailure, progressDialog)
                          {
                            @Override
                            protected void runGuardedDialog()
                                throws Exception
                            {
                              // The returned line item supplies the display name shown in the
                              // confirmation message.
                              final SrvLineItem addedLineItem = addLineItemToList(favoriteProducts, selectedPersonalList,
                                  !isAnActualProduct, mProduct, lineItemName, lineItemComment, lineItemQuantity, lineItemPackaging,
                                  mProductDepartmentId);
                              runOnUiThread(new Runnable()
                              {
                                public void run()
                                {
                                  if (!AddProductToPersonalListActivity.this.isFinishing())
                                  {
                                    if (progressDialog.isShowing())
                                    {
                                      progressDialog.dismiss();
                                    }
                                  }
                                  // The confirmation offers two exits: the positive button opens
                                  // the list detail view and the negative OK button only finishes;
                                  // in both cases the activity ends.
                                  new AlertDialog.Builder(AddProductToPersonalListActivity.this).setCancelable(false)
                                      .setTitle(R.string.ProductDetail_product_added_title)
                                      .setMessage(
                                          AddProductToPersonalListActivity.this.getString(R.string.ProductDetail_product_added_message,
                                              addedLineItem.getDisplayName(), selectedPersonalListName))
                                      .setPositiveButton(
                                          AddProductToPersonalListActivity.this.getString(R.string.ProductDetail_product_added_view_list_button),
                                          new DialogInterface.OnClickListener()
                                          {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                              dialog.dismiss();
                                              startActivity(new Intent(AddProductToPersonalListActivity.this.getApplicationContext(),
                                                  PersonalListDetailActivity.class).putExtra("personalListName", selectedPersonalListName));
                                              AddProductToPersonalListActivity.this.finish();
                                            }
                                          }).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                          {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                              dialog.cancel();
                                              // we finish the activity
                                              AddProductToPersonalListActivity.this.finish();
                                            }
                                          }).show();
                                }
                              });
                            }

                          });
                        }
                      }

                    }

                  }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                  {

                    // Cancelling the chooser finishes the activity without adding anything.
                    public void onClick(DialogInterface dialog, int which)
                    {
                      dialog.dismiss();
                      AddProductToPersonalListActivity.this.finish();
                    }

                  }).show();
            }
          });
        }
      });
    }
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {

  }

  /**
   * Add a product to the list (if the line item is real or virtual).
   */
  private SrvLineItem addLineItemToList(FavoriteProducts favoriteProducts, PersonalList personalList, boolean isVirtualLineItem, ComparioProduct currentProduct,
      String linename, String comment, double quantity, int packaging, String productDepartmentId)
  {
    // is this item to be purchased from an actual scanned product info?
    // we create a generic lineItem, update it with generic particularity, and universe particularity
    final SrvLineItem item = generateLineItem(currentProduct, linename, comment, quantity, packaging, productDepartmentId);

    // The item is stored first; the two broadcasts after it carry the list name and the item
    // display name under the "businessObject" extra for receivers of those actions.
    favoriteProducts.addLineItem(personalList, item, isVirtualLineItem);
    sendBroadcast(new Intent("personaListItemChangedAction").putExtra("businessObject",
        personalList.getName()));
    sendBroadcast(new Intent("lineItemAddedAction").putExtra("businessObject",
        item.getDisplayName()));
    return item;
  }

  /**
   * Builds an SrvLineItem that is not yet stored anywhere and reads no activity state, which lets
   * other classes in the package call it statically. Each call gets a new random line item id, so
   * adding the same product twice gives two distinct ids. A non-null product fills name, brand,
   * picture, promotion, stock and offer flags from its properties. A null product yields a
   * free-text item with empty product fields and zero prices.
   */
  static SrvLineItem generateLineItem(ComparioProduct currentProduct, String linename, String comment, double quantity, int packaging,
      String productDepartmentId)
  {
    final SrvLineItem item = new SrvLineItem();
    if (currentProduct != null)
    {
      // is this item to be purchased from an actual scanned product info?
      item.setDisplayName(currentProduct.getPropertyNotNull(ComparioProperties.PRODUCT_NAME));
      item.setAnyCategory(AbstractPersonalList.NONE_CATEGORY_UID);
      item.setBrand(currentProduct.getPropertyNotNull(ComparioProperties.BRAND));
      item.setComment(comment);

      // getting promotion of the current product

      final ComparioPromotion promoProduct = currentProduct.getPromotion();
      if (promoProduct != null)
      {
        // Each promotion type writes the reward string into its own discount field and resets the
        // other discount fields to empty strings or zero, so only one kind of discount shows.
        if (promoProduct.getPromotionType().equals(ComparioPromotion.PROMOTION_TYPES.POINTS))
        {
          item.setDiscountPromoPoint(promoProduct.getRewardString());
          item.setDiscountPromo("");
          // A missing reward quantity is stored as 0 points rather than failing.
          item.setDiscountNbPoints(promoProduct.getRewardQuantity() != null ? promoProduct.getRewardQuantity().intValue() : 0);
          item.setDiscountAmount(0d);
          item.setDiscountSpecialAction("");
        }
        else if (promoProduct.getPromotionType().equals(ComparioPromotion.PROMOTION_TYPES.DISCOUNT))
        {
          item.setDiscountPromo(promoProduct.getRewardString());
          item.setDiscountPromoPoint("");
          item.setDiscountAmount(0d);
          item.setDiscountNbPoints(0);
          item.setDiscountSpecialAction("");
        }
        else if (promoProduct.getPromotionType().equals(ComparioPromotion.PROMOTION_TYPES.SPECIAL_ACTION))
        {
          item.setDiscountSpecialAction(promoProduct.getRewardString());
          item.setDiscountPromo("");
          item.setDiscountPromoPoint("");
          item.setDiscountAmount(0d);
          item.setDiscountNbPoints(0);
        }
      }
      else
      {
        item.setDiscountNbPoints(0);
        item.setDiscountPromo("");
        item.setDiscountPromoPoint("");
        item.setDiscountAmount(0d);
        item.setDiscountSpecialAction("");
      }
      item.setImageUrl(currentProduct.getPropertyNotNull(ComparioProperties.PRODUCT_PICTURE));
      // Missing stock data counts as available; otherwise the stock read as an Integer must be
      // non-zero, so 3 is available and 0 is not.
      item.setIsAvailable(currentProduct.getProperty(ComparioProperties.OFFR_IN_STOCK_QUANTITY) == null ? true : currentProduct.getProperty(
          ComparioProperties.OFFR_IN_STOCK_QUANTITY, Integer.class) != 0);
      // The item is active when the offer flag property is absent or reads "true".
      item.setIsActive(currentProduct.getProperty(ComparioProperties.IS_OFFER_ACTIVE) == null
          || Boolean.parseBoolean(currentProduct.getProperty(ComparioProperties.IS_OFFER_ACTIVE)));

      item.setSubBrand(currentProduct.getPropertyNotNull(ComparioProperties.PRODUCT_SUB_BRAND));
      item.setPackaging(currentProduct.getPropertyNotNull(ComparioProperties.PRODUCT_PACKAGING));
      item.setProductID(currentProduct.getPropertyNotNull(ComparioProperties.PROD_CUST_ID));
      item.setLineItemId(UUID.randomUUID().toString());
      item.setLineItemIndex(0);
      // getPropertyNotNull is given Integer.class here and its result is converted with
      // toString(), so the department identifier sent with a scanned product comes from the shelf
      // property, while productDepartmentId is used only for free text items.
      item.setDepartmentID(currentProduct.getPropertyNotNull(ComparioProperties.PRODUCT_SHELF, Integer.class).toString());
      final String productId = currentProduct.getPropertyNotNull(ComparioProperties.PROD_CUST_ID);
      // The packaging index only picks the variant suffix appended to the product id; only 0
      // (unit) and 1 (DAG) also set prices, and the other cases leave both prices unset.
      switch (packaging)
      {
      case 0:
        item.setVariantID(productId + LineItem.UNITY_SUFFIX);
        final Double priceU = currentProduct.getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class);
        // Unit case: with a unit price of 2.5 and a quantity of 3, the line price is 7.5 and the
        // list price stays at 2.5.
        item.setLineItemPrice(priceU * quantity);
        item.setListPrice(priceU);
        break;
      case 1:
        item.setVariantID(productId + LineItem.DAG_SUFFIX);
        final Double priceDAG = currentProduct.getPropertyNotNull(ComparioProperties.OFFR_DAG_PRICE, Double.class);
        // The DAG price is multiplied by the quantity after prepareRealQuantity with the DAG
        // variant id, the same value stored as the item quantity below.
        item.setLineItemPrice(priceDAG * ToolsClass.prepareRealQuantity(quantity, item.getVariantID()));
        item.setListPrice(priceDAG);
        break;
      case 2:
        item.setVariantID(productId + "-BOX");
        break;
      case 3:
        item.setVariantID(productId + "-BOT");
        break;
      case 4:
        item.setVariantID(productId + "-PAQ");
        break;
      case 5:
        item.setVariantID(productId + "-POT");
        break;
      case 6:
        item.setVariantID(productId + "-BAG");
        break;
      case 7:
        item.setVariantID(productId + "-G");
        break;
      case 8:
        item.setVariantID(productId + "-ML");
        break;
      case 9:
        item.setVariantID(productId + "-CL");
        break;
      case 10:
        item.setVariantID(productId + "-L");
        break;
      }
      // Set after the switch because prepareRealQuantity takes the variant id chosen there.
      item.setQuantity((double) ToolsClass.prepareRealQuantity(quantity, item.getVariantID()));
    }
    else
    {
      // This is a free text product
      String packagingString;
      // The variant identifier only holds the packaging suffix
      switch (packaging)
      {
        case 0:
          packagingString = LineItem.UNITY_SUFFIX;
        break;
        case 1:
          packagingString = LineItem.DAG_SUFFIX;
        break;
        case 2:
          packagingString = "-BOX";
        break;
        case 3:
          packagingString = "-BOT";
        break;
        case 4:
          packagingString = "-PAQ";
        break;
        case 5:
          packagingString = "-POT";
        break;
        case 6:
          packagingString = "-BAG";
        break;
        case 7:
          packagingString = "-G";
        break;
        case 8:
          packagingString = "-ML";
        break;
        case 9:
          packagingString = "-CL";
        break;
        case 10:
          packagingString = "-L";
        break;
      // A packaging index outside 0 to 10 leaves the free-text variant id empty.
      default:
        packagingString = "";
        break; 
      }
      
      // A free-text item gets its display name from the name extra, with no product id, brand or
      // picture and zero prices, and is always marked available and active.
      item.setDisplayName(linename);
      item.setPackaging("");
      item.setAnyCategory(AbstractPersonalList.NONE_CATEGORY_UID);
      item.setBrand("");
      item.setComment(comment);
      item.setDiscountNbPoints(0);
      item.setDiscountPromo("");
      item.setDiscountPromoPoint("");
      item.setImageUrl("");
      item.setIsAvailable(true);
      item.setIsActive(true);
      item.setSubBrand("");
      item.setProductID("");
      item.setLineItemId(UUID.randomUUID().toString());
      item.setLineItemIndex(0);
      item.setDiscountAmount(0d);
      item.setVariantID(packagingString);
      item.setLineItemPrice(0d);
      item.setListPrice(0d);
      // Unlike a scanned product, whose department comes from its shelf property, the free-text
      // item takes the department id passed in by the caller.
      item.setDepartmentID(productDepartmentId);
      // Uses the same quantity conversion as the product branch, keyed on the suffix-only variant
      // id set just above.
      item.setQuantity((double) ToolsClass.prepareRealQuantity(quantity, item.getVariantID()));
    }
    return item;
  }

}
