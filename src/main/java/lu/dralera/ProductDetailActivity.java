/*
 * Shows a product, or a free text line of a personal list, and lets the user set a quantity,
 * packaging, note and department before sending it to the basket or to a list.
 * onRetrieveBusinessObjects reads the intent extras, loads the personal list, its line and the
 * product through DraleraServices, then derives the packaging ability, quantity, packaging and
 * price. onFulfillDisplayObjects fills the views once, and onSynchronizeDisplayObjects refreshes
 * only the quantity, department and price labels. The fields quantity, packaging, price and
 * departmentId are the shared state: the quantity picker result and the department dialog change
 * them, then call onSynchronizeDisplayObjects again.
 */
package lu.dralera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFeatureGroup;

import java.util.ArrayList;
import java.util.List;

import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.ComparioPromotion;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.enums.ComparioProperties;
import lu.dralera.bo.enums.ProductDepartments;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * Shows a product, and lets the user choose a quantity, a packaging and a note before adding it to the basket or to a personal list.<br>
 * It is opened in one of four forms: on a whole product (extra "productFullObject"), on the line of a personal list (extras "lineItemId",
 * "personalListName" and "productWinartId", plus "productDepartmentID" for a free text line), where the list action updates that line, read
 * only on a product of an order or a substitution (extras "isReadOnly" and "productWinartId"), or on a new free text line named by the
 * extra "lineItemName".
 */
public final class ProductDetailActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, View.OnClickListener
{

  /**
   * Value of the "productDetailFrom" extra when the product is given whole, under the "productFullObject" extra.
   */
  static final int FROM_FULL = 0;

  /**
   * Value of the "productDetailFrom" extra when the product is fetched from its Winart identifier, given under the "productWinartId"
   * extra.
   */
  static final int FROM_WINARTID = 1;

  /**
   * Request code when results are expected from the {@link ProductDetailQuantityChangeActivity}.
   */
  private static final int QUANTITY_CHANGE_REQUEST_CODE = 0;

  private TextView brandName;

  private TextView name;

  private TextView promoText;

  private TextView promoDateEnd;

  private ImageView picture;

  private TextView priceForQuantity;

  private TextView pricePerUnit;

  private TextView unavailable;

  private TextView packagingText;

  private Button quantityButton;

  private TextView labelCategory;

  private Button categoryButton;

  private EditText note;

  private ViewGroup propertiesBlock;

  /**
   * Covers the screen with the large picture once the small picture is tapped; tapping the
   * container hides it again.
   */
  private View zoomedPictureContainer;

  private ImageView zoomedPicture;

  /**
   * Taken from the "isReadOnly" extra; when true there are no title bar actions, the quantity
   * button is hidden, the note is disabled and the department cannot be chosen.
   */
  private boolean isReadOnly;

  /**
   * The product shown; {@code null} for a free text line.
   */
  private ComparioProduct product;

  /**
   * The list and its line being edited, when opened from a personal list.
   */
  private PersonalList personalList;

  /**
   * Non-null only when the "lineItemId" extra is present; the list action then updates this line
   * in place instead of opening the add-to-list screen.
   */
  private LineItem lineItem;

  /**
   * The name of a free text line.
   */
  private String lineItemName;

  /**
   * The quantity, in kilograms for the kilogram packaging.
   */
  private double quantity;

  /**
   * The total price for the current quantity and packaging, from computePrice at load, then
   * replaced by the price that the quantity picker returns.
   */
  private double price;

  /**
   * The packaging code, from 0 to 10, as {@link ToolsClass#getPackagingArray(int, boolean)} orders them.
   */
  private int packaging;

  /**
   * 0 when the product has no 10 g price, 1 when it sells only by the kilogram (unit price 0), 2
   * when it sells both ways; handed to the quantity picker.
   */
  private int packagingAbility;

  /**
   * Read from the line only when a line is edited, otherwise it stays 0 until the department
   * dialog sets it.
   */
  private int departmentId;

  @Override
  public void onRetrieveDisplayObjects()
  {
    // The views bound here are used by the fulfill and synchronize steps, which come after this
    // one.
    setContentView(R.layout.product_detail);
    brandName = (TextView) findViewById(R.id.detail_product_brand_name);
    name = (TextView) findViewById(R.id.detail_product_name);
    promoText = (TextView) findViewById(R.id.detail_product_promo_text);
    promoDateEnd = (TextView) findViewById(R.id.detail_product_promo_date_end);
    picture = (ImageView) findViewById(R.id.detail_product_picture);
    priceForQuantity = (TextView) findViewById(R.id.detail_product_price_for_quantity);
    pricePerUnit = (TextView) findViewById(R.id.detail_product_price_per_unit);
    unavailable = (TextView) findViewById(R.id.detail_product_unavailable);
    packagingText = (TextView) findViewById(R.id.detail_product_packaging);
    quantityButton = (Button) findViewById(R.id.detail_product_quantity_selection_button);
    labelCategory = (TextView) findViewById(R.id.labelCategory);
    categoryButton = (Button) findViewById(R.id.detail_product_Category_Selection);
    note = (EditText) findViewById(R.id.detail_product_note);
    propertiesBlock = (ViewGroup) findViewById(R.id.propertiesBlock);
    zoomedPictureContainer = findViewById(R.id.detail_product_zoomedPicture_container);
    zoomedPicture = (ImageView) findViewById(R.id.detail_product_zoomedPicture);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // The chosen store scopes both the personal list lookup and the product fetch.
    final String storeUID = StoreChooserActivity.getStoreUID(getPreferences());
    final String lineItemId = getIntent().getStringExtra("lineItemId");
    final String personalListName = getIntent().getStringExtra("personalListName");
    // Only the rows of free text lines send their department
    final String productDepartmentId = getIntent().getStringExtra("productDepartmentID");
    isReadOnly = getIntent().getBooleanExtra("isReadOnly", false);
    lineItemName = getIntent().getStringExtra("lineItemName");
    try
    {
      // The list and its line are loaded only for the personal list form, and a missing list or
      // line aborts the screen with an unavailable exception.
      if (lineItemId != null)
      {
        personalList = DraleraServices.getInstance().getPersonalListByName(personalListName, storeUID);
        if (personalList == null)
        {
          throw new LifeCycle.BusinessObjectUnavailableException("Cannot find the personal list with name '" + personalListName + "'");
        }
        lineItem = personalList.getLineItemByLineItemId(lineItemId);
        if (lineItem == null)
        {
          throw new LifeCycle.BusinessObjectUnavailableException("Cannot find the line item with id '" + lineItemId + "' in the personal list with name '"
              + personalListName + "'");
        }
      }
      // With no "productDetailFrom" extra the default -1 matches neither form, so product stays
      // null and the screen works on a free text line.
      final int from = getIntent().getIntExtra("productDetailFrom", -1);
      if (from == ProductDetailActivity.FROM_FULL)
      {
        product = (ComparioProduct) getIntent().getSerializableExtra("productFullObject");
      }
      else if (from == ProductDetailActivity.FROM_WINARTID && productDepartmentId == null)
      {
        // A department extra marks a free text line, so a Winart identifier is fetched only when
        // no department is given.
        product = DraleraServices.getInstance().getComparioProductById(true, storeUID, 0, 0, 2, getIntent().getStringExtra("productWinartId"));
      }
    }
    catch (LifeCycle.BusinessObjectUnavailableException exception)
    {
      // Rethrown as is, so the message naming the missing list or line is not wrapped by the catch
      // below.
      throw exception;
    }
    catch (Exception exception)
    {
      // Any other failure of the service calls becomes an unavailable exception with that failure
      // as its cause.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    if (product != null)
    {
      if (product.getPromotion() == null)
      {
        // The promotion is derived from the product itself when the service gave none;
        // onFulfillDisplayObjects still checks it for null.
        product.setPromotion(ToolsClass.createPromotionFromProduct(product, this));
      }
      // A product with a 10 g price is also sold by the kilogram, and only by the kilogram when it has no unit price
      if (product.getProperty(ComparioProperties.OFFR_DAG_PRICE, Double.class) == null)
      {
        packagingAbility = 0;
      }
      else
      {
        // For example a 10 g price of 0.15 with a unit price of 0 gives 1, kilogram only, while a
        // unit price of 2.5 gives 2, both.
        packagingAbility = product.getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class) == 0 ? 1 : 2;
      }
    }
    if (lineItem != null)
    {
      // The line keeps its quantity together with its variant, which ToolsClass turns back into a
      // quantity and a packaging code.
      quantity = ToolsClass.getQuantity(lineItem.getQuantity(), lineItem.getVariantID());
      packaging = ToolsClass.getPackagingValue(lineItem, product != null);
      // The department comes from the "productDepartmentID" extra that the list row sent.
      departmentId = ProductDepartments.getDepartmentById(productDepartmentId).getDepartmentId();
    }
    else
    {
      quantity = 1;
      // A new item starts at a quantity of 1, in kilograms for a product sold only by the kilogram
      // and in packaging 0 otherwise.
      packaging = packagingAbility == 1 ? 1 : 0;
    }
    // Computed last, because the price depends on both the quantity and the packaging set just
    // above.
    price = computePrice();
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    getAggregate().getAttributes().setTitle(getString(R.string.ProductDetail_label));
    if (isReadOnly == false)
    {
      if (product != null)
      {
        // Only a real product can go to the basket; a free text line gets only the list action.
        getAggregate().getAttributes().setShowAction1(R.drawable.btn_add_product_basket, this);
      }
      getAggregate().getAttributes().setShowAction2(R.drawable.btn_add_product_list, this);
      quantityButton.setOnClickListener(this);
    }
    else
    {
      quantityButton.setVisibility(View.GONE);
      note.setEnabled(false);
    }
    // Only a free text line has a department to choose
    if (isReadOnly == false && product == null)
    {
      categoryButton.setOnClickListener(this);
    }
    else
    {
      labelCategory.setVisibility(View.GONE);
      categoryButton.setVisibility(View.GONE);
    }
    // The note comes from the edited line, else from the optional "ProductNote" extra.
    note.setText(lineItem != null ? lineItem.getComment() : getIntent().getStringExtra("ProductNote"));

    // A free text line shows only its name; returning here also skips the picture, the promotion
    // and the properties, which need a product.
    if (product == null)
    {
      name.setText(lineItem != null ? lineItem.getDisplayName() : lineItemName);
      brandName.setVisibility(View.GONE);
      picture.setVisibility(View.GONE);
      priceForQuantity.setVisibility(View.GONE);
      pricePerUnit.setVisibility(View.GONE);
      packagingText.setVisibility(View.GONE);
      promoText.setVisibility(View.GONE);
      promoDateEnd.setVisibility(View.GONE);
      return;
    }

    final String subBrand = product.getProperty(ComparioProperties.PRODUCT_SUB_BRAND);
    // The sub brand is optional and replaced by an empty string, so the format never shows "null".
    brandName.setText(getString(R.string.ProductList_brand, product.getPropertyNotNull(ComparioProperties.BRAND), subBrand == null ? "" : subBrand));
    name.setText(product.getProperty(ComparioProperties.PRODUCT_NAME));
    packagingText.setText(ToolsClass.getPackagingForProduct(getResources(), product));
    unavailable.setVisibility(ToolsClass.isAvailable(product) == true ? View.GONE : View.VISIBLE);

    final ComparioPromotion promotion = product.getPromotion();
    if (promotion != null)
    {
      // The promotion text takes the color of its promotion type.
      promoText.setTextColor(getResources().getColor(promotion.getPromotionType().getColorResourceId()));
      promoText.setText(promotion.getRewardString());
      promoDateEnd.setText(getString(R.string.ProductDetail_promoDateKey, ToolsClass.shortDateFormat.format(promotion.getEndDate())));
    }
    else
    {
      promoText.setVisibility(View.GONE);
      promoDateEnd.setVisibility(View.GONE);
    }

    final int edge = getResources().getDimensionPixelSize(R.dimen.productInnerLargePictureEdge);
    // The picture is requested as a square of the large inner edge, shows the default product
    // drawable until loaded, and is kept in the images persistence by CACHE_IMAGE_INSTRUCTIONS.
    BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_PRODUCT).get(picture, product.getPropertyNotNull(ComparioProperties.PRODUCT_PICTURE),
        new DraleraApplication.ProductImageSpecs(R.drawable.bg_defaultproduct, edge, edge, DraleraApplication.ProductImageSpecs.ImageSize.Large),
        getHandler(), DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);
    // The zoom listeners are set only here, so a free text line, which returned earlier, has no
    // zoom.
    picture.setOnClickListener(this);
    zoomedPictureContainer.setOnClickListener(this);

    // The description, then the features of each group, leaving out those which the shared texts also leave out
    final String description = product.getProperty(ComparioProperties.PRODUCT_DESCRIPTION);
    if (description != null && description.length() > 0)
    {
      final View descriptionView = getLayoutInflater().inflate(R.layout.product_detail_description, propertiesBlock, false);
      ((TextView) descriptionView.findViewById(R.id.description)).setText(description);
      propertiesBlock.addView(descriptionView);
    }
    if (product.FeatureGroups != null)
    {
      for (SrvFeatureGroup featureGroup : product.FeatureGroups)
      {
        final View groupView = getLayoutInflater().inflate(R.layout.product_detail_properties, propertiesBlock, false);
        final ViewGroup detailBlock = (ViewGroup) groupView.findViewById(R.id.detailBlock);
        for (String[] feature : featureGroup.Features)
        {
          final String key = feature[0];
          final String value = feature[1];
          // A feature is left out when its key or value is empty, its value is "0", or it repeats
          // the description ignoring case.
          if (key == null || key.length() == 0 || value == null || value.length() == 0 || value.equals("0")
              || (description != null && description.equalsIgnoreCase(value)))
          {
            continue;
          }
          final View propertyView = getLayoutInflater().inflate(R.layout.product_detail_properties_property, detailBlock, false);
          ((TextView) propertyView.findViewById(R.id.key)).setText(key);
          ((TextView) propertyView.findViewById(R.id.value)).setText(value);
          detailBlock.addView(propertyView);
        }
        // A group is added only when at least one of its features remains, so no empty group shows
        // up.
        if (detailBlock.getChildCount() > 0)
        {
          propertiesBlock.addView(groupView);
        }
      }
    }
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    // The label is picked at the index of the packaging code and pluralized on the whole part of
    // the quantity, so 2.5 counts as 2.
    final String packagingLabel = ToolsClass.getStringFromContext(this, ToolsClass.getPackagingArray(0, false).get(packaging), (int) quantity);
    quantityButton.setText(getString(R.string.ProductDetail_quantityButtonText, ToolsClass.getQuantityFromFloat(this, (float) quantity, packagingLabel),
        packagingLabel));
    // The department label is refreshed here as well, because the department dialog changes it
    // through this method.
    categoryButton.setText(ToolsClass.getDepartmentString(departmentId, this));
    if (product != null)
    {
      priceForQuantity.setText(ToolsClass.getPrice(getResources(), price));
      if (packaging == 1)
      {
        // The 10 g price times 100 is the kilogram price, for example 0.15 shown as 15 per
        // kilogram.
        pricePerUnit.setText(getString(R.string.ProductDetail_pricePerUnit,
            ToolsClass.getPrice(getResources(), product.getPropertyNotNull(ComparioProperties.OFFR_DAG_PRICE, Double.class) * 100), getString(R.string.KgKey)));
      }
      else
      {
        pricePerUnit.setText(getString(R.string.ProductDetail_pricePerUnit,
            ToolsClass.getPrice(getResources(), product.getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class)), getString(R.string.PcKey)));
      }
    }
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
    // The single menu entry shares the product by mail or SMS.
    commands.add(new StaticMenuCommand(R.string.menu_export, '1', 'e', R.drawable.ic_menu_export, new Commands.StaticExecutable()
    {

      public void run()
      {
        share();
      }

      @Override
      public boolean isEnabled()
      {
        // Only a product has a content to share
        return product != null;
      }
    }));
    return commands;
  }

  public void onClick(View view)
  {
    // Action 1 is the basket action and action 2 the list action of the title bar.
    if (view == getAggregate().getAttributes().action1)
    {
      // A basket line has no display name and no department, unlike a list line.
      final SrvLineItem basketLineItem = AddProductToPersonalListActivity.generateLineItem(product, null, note.getText().toString(), quantity, packaging,
          null);
      startActivity(new Intent(this, AddProductToBasketActivity.class).putExtra(AddProductToBasketActivity.LINE_ITEM, basketLineItem));
    }
    else if (view == getAggregate().getAttributes().action2)
    {
      if (lineItem != null)
      {
        // Editing an existing line saves it in place and closes the screen instead of opening the
        // list chooser.
        updateLineItem();
      }
      else
      {
        // The new line carries the product, or for a free text line no product and its typed name,
        // with the department as a string.
        startActivity(DraleraTitleBar.enrichIntent(this, new Intent(this, AddProductToPersonalListActivity.class)
            .putExtra(AddProductToPersonalListActivity.COMPARIO_PRODUCT, product)
            .putExtra(AddProductToPersonalListActivity.IS_ACTUAL_PRODUCT, product != null)
            .putExtra(AddProductToPersonalListActivity.LINE_ITEM_NAME,
                product != null ? product.getPropertyNotNull(ComparioProperties.PRODUCT_NAME) : lineItemName)
            .putExtra(AddProductToPersonalListActivity.LINE_ITEM_COMMENT, note.getText().toString())
            .putExtra(AddProductToPersonalListActivity.LINE_ITEM_QUANTITY, quantity)
            .putExtra(AddProductToPersonalListActivity.LINE_ITEM_PACKAGING, packaging)
            .putExtra(AddProductToPersonalListActivity.PRODUCT_DEPARTMENT_ID, String.valueOf(departmentId))));
      }
    }
    else if (view == quantityButton)
    {
      // The whole part feeds the picker's unit wheel, for example 1.25 gives 1 here and 25
      // hundredths below.
      final int unity = (int) quantity;
      // A free text line sends prices of 0, as it has no product to read them from.
      startActivityForResult(new Intent(this, ProductDetailQuantityChangeActivity.class)
          .putExtra(ProductDetailQuantityChangeActivity.UNIT_PRICE_U, product == null ? 0d : product.getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class).doubleValue())
          .putExtra(ProductDetailQuantityChangeActivity.UNIT_PRICE_DAG, product == null ? 0d : product.getPropertyNotNull(ComparioProperties.OFFR_DAG_PRICE, Double.class).doubleValue())
          .putExtra(ProductDetailQuantityChangeActivity.QUANTITY_VALUE, quantity)
          .putExtra(ProductDetailQuantityChangeActivity.PRICE_VALUE, price)
          .putExtra(ProductDetailQuantityChangeActivity.PACKAGING_VALUE, packaging)
          .putExtra(ProductDetailQuantityChangeActivity.PACKAGING_ABILITY, packagingAbility)
          .putExtra(ProductDetailQuantityChangeActivity.CURRENT_PACKAGING,
              ToolsClass.getStringFromContext(this, ToolsClass.getPackagingArray(0, false).get(packaging), unity))
          .putExtra(ProductDetailQuantityChangeActivity.CURRENT_UNITY, unity)
          // The picker's decimal part goes by hundredths
          .putExtra(ProductDetailQuantityChangeActivity.CURRENT_DECIMAL, (int) Math.round((quantity - unity) * 100))
          .putExtra(ProductDetailQuantityChangeActivity.IS_REAL_PRODUCT, product != null), ProductDetailActivity.QUANTITY_CHANGE_REQUEST_CODE);
    }
    else if (view == categoryButton)
    {
      // The current department is preselected, and the first entry when none matches, such as the
      // default of 0.
      final ProductDepartments[] departments = ProductDepartments.values();
      final String[] labels = new String[departments.length];
      int selected = 0;
      for (int index = 0; index < departments.length; index++)
      {
        labels[index] = ToolsClass.getDepartmentString(departments[index].getDepartmentId(), this);
        if (departments[index].getDepartmentId() == departmentId)
        {
          selected = index;
        }
      }
      new AlertDialog.Builder(this).setTitle(R.string.ProductDetail_categoryLabel).setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener()
      {

        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
          // The choice is kept before refreshing, so onSynchronizeDisplayObjects shows the new
          // department label.
          departmentId = departments[which].getDepartmentId();
          onSynchronizeDisplayObjects();
        }

      }).show();
    }
    else if (view == picture)
    {
      // The zoomed picture is the same picture asked at the larger zoomed size.
      final int width = getResources().getDimensionPixelSize(R.dimen.productZoomedPictureWidth);
      final int height = getResources().getDimensionPixelSize(R.dimen.productZoomedPictureHeight);
      BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_PRODUCT).get(zoomedPicture, product.getPropertyNotNull(ComparioProperties.PRODUCT_PICTURE),
          new DraleraApplication.ProductImageSpecs(R.drawable.bg_defaultproduct, width, height, DraleraApplication.ProductImageSpecs.ImageSize.Large),
          getHandler(), DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);
      zoomedPictureContainer.setVisibility(View.VISIBLE);
    }
    else if (view == zoomedPictureContainer)
    {
      zoomedPictureContainer.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == ProductDetailActivity.QUANTITY_CHANGE_REQUEST_CODE)
    {
      if (resultCode == RESULT_OK)
      {
        // Each returned value falls back to the current one when its extra is absent; a cancelled
        // picker leaves all of them as they are.
        quantity = data.getDoubleExtra(ProductDetailQuantityChangeActivity.QUANTITY_VALUE, quantity);
        price = data.getDoubleExtra(ProductDetailQuantityChangeActivity.PRICE_VALUE, price);
        packaging = data.getIntExtra(ProductDetailQuantityChangeActivity.PACKAGING_VALUE, packaging);
        onSynchronizeDisplayObjects();
      }
    }
    else
    {
      // Results of any other request go to the parent class.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * The price of the quantity: the kilogram packaging is priced from the 10 g price, any other from the unit price.
   */
  private double computePrice()
  {
    // A free text line has no price.
    if (product == null)
    {
      return 0;
    }
    if (packaging == 1)
    {
      // The 10 g price times 100 gives the kilogram price, for example 0.15 × 100 × 0.5 kg = 7.5.
      return product.getPropertyNotNull(ComparioProperties.OFFR_DAG_PRICE, Double.class) * 100 * quantity;
    }
    // For example a unit price of 2.5 for 3 pieces gives 7.5.
    return product.getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class) * quantity;
  }

  /**
   * Saves the quantity, the packaging, the note and the department into the line of the list, which pushes the list, then closes the
   * screen.
   */
  private void updateLineItem()
  {
    // The line keeps its display name and takes the current note, quantity, packaging and
    // department.
    final SrvLineItem item = AddProductToPersonalListActivity.generateLineItem(product, lineItem.getDisplayName(), note.getText().toString(), quantity,
        packaging, String.valueOf(departmentId));
    // The dialog, which cannot be cancelled, is shown before the command starts and handed to it,
    // together with the failure log message and toast.
    final ProgressDialog progressDialog = DraleraApplication.showProgressDialog(this);
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand<ProductDetailActivity>(this, "Could not update the line item with name '"
        + lineItem.getDisplayName() + "' of the personal list with name '" + personalList.getName() + "'", R.string.toast_actionFailure, progressDialog)
    {

      @Override
      protected void runGuardedDialog()
          throws Exception
      {
        // intValue drops any fraction of the generated line quantity before the line is set.
        lineItem.set(item.getQuantity().intValue(), item.getComment(), item.getLineItemPrice(), item.getListPrice(), item.getVariantID(),
            item.getDepartmentID());
        // The broadcast carries the list name, so receivers of "personaListItemChangedAction" know
        // which list changed.
        sendBroadcast(new Intent("personaListItemChangedAction").putExtra("businessObject", personalList.getName()));
        // The screen closes only after the line is set and the broadcast sent.
        finish();
      }
    });
  }

  private void share()
  {
    // Entry 0 of the share array is mail and any other entry is SMS.
    new AlertDialog.Builder(this).setTitle(R.string.dialog_titleShare).setItems(R.array.ProductDetail_share, new DialogInterface.OnClickListener()
    {

      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        if (which == 0)
        {
          // The "message/rfc822" type lets the chooser offer mail applications, with the product
          // name in the subject.
          final Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
          emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ProductDetail_emailSubject, product.getPropertyNotNull(ComparioProperties.PRODUCT_NAME)));
          emailIntent.putExtra(Intent.EXTRA_TEXT, ToolsClass.computeProductMailContent(ProductDetailActivity.this, product, note.getText().toString()));
          startActivity(Intent.createChooser(emailIntent, getString(R.string.dialog_titleShare_byMail)));
        }
        else
        {
          // The SMS body goes under the "sms_body" extra, which messaging applications read.
          final Intent smsIntent = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms");
          smsIntent.putExtra("sms_body", ToolsClass.computeProductSmsContent(ProductDetailActivity.this, product, note.getText().toString()));
          startActivity(Intent.createChooser(smsIntent, getString(R.string.dialog_titleShare_bySms)));
        }
      }

    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {

      public void onClick(DialogInterface dialog, int which)
      {
        // Cancel only closes the dialog, without sharing anything.
        dialog.cancel();
      }

    }).show();
  }

}
