/*
 * Lets the user change a product's quantity and packaging with a quantity picker, then returns the
 * new quantity, price and packaging code to the caller. onRetrieveDisplayObjects reads the
 * caller's extras, shows the starting title, fills and preselects the picker and installs a change
 * listener. That listener recomputes the price and keeps the quantity, price and packaging fields
 * current. The Set and Cancel buttons are wired in onFulfillDisplayObjects, and Set sends those
 * three fields back. Packaging is an integer code from 0 to 10 that maps to a unit label, and the
 * code converts it in both directions.
 */
package lu.dralera;

import android.view.View;
import android.widget.Button;

import com.talvovel.droid4me.app.SmartActivity;

import java.util.Collections;
import java.util.List;

public class ProductDetailQuantityChangeActivity
    extends SmartActivity<Void>
    implements TitleBar.TitleBarDiscarded
{

  private Button cancelButton, setButton;

  private QuantityPickerView pickerView;

  /**
   * Per-unit price, used for every packaging except kilograms.
   */
  private double unitPriceU;

  /**
   * Used only for the kilogram packaging, scaled by 100 per unit of quantity.
   */
  private double unitPriceDag;

  private double quantityValue;

  private double priceValue;

  /**
   * Packaging code from 0 to 10, matching the order of the switch and the if-chain below.
   */
  private int packagingValue;

  private int packagingAbility;

  private boolean isRealProduct;

  /**
   * Extra keys shared with the caller; the quantity, price and packaging keys also carry the
   * result back.
   */
  static public final String UNIT_PRICE_U = "unitPriceU";

  static public final String UNIT_PRICE_DAG = "unitPriceDag";

  static public final String QUANTITY_VALUE = "quantityValue";

  static public final String PRICE_VALUE = "priceValue";

  static public final String PACKAGING_VALUE = "packagingValue";

  static public final String PACKAGING_ABILITY = "packagingAbility";

  static public final String CURRENT_PACKAGING = "currentPackaging";

  static public final String CURRENT_UNITY = "currentUnity";

  static public final String CURRENT_DECIMAL = "currentDecimal";

  static public final String IS_REAL_PRODUCT = "isRealProduct";

  @SuppressWarnings("boxing")
  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.dialog_product_detail_set_quantity);

    setButton = (Button) findViewById(R.id.Product_Detail_Quantity_Set_Button);
    cancelButton = (Button) findViewById(R.id.Product_Detail_Quantity_Cancel_Button);
    pickerView = (QuantityPickerView) findViewById(R.id.dialog_product_quantity_picker);

    // Read the values passed by the caller
    unitPriceU = getIntent().getDoubleExtra(UNIT_PRICE_U, 0);
    unitPriceDag = getIntent().getDoubleExtra(UNIT_PRICE_DAG, 0);
    quantityValue = getIntent().getDoubleExtra(QUANTITY_VALUE, 0);
    priceValue = getIntent().getDoubleExtra(PRICE_VALUE, 0);
    packagingValue = getIntent().getIntExtra(PACKAGING_VALUE, 0);
    packagingAbility = getIntent().getIntExtra(PACKAGING_ABILITY, 0);
    // A missing flag counts as a real product, so the price is shown.
    isRealProduct = getIntent().getBooleanExtra(IS_REAL_PRODUCT, true);

    // Maps the packaging code to its label. Plural labels use the integer part of the quantity, so
    // 2.7 selects the form for 2. Codes outside 0 to 10 leave the title unset.
    switch (packagingValue)
    {
    case 0:
      UpdateText(priceValue, quantityValue, getString(R.string.PcKey));
      break;
    case 1:
      UpdateText(priceValue, quantityValue, getString(R.string.KgKey));
      break;
    case 2:
      UpdateText(priceValue, quantityValue, getResources().getQuantityString(R.plurals.boiteKey, ((Double) quantityValue).intValue()));
      break;
    case 3:
      UpdateText(priceValue, quantityValue, getResources().getQuantityString(R.plurals.bouteilleKey, ((Double) quantityValue).intValue()));
      break;
    case 4:
      UpdateText(priceValue, quantityValue, getResources().getQuantityString(R.plurals.paquetKey, ((Double) quantityValue).intValue()));
      break;
    case 5:
      UpdateText(priceValue, quantityValue, getResources().getQuantityString(R.plurals.potKey, ((Double) quantityValue).intValue()));
      break;
    case 6:
      UpdateText(priceValue, quantityValue, getResources().getQuantityString(R.plurals.sachetKey, ((Double) quantityValue).intValue()));
      break;
    case 7:
      UpdateText(priceValue, quantityValue, getString(R.string.gKey));
      break;
    case 8:
      UpdateText(priceValue, quantityValue, getString(R.string.mlKey));
      break;
    case 9:
      UpdateText(priceValue, quantityValue, getString(R.string.clKey));
      break;
    case 10:
      UpdateText(priceValue, quantityValue, getString(R.string.lKey));
      break;
    default:
    }

    int defaultPackagingPosition;

    // Get the packaging array automatically ordered
    final List<Integer> packageArray = ToolsClass.getPackagingArray(packagingAbility, isRealProduct);
    // Fill the decimal array automatically
    final List<Integer> decimalArray = ToolsClass.getDecimalArray();
    pickerView.setValues(packageArray, decimalArray);

    if (log.isInfoEnabled())
    {
      log.info("Current packaging: \"" + getIntent().getStringExtra(CURRENT_PACKAGING) + "\"");
      log.info("Current unity: \"" + getIntent().getIntExtra(CURRENT_UNITY, 0) + "\"");
      log.info("Current decimal: \"" + getIntent().getIntExtra(CURRENT_DECIMAL, 0) + "\"");
    }

    // Get the default position by exploring the
    // packaging array
    final String defaultPackaging = getIntent().getExtras().getString(CURRENT_PACKAGING);
    final int defaultUnity = getIntent().getIntExtra(CURRENT_UNITY, 0);
    // Walks the packaging list until a label built for the current unity equals the caller's
    // packaging text. With no match, the position ends equal to the list size.
    for (defaultPackagingPosition = 0; defaultPackagingPosition < packageArray.size(); defaultPackagingPosition++)
    {
      // Look within the texts
      // Make a string regarding unity
      final String text = ToolsClass.getStringFromContext(this, packageArray.get(defaultPackagingPosition), defaultUnity);
      // Stop on the matching position
      if (text.equals(defaultPackaging))
      {
        break;
      }
    }

    // Set the default values
    pickerView.setDefaultValues(defaultPackagingPosition, defaultUnity,
        Collections.binarySearch(decimalArray, getIntent().getIntExtra(CURRENT_DECIMAL, 0) * 10));

    // Set a listener
    pickerView.setOnValueChangedListener(new QuantityPickerView.ValueChangedListener() {

      @Override
      public void onValuesChanged(int packaging, int unity, int decimal)
      {

        double newPrice;

        // Kilograms are recognised by comparing the picker's label with the kg string. For
        // example, unitPriceDag 0.5 and quantity 1.5 give 0.5 * 100 * 1.5 = 75.
        if (pickerView.getPackagingValue().equals(getString(R.string.KgKey)))
        {
          newPrice = (unitPriceDag) * 100 * (pickerView.getQuantity());
        }
        else
        {
          newPrice = (unitPriceU) * (pickerView.getQuantity());
        }

        // Updated before the if-chain so that the plural labels are built for the new quantity.
        quantityValue = (pickerView.getQuantity());
        UpdateText(newPrice, pickerView.getQuantity(), pickerView.getPackagingValue());

        // Temp value, recomputed
        final String newPackaging = pickerView.getPackagingValue();

        priceValue = newPrice;

        // Set packagingValue
        if (newPackaging.equals(getString(R.string.PcKey)))
        {
          packagingValue = 0;
        }
        else if (newPackaging.equals(getString(R.string.KgKey)))
        {
          packagingValue = 1;
        }
        else if (newPackaging.equals(getResources().getQuantityString(R.plurals.boiteKey, ((Double) quantityValue).intValue())))
        {
          packagingValue = 2;
        }
        else if (newPackaging.equals(getResources().getQuantityString(R.plurals.bouteilleKey, ((Double) quantityValue).intValue())))
        {
          packagingValue = 3;
        }
        else if (newPackaging.equals(getResources().getQuantityString(R.plurals.paquetKey, ((Double) quantityValue).intValue())))
        {
          packagingValue = 4;
        }
        else if (newPackaging.equals(getResources().getQuantityString(R.plurals.potKey, ((Double) quantityValue).intValue())))
        {
          packagingValue = 5;
        }
        else if (newPackaging.equals(getResources().getQuantityString(R.plurals.sachetKey, ((Double) quantityValue).intValue())))
        {
          packagingValue = 6;
        }
        else if (newPackaging.equals(getString(R.string.gKey)))
        {
          packagingValue = 7;
        }
        else if (newPackaging.equals(getString(R.string.mlKey)))
        {
          packagingValue = 8;
        }
        else if (newPackaging.equals(getString(R.string.clKey)))
        {
          packagingValue = 9;
        }
        else if (newPackaging.equals(getString(R.string.lKey)))
        {
          packagingValue = 10;
        }

        // Set is disabled when the whole part is zero and the decimal part is either disabled or
        // zero, so a zero quantity cannot be confirmed. Integer.parseInt throws if a picker value
        // is not numeric.
        if ((Integer.parseInt(pickerView.getUnityValue()) == 0)
            && ((pickerView.textDecimal.isEnabled() == false) || ((pickerView.textDecimal.isEnabled() == true) && (Integer.parseInt(pickerView
                .getDecimalValue()) == 0))))
        {
          setButton.setEnabled(false);
        }
        else
        {
          setButton.setEnabled(true);
        }

      }
    });

  }

  @Override
  public void onRetrieveBusinessObjects()
  {
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Relies on the buttons having been found in onRetrieveDisplayObjects.
    setButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v)
      {
        finishActivity();
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v)
      {
        cancelActivity();
      }
    });
  }

  private void finishActivity()
  {
    // Writes into the intent that started this activity, so the caller gets its original extras
    // back together with the updated values.
    getIntent().putExtra(QUANTITY_VALUE, quantityValue);
    getIntent().putExtra(PRICE_VALUE, priceValue);
    getIntent().putExtra(PACKAGING_VALUE, packagingValue);
    setResult(RESULT_OK, getIntent());
    finish();
  }

  private void cancelActivity()
  {
    // The intent is returned unchanged, with only the cancel result code.
    setResult(RESULT_CANCELED, getIntent());
    finish();
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  /**
   * Updates the title with the quantity, the packaging and, for a real product, the price.
   */
  public void UpdateText(double price, double quantity, String packagingText)
  {
    // Virtual products use a title without the price.
    if (isRealProduct)
    {
      setTitle(getString(R.string.ProductDetailQuantityChange_realProductTitle,
          ToolsClass.getQuantityFromFloat(getApplicationContext(), (float) quantity, packagingText), packagingText,
          ToolsClass.getPrice(getResources(), price)));
    }
    else
    {
      setTitle(getString(R.string.ProductDetailQuantityChange_virtualProductTitle,
          ToolsClass.getQuantityFromFloat(getApplicationContext(), (float) quantity, packagingText), packagingText));
    }
  }

}
