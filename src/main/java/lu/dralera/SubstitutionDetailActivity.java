/*
 * Shows one substitution made on an order: the ordered line item and, except for the unavailable
 * type, the line item offered in its place. retrieveBusinessObjectsList reads the substitution and
 * order UID from the intent, loads the order, finds the original line, looks the offered product
 * up by product ID or EAN, and builds an SrvLineItem from the product or, when the lookup fails,
 * from the substitution itself. Each line is wrapped in a SubstitutionItemWrapper, whose
 * SubstitutionItemAttributes holds the row's views and fills them. The substitution field, set
 * during retrieval, is read again by onFulfillDisplayObjects for the screen title.
 */
package lu.dralera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.framework.SmartAdapters;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvOrder;
import dalvalix.dralera.mobile.service.contract.model.SrvSubstitution;

import java.util.ArrayList;
import java.util.List;

import lu.dralera.bo.AbstractPersonalList;
import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.ComparioPromotion;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.enums.ComparioProperties;
import lu.dralera.ws.DraleraServices;

public final class SubstitutionDetailActivity
    extends DraleraListActivity
{

  /**
   * Intent extra key carrying the serialized SrvSubstitution to display.
   */
  static final String SUBSTITUTION_EXTRA = "substitutionExtra";

  /**
   * Intent extra key carrying the UID of the order that owns the substitution.
   */
  static final String ORDER_UID_EXTRA = "orderUidExtra";

  /**
   * Assigned in retrieveBusinessObjectsList and read in onFulfillDisplayObjects, so the title step
   * depends on retrieval having run first.
   */
  private SrvSubstitution substitution;

  @Override
  public void onRetrieveDisplayObjects()
  {
    // The parent call comes first so that the wrapped list view exists before its background and
    // cache hint are changed.
    super.onRetrieveDisplayObjects();
    getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
    // A transparent cache color hint keeps the list background drawable visible while the list
    // scrolls.
    getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);
  }

  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    substitution = (SrvSubstitution) getIntent().getSerializableExtra(SUBSTITUTION_EXTRA);
    final String orderUID = getIntent().getStringExtra(ORDER_UID_EXTRA);
    final SrvOrder order;
    try
    {
      // Any failure of the order lookup is rethrown as BusinessObjectUnavailableException, so the
      // framework sees the screen's data as unavailable rather than getting a raw exception.
      order = DraleraServices.getInstance().getOrder(orderUID);
    }
    catch (Exception exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    SrvLineItem originalLineItem = null;
    // Linear search over the order's lines, stopping at the first whose line item ID equals the
    // substitution's original line item ID.
    for (SrvLineItem lineItem : order.getItems())
    {
      if (lineItem.getLineItemId().equals(substitution.getOriginalLineItemID()))
      {
        originalLineItem = lineItem;
        break;
      }
    }
    // Without the original line neither the variant ID nor the quantity conversion is known, so
    // the screen cannot be built and retrieval fails.
    if (originalLineItem == null)
    {
      throw new LifeCycle.BusinessObjectUnavailableException("Cannot find the original line item with id '"
          + substitution.getOriginalLineItemID() + "'");
    }

    ComparioProduct newProduct;
    try
    {
      // A non-empty product ID selects the lookup by ID; an empty or null ID falls back to the
      // lookup by EAN.
      if (ToolsClass.emptyIfNull(substitution.getProductID()).length() > 0)
      {
        newProduct = DraleraServices.getInstance().getComparioProductById(true,
            StoreChooserActivity.getStoreUID(getPreferences()), 0, 0, 2, substitution.getProductID());
      }
      else
      {
        // The EAN is stripped before looking the product up
        String ean = ToolsClass.stripEan(substitution.getEAN());
        newProduct = DraleraServices.getInstance().getComparioProductByEAN(false,
            StoreChooserActivity.getStoreUID(getPreferences()), ean, 1);
      }
    }
    catch (Exception e)
    {
      // A failed lookup is not fatal: a null product sends control to the else branch below, which
      // fills the line item from the substitution's own fields.
      newProduct = null;
      if (log.isErrorEnabled())
      {
        log.error("Couldn't retrieve the product from the server, using the substitution instead");
      }
    }

    final SrvLineItem newLineItem = new SrvLineItem();
    if (newProduct != null)
    {
      // Product branch: descriptive fields come from the catalogue product, while price,
      // packaging, UID and quantity still come from the substitution.
      newLineItem.setAnyCategory(AbstractPersonalList.NONE_CATEGORY_UID);
      newLineItem.setBrand(newProduct.getPropertyNotNull(ComparioProperties.BRAND));
      newLineItem.setComment(substitution.getComment());

      ComparioPromotion promoProduct = newProduct.getPromotion();
      if (promoProduct != null)
      {
        // Only the field for the matching promotion type gets the reward text, and the others are
        // blanked. For example, a POINTS promotion with a null reward quantity stores 0 points and
        // an empty discount promo.
        if (promoProduct.getPromotionType().equals(ComparioPromotion.PROMOTION_TYPES.POINTS))
        {
          newLineItem.setDiscountPromoPoint(promoProduct.getRewardString());
          newLineItem.setDiscountPromo("");
          newLineItem.setDiscountNbPoints(promoProduct.getRewardQuantity() != null ? promoProduct.getRewardQuantity().intValue()
              : 0);
          newLineItem.setDiscountAmount(0.0);
          newLineItem.setDiscountSpecialAction("");
        }
        else if (promoProduct.getPromotionType().equals(ComparioPromotion.PROMOTION_TYPES.DISCOUNT))
        {
          newLineItem.setDiscountPromo(promoProduct.getRewardString());
          newLineItem.setDiscountPromoPoint("");
          newLineItem.setDiscountAmount(0.0);
          newLineItem.setDiscountNbPoints(0);
          newLineItem.setDiscountSpecialAction("");
        }
        else if (promoProduct.getPromotionType().equals(ComparioPromotion.PROMOTION_TYPES.SPECIAL_ACTION))
        {
          newLineItem.setDiscountSpecialAction(promoProduct.getRewardString());
          newLineItem.setDiscountPromo("");
          newLineItem.setDiscountPromoPoint("");
          newLineItem.setDiscountAmount(0.0);
          newLineItem.setDiscountNbPoints(0);
        }
      }
      else
      {
        // With no promotion, every discount field is reset to empty or zero, so the row's promo
        // text later resolves to "".
        newLineItem.setDiscountNbPoints(0);
        newLineItem.setDiscountPromo("");
        newLineItem.setDiscountPromoPoint("");
        newLineItem.setDiscountAmount(0.0);
        newLineItem.setDiscountSpecialAction("");
      }

      newLineItem.setDisplayName(newProduct.getPropertyNotNull(ComparioProperties.PRODUCT_NAME));
      newLineItem.setImageUrl(newProduct.getPropertyNotNull(ComparioProperties.PRODUCT_PICTURE));
      // Availability is true when the stock property is absent, and otherwise true only for a
      // non-zero stock: a stock of 0 gives false and a stock of 3 gives true.
      newLineItem.setIsAvailable(newProduct.getProperty(ComparioProperties.OFFR_IN_STOCK_QUANTITY) == null ? true
          : newProduct.getProperty(ComparioProperties.OFFR_IN_STOCK_QUANTITY, Integer.class) != 0);
      // The item is active when the offer-active property is absent or reads "true".
      newLineItem.setIsActive(newProduct.getProperty(ComparioProperties.IS_OFFER_ACTIVE) == null
          || Boolean.parseBoolean(newProduct.getProperty(ComparioProperties.IS_OFFER_ACTIVE)));
      // The line item takes the substitution's UID as its ID and is always placed at index 0.
      newLineItem.setLineItemId(substitution.getUID());
      newLineItem.setLineItemIndex(0);
      newLineItem.setLineItemPrice(substitution.getLineItemPrice());
      newLineItem.setListPrice(substitution.getListPrice());
      newLineItem.setPackaging(substitution.getPackaging());
      newLineItem.setProductID(newProduct.getPropertyNotNull(ComparioProperties.PROD_CUST_ID));
      // The quantity comes from the substitution and is converted according to the variant ID
      newLineItem.setQuantity((double) ToolsClass.prepareRealQuantity(substitution.getQuantity(),
          originalLineItem.getVariantID()));
      newLineItem.setSubBrand(newProduct.getPropertyNotNull(ComparioProperties.PRODUCT_SUB_BRAND));
      // The variant ID is copied from the original line, which keeps the unit or weight suffix
      // that the row display later tests.
      newLineItem.setVariantID(originalLineItem.getVariantID());
      // The shelf property is read as an Integer and turned into a string department ID.
      newLineItem.setDepartmentID(newProduct.getPropertyNotNull(ComparioProperties.PRODUCT_SHELF, Integer.class)
          .toString());

    }
    else
    {

      // We need to hack this wrapper w/ the info provided by the substitution item...
      newLineItem.setAnyCategory(AbstractPersonalList.NONE_CATEGORY_UID);
      // Unlike the product branch, most text fields here go through emptyIfNull, so the row's
      // setText calls and string building receive "" instead of null.
      newLineItem.setBrand(ToolsClass.emptyIfNull(substitution.getBrand()));
      newLineItem.setComment(ToolsClass.emptyIfNull(substitution.getComment()));
      newLineItem.setDiscountNbPoints(0);
      newLineItem.setDiscountPromo("");
      newLineItem.setDiscountPromoPoint("");
      newLineItem.setDiscountAmount(0.0);
      newLineItem.setDiscountSpecialAction("");
      newLineItem.setDisplayName(substitution.getDisplayName());
      newLineItem.setImageUrl(substitution.getImageUrl());
      // We don't have any info about that
      newLineItem.setIsAvailable(true);
      newLineItem.setIsActive(true);
      newLineItem.setLineItemId(substitution.getUID());
      newLineItem.setLineItemIndex(0);
      newLineItem.setLineItemPrice(substitution.getLineItemPrice());
      newLineItem.setListPrice(substitution.getListPrice());
      newLineItem.setPackaging(ToolsClass.emptyIfNull(substitution.getPackaging()));
      newLineItem.setProductID(substitution.getProductID());
      // The quantity comes from the substitution and is converted according to the variant ID
      newLineItem.setQuantity((double) ToolsClass.prepareRealQuantity(substitution.getQuantity(), originalLineItem
          .getVariantID()));
      newLineItem.setSubBrand(ToolsClass.emptyIfNull(substitution.getSubBrand()));
      newLineItem.setVariantID(originalLineItem.getVariantID());
      // No shelf is known for an item built from the substitution alone, so the department ID is
      // set to "0".
      newLineItem.setDepartmentID("0");
    }

    // The list order is the display order: the original line always comes first, followed by the
    // offered line when one is shown.
    List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();

    // Type "4": only the original, unavailable item is shown
    if (substitution.getType().equals(MyOrderDetailActivity.UNAVAILABLE_SUBSTITUTION_CODE))
    {
      wrappers.add(new SubstitutionItemWrapper(originalLineItem, getString(R.string.SubstitutionDetail_unavailableProduct)));
    }
    else
    {
      wrappers.add(new SubstitutionItemWrapper(originalLineItem, getString(R.string.SubstitutionDetail_unavailableProduct)));
      wrappers.add(new SubstitutionItemWrapper(newLineItem, getString(R.string.SubstitutionDetail_weOffer)));
    }

    return wrappers;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();

    // The title is formatted with the substitution's product ID, which emptyIfNull turns into ""
    // when it is null.
    getAggregate().getAttributes().setTitle(getString(R.string.SubstitutionDetail_label, ToolsClass.emptyIfNull(substitution.getProductID())));
  }

  /**
   * Holds the views of one inflated substitution row, so that a row is filled by updating fields
   * rather than searching the view tree again.
   */
  private static class SubstitutionItemAttributes
  {

    private final TextView title;

    private final TextView quantity;

    private final ImageView picture;

    private final TextView brand;

    private final TextView name;

    private final TextView packaging;

    private final TextView price;

    private final TextView promo;

    public SubstitutionItemAttributes(View view)
    {
      title = (TextView) view.findViewById(R.id.title);
      quantity = (TextView) view.findViewById(R.id.product_quantity);
      // The quantity view is made visible here because the shared layout can hide it.
      quantity.setVisibility(View.VISIBLE);
      picture = (ImageView) view.findViewById(R.id.product_picture);
      brand = (TextView) view.findViewById(R.id.product_brand);
      name = (TextView) view.findViewById(R.id.product_name);
      packaging = (TextView) view.findViewById(R.id.product_packaging);
      price = (TextView) view.findViewById(R.id.product_price);
      promo = (TextView) view.findViewById(R.id.product_promo);
    }

    /**
     * Fills every view of the row from one line item; titleText is the heading that the wrapper
     * stored for that row.
     */
    public final void update(final Handler handler, SrvLineItem businessObject, String titleText)
    {
      title.setText(titleText);
      // The same edge size is passed for both width and height, so the image is requested as a
      // square of the large product-picture dimension.
      final int edge = picture.getResources().getDimensionPixelSize(R.dimen.productLargePictureEdge);
      BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_DEFAULT).get(picture, businessObject.getImageUrl(),
          new DraleraApplication.ProductImageSpecs(R.drawable.bg_defaultproduct, edge, edge,
              DraleraApplication.ProductImageSpecs.ImageSize.Large), handler,
          DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);

      name.setText(businessObject.getDisplayName());
      price.setText(ToolsClass.getPrice(price.getResources(), businessObject.getLineItemPrice()));
      brand.setText(brand.getResources().getString(R.string.ProductList_brand, businessObject.getBrand(),
          businessObject.getSubBrand()));

      // Item's discount
      String discountText;
      // A discount promo takes precedence over a points promo, and a special-action text is never
      // shown. Both getters must return non-null strings, which the line items built in this class
      // ensure by setting "".
      if (businessObject.getDiscountPromo().length() > 0)
      {
        discountText = businessObject.getDiscountPromo();
      }
      else if (businessObject.getDiscountPromoPoint().length() > 0)
      {
        discountText = businessObject.getDiscountPromoPoint();
      }
      else
      {
        discountText = "";
      }
      promo.setText(discountText);

      // Item's qty
      String actualPackaging;
      // A variant ID ending in the unit suffix is displayed in pieces; any other variant ID is
      // displayed in kilograms.
      if (businessObject.getVariantID().endsWith(LineItem.UNITY_SUFFIX))
      {
        actualPackaging = quantity.getContext().getString(R.string.PcKey);
      }
      else
      {
        actualPackaging = quantity.getContext().getString(R.string.KgKey);
      }
      // The stored quantity is turned back into a display value using the variant ID, formatted as
      // a number for that unit, and then combined with the unit label.
      quantity.setText(computeQuantity(
          quantity.getContext(),
          ToolsClass.getQuantityFromFloat(quantity.getContext(), (float) ToolsClass.getQuantity(businessObject.getQuantity(),
              businessObject.getVariantID()), actualPackaging), actualPackaging));

      packaging.setText(getPackagingForLineItem(packaging.getResources(), businessObject));
    }

    /**
     * Joins the formatted quantity and the unit label through the Basket_quantity format string.
     */
    private String computeQuantity(Context context, String quantity, String packaging)
    {
      return context.getString(R.string.Basket_quantity, quantity, packaging);

    }

    /**
     * Builds the packaging text shown under the product, made of the packaging, a separator, the
     * list price and the unit label.
     */
    private String getPackagingForLineItem(Resources resources, SrvLineItem lineItem)
    {
      String unity = null;

      // Here the unit suffix gives the piece label and the separate DAG suffix gives the kilogram
      // label; when neither suffix matches, unity stays null.
      if (lineItem.getVariantID().endsWith(LineItem.UNITY_SUFFIX))
      {
        unity = quantity.getContext().getString(R.string.PcKey);
      }
      else if (lineItem.getVariantID().endsWith(LineItem.DAG_SUFFIX))
      {
        unity = quantity.getContext().getString(R.string.KgKey);
      }

      double pricePerUnit = lineItem.getListPrice();

      String result;
      // A list price of exactly 0 means no per-unit price is shown, and the packaging text is left
      // empty.
      if (pricePerUnit == 0)
      {
        result = "";
      }
      else
      {
        if (unity != null && unity.equals(resources.getString(R.string.KgKey)))
        {
          // For the kilogram label the list price is scaled by 100 before formatting: a list price
          // of 0.25 is shown as 25.00 per kilogram.
          pricePerUnit *= 100;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(lineItem.getPackaging());
        sb.append(resources.getString(R.string.ProductList_packagingSeparator));
        sb.append(ToolsClass.getPrice(resources, pricePerUnit));
        sb.append("/").append(unity);
        result = sb.toString();
      }
      return result;
    }
  }

  /**
   * Adapter entry that pairs one line item with the heading shown above it and links the row's
   * view creation, view filling and click handling.
   */
  private final static class SubstitutionItemWrapper
      extends SmartAdapters.BusinessViewWrapper<SrvLineItem>
  {
    private final String title;

    public SubstitutionItemWrapper(SrvLineItem businessObject, String title)
    {
      super(businessObject);
      this.title = title;
    }

    @Override
    protected View createNewView(Activity activity, SrvLineItem businessObject)
    {
      // The row layout is inflated without a parent view.
      return activity.getLayoutInflater().inflate(R.layout.substitution_detail, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, SrvLineItem businessObject)
    {
      // The holder built here is handed back to updateView each time the row is refreshed.
      return new SubstitutionItemAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, SrvLineItem businessObject, int position)
    {
      ((SubstitutionItemAttributes) viewAttributes).update(((Smarted) activity).getHandler(), businessObject, title);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, SrvLineItem businessObject, SmartAdapters.ObjectEvent objectEvent,
        int position)
    {
      // Only a click is handled here, and only a line with a non-empty product ID opens the
      // read-only product detail screen, keyed by that ID. Every other case, including the click
      // that shows the toast, falls through to the parent implementation.
      if (objectEvent == SmartAdapters.ObjectEvent.Clicked)
      {
        if (businessObject.ProductID != null && businessObject.ProductID.length() > 0)
        {
          if (SubstitutionDetailActivity.log.isInfoEnabled())
          {
            SubstitutionDetailActivity.log.info("The item clicked is: '" + businessObject.getDisplayName() + "'");
          }
          return new Intent(activity, ProductDetailActivity.class)
              .putExtra("isReadOnly", true)
              .putExtra("productWinartId", businessObject.ProductID)
              .putExtra("productDetailFrom", ProductDetailActivity.FROM_WINARTID);
        }
        else
        {
          // Without a product ID there is no detail screen to open
          Toast.makeText(activity, activity.getString(R.string.SubstitutionDetail_noProductDetail), Toast.LENGTH_SHORT).show();
        }
      }
      return super.computeIntent(activity, viewAttributes, view, businessObject, objectEvent, position);
    }
  }
}
