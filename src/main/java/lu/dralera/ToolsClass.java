/*
 * Static helpers behind the product, basket and personal-list screens: they format prices,
 * quantities and dates, turn a line item's variant ID suffix into a packaging index or label, and
 * build SMS and email text for single products, line items and whole personal lists. The list
 * export methods fetch each non-virtual product from DraleraServices, render it through the
 * per-line-item builders and close with a signature or a separator. createPromotionFromProduct
 * derives promotions from product properties and stores them on each product, and isPromoProduct
 * reads them back later. Several methods depend on two shared conventions: quantities of
 * DAG_SUFFIX variants are scaled by quantityMultiplier, and the order of getPackagingArray matches
 * the indexes returned by getPackagingValue.
 */
package lu.dralera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.ws.WebServiceClient;

import dalvalix.dralera.mobile.service.contractv3.model.SrvFeatureGroup;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilter;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilterValue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.ComparioPromotion;
import lu.dralera.bo.FullComparioProductList;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.enums.ComparioProperties;
import lu.dralera.bo.enums.Countries;
import lu.dralera.bo.enums.ProductDepartments;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * Holds no instance state; the decimal and date formatters below are static and shared by every
 * caller, so changing their pattern or symbols changes all formatting in the class.
 */
public final class ToolsClass
{

  /**
   * Scale factor between stored and displayed values of variants whose ID ends with
   * LineItem.DAG_SUFFIX: prepareRealQuantity multiplies by it (1.5 becomes 150), getQuantity
   * divides by it (150 becomes 1.5), and getListPriceByPackaging and getPackagingForProduct scale
   * prices by it.
   */
  private static final double quantityMultiplier = 100;

  private static final Logger log = LoggerFactory.getInstance(ToolsClass.class);

  /**
   * Two-decimal price format; the static block gives it a comma separator, so 3.5 prints as 3,50.
   */
  private static final DecimalFormat priceFormat = new DecimalFormat("0.00");

  /**
   * Used by getQuantityFromFloat for metric units; it also gets a comma separator, so 1.5 prints
   * as 1,50.
   */
  private static final DecimalFormat quantityLongFormat = new DecimalFormat("0.00");

  /**
   * Whole-number format for countable packagings; it keeps the default symbols, so 3.0 prints as
   * 3.
   */
  private static final DecimalFormat quantityShortFormat = new DecimalFormat("0");

  public final static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yyyy");

  public final static SimpleDateFormat longDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

  /**
   * formatLongDateFromRaw parses raw timestamps with this pattern, which has a literal T between
   * date and time, and rewrites them with longDateFormat, which drops the seconds.
   */
  public final static SimpleDateFormat veryLongDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /**
   * Runs once when the class loads, before any formatting method can be called, and swaps the
   * decimal separator of the price and long quantity formats for a comma; getAnalyticsPrice turns
   * that comma back into a dot.
   */
  static
  {
    DecimalFormatSymbols decimalSymbol = new DecimalFormatSymbols();
    decimalSymbol.setDecimalSeparator(',');
    priceFormat.setDecimalFormatSymbols(decimalSymbol);

    DecimalFormatSymbols quantityDecimalSymbol = new DecimalFormatSymbols();
    quantityDecimalSymbol.setDecimalSeparator(',');
    quantityLongFormat.setDecimalFormatSymbols(quantityDecimalSymbol);
  }

  /**
   * Builds the packaging line of a product: the packaging text, or failing that the weight
   * estimation, then a separator and a price per unit. The unit price comes from
   * OFFR_PRICE_PER_UOM with its dots turned into commas, or otherwise from the DAG price scaled by
   * quantityMultiplier and labelled per kilogram.
   */
  public static String getPackagingForProduct(Resources resources, ComparioProduct product)
  {
    StringBuffer sb = new StringBuffer();
    String packaging = product.getProperty(ComparioProperties.PRODUCT_PACKAGING);

    // A zero-length packaging counts as missing, so the weight estimation is tried next; the
    // estimation is appended in Double's own text form, so 0.5 appears as 0.5 with a dot.
    if (packaging != null && packaging.length() >= 1)
    {
      sb.append(packaging);
    }
    else if (product.getProperty(ComparioProperties.PRODUCT_WEIGHT_ESTIMATION, Double.class) != null)
    {
      // When both properties are missing, nothing is written.
      sb.append(product.getProperty(ComparioProperties.PRODUCT_WEIGHT_ESTIMATION, Double.class));
    }

    String pricePerUnitM = product.getProperty(ComparioProperties.OFFR_PRICE_PER_UOM);
    // The per-UOM property is used as ready-made text, so only its decimal point changes: 2.35
    // shows as 2,35.
    if (pricePerUnitM != null && pricePerUnitM.length() >= 1)
    {
      sb.append(resources.getString(R.string.ProductList_packagingSeparator)).append(pricePerUnitM.replace('.', ','));
    }
    else
    {
      // Falls back to a per-kilogram price computed from the DAG price
      Double dagPrice = product.getProperty(ComparioProperties.OFFR_DAG_PRICE, Double.class);
      // A missing DAG price is shown as zero instead of being left out, so the fallback branch
      // always writes a price.
      if (dagPrice == null)
      {
        dagPrice = 0.0;
      }

      // Example: a DAG price of 0.0125 becomes 1.25 and is formatted as 1,25 inside the
      // ProductList_price template.
      String priceToDisplay = getPrice(resources, dagPrice * ToolsClass.quantityMultiplier);
      sb.append(resources.getString(R.string.ProductList_packagingSeparator)).append(
          resources.getString(R.string.ProductList_pricePerUnit, priceToDisplay, resources.getString(R.string.KgKey)));
    }

    return sb.toString();
  }

  /**
   * Gives the price per displayed unit: DAG variants are scaled up by quantityMultiplier (0.02
   * becomes 2.0) and every other variant keeps its price; variantId must not be null.
   */
  public static Double getListPriceByPackaging(double listPrice, String variantId)
  {
    return variantId.endsWith(LineItem.DAG_SUFFIX) ? listPrice * ToolsClass.quantityMultiplier : listPrice;
  }

  public static String getAnalyticsPrice(double price)
  {
    // Formats with two decimals, then puts back the dot that the static block replaced, so 3.5
    // yields 3.50.
    return priceFormat.format(price).replace(',', '.');

  }

  public static String getPrice(Resources resources, double price)
  {
    // Wraps the comma-formatted amount in the ProductList_price template.
    return resources.getString(R.string.ProductList_price, priceFormat.format(price));
  }

  public static String getDiscountAmount(Resources resources, double price)
  {
    // Same number formatting as getPrice, but inside the basket discount template.
    return resources.getString(R.string.Basket_discountAmount, priceFormat.format(price));
  }

  public static String getQuantityFromFloat(Context context, float quantity, String packaging)
  {
    // Chooses two decimals for litre, centilitre, millilitre, kilogram and gram by comparing
    // packaging with their localized labels, and a whole number for anything else. So 1.5 kg
    // prints 1,50, while 2 of a countable packaging prints 2. packaging must be non-null, and a
    // label that differs from the resource text in case or spacing takes the whole-number branch.
    if (packaging.equals(context.getString(R.string.lKey)) || packaging.equals(context.getString(R.string.clKey))
        || packaging.equals(context.getString(R.string.mlKey)) || packaging.equals(context.getString(R.string.KgKey))
        || packaging.equals(context.getString(R.string.gKey)))
    {
      return quantityLongFormat.format(quantity);
    }

    else
    {
      return quantityShortFormat.format(quantity);
    }
  }

  public static double getQuantity(double quantity, String variantId)
  {
    // Turns a stored quantity into the displayed one; for DAG variants it is the inverse of
    // prepareRealQuantity (250 becomes 2.5), and for all other variants it returns the value
    // unchanged.
    return variantId.endsWith(LineItem.DAG_SUFFIX) ? quantity / ToolsClass.quantityMultiplier : quantity;
  }

  public static int prepareRealQuantity(double quantity, String variantId)
  {
    // Turns a displayed quantity into the stored integer: DAG variants are multiplied by
    // quantityMultiplier and rounded, so 1.234 becomes 123, while other variants are truncated
    // toward zero, so 2.9 becomes 2.
    return variantId.endsWith(LineItem.DAG_SUFFIX) ? (int) Math.round(quantity * ToolsClass.quantityMultiplier) : (int) quantity;
  }

  /**
   * Returns the resource IDs of the packaging choices. For a real product, packagingAbility 0
   * allows pieces only, 1 allows kilograms only, and any other value allows both. A non-real
   * product gets all eleven choices in a fixed order whose positions match the indexes from
   * getPackagingValue, so reordering this list changes which label a line item shows.
   */
  public static List<Integer> getPackagingArray(int packagingAbility, boolean isRealProduct)
  {

    List<Integer> result = new ArrayList<Integer>();

    if (isRealProduct)
    {

      if (packagingAbility == 0)
      {
        result.add(R.string.PcKey);
      }
      else if (packagingAbility == 1)
      {
        result.add(R.string.KgKey);
      }
      else
      {
        result.add(R.string.PcKey);
        result.add(R.string.KgKey);
      }
    }
    else
    {
      // Index 0 is pieces and 1 is kilograms; 2 to 6 are the countable plurals for -BOX, -BOT,
      // -PAQ, -POT and -BAG; 7 to 10 are the metric units for -G, -ML, -CL and -L.
      result.add(R.string.PcKey);
      result.add(R.string.KgKey);
      result.add(R.plurals.boiteKey);
      result.add(R.plurals.bouteilleKey);
      result.add(R.plurals.paquetKey);
      result.add(R.plurals.potKey);
      result.add(R.plurals.sachetKey);
      result.add(R.string.gKey);
      result.add(R.string.mlKey);
      result.add(R.string.clKey);
      result.add(R.string.lKey);
    }

    return result;
  }

  public static String getStringFromContext(Context context, int idString, int qtt)
  {
    // The five countable packagings are plural resources and need getQuantityString, where qtt
    // picks the grammatical form; every other ID is read as a plain string.
    if (idString == R.plurals.boiteKey || idString == R.plurals.bouteilleKey || idString == R.plurals.paquetKey
        || idString == R.plurals.potKey || idString == R.plurals.sachetKey)
    {
      return context.getResources().getQuantityString(idString, qtt);
    }
    else
    {
      return context.getResources().getString(idString);
    }
  }

  public static List<Integer> getDecimalArray()
  {
    // Fills the list with the 100 values 0, 10, 20 and so on up to 990.
    List<Integer> result = new ArrayList<Integer>();

    for (int index = 0; index < 1000; index += 10)
    {
      result.add(index);
    }

    return result;
  }

  /**
   * Parses a day-first timestamp with seconds, using a new formatter on each call. Null input and
   * text that does not match the pattern both return null, so callers cannot tell the two cases
   * apart.
   */
  public static Date getDateFromString(String date)
  {
    Date parsedDate = null;
    if (date != null)
    {
      SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      try
      {
        parsedDate = formatter.parse(date);
      }
      catch (ParseException e)
      {

      }
    }

    return parsedDate;
  }

  /**
   * Same as getDateFromString, but the input must have a literal T between the date and the time.
   */
  public static Date getDateFromStringV3(String date)
  {
    Date parsedDate = null;
    if (date != null)
    {
      SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");
      try
      {
        parsedDate = formatter.parse(date);
      }
      catch (ParseException e)
      {

      }
    }

    return parsedDate;
  }

  /**
   * Only reads the promotion already stored on the product, for example by
   * updateFullComparioProductListWithPromotions; it does not evaluate the promotion properties
   * itself.
   */
  public static boolean isPromoProduct(ComparioProduct product)
  {
    if (product.getPromotion() != null)
    {
      return true;
    }

    return false;
  }

  /**
   * A line item counts as a promotion unless all five discount fields are empty, meaning null or
   * zero for the numbers and null or zero-length for the strings. A single non-empty field, such
   * as a discount amount of 0.5, is enough.
   */
  public static boolean isPromoProduct(LineItem lineItem)
  {
    boolean isPromo = true;

    if ((lineItem.getDiscountNbPoints() == null || lineItem.getDiscountNbPoints() == 0)
        && (lineItem.getDiscountPromoPoint() == null || lineItem.getDiscountPromoPoint().length() == 0)
        && (lineItem.getDiscountAmount() == null || lineItem.getDiscountAmount() == 0.0)
        && (lineItem.getDiscountPromo() == null || lineItem.getDiscountPromo().length() == 0)
        && (lineItem.getDiscountSpecialAction() == null || lineItem.getDiscountSpecialAction().length() == 0))
    {
      isPromo = false;
    }

    return isPromo;
  }

  /**
   * Maps the variant ID suffix to an index into getPackagingArray(0, false): UNITY_SUFFIX gives 0,
   * DAG_SUFFIX 1, then -BOX 2 through -L 10. An unknown suffix or a null line item gives 0, the
   * pieces entry. The line-item builders use the result as a list index, so any new suffix needs a
   * matching position in getPackagingArray.
   */
  public static Integer getPackagingValue(LineItem lineItem, Boolean isAnActualProduct)
  {
    if (lineItem != null)
    {
      if (lineItem.getVariantID().endsWith(LineItem.UNITY_SUFFIX))
      {
        return 0;
      }
      else if (lineItem.getVariantID().endsWith(LineItem.DAG_SUFFIX))
      {
        return 1;
      }
      else if (lineItem.getVariantID().endsWith("-BOX"))
      {
        return 2;
      }
      else if (lineItem.getVariantID().endsWith("-BOT"))
      {
        return 3;
      }
      else if (lineItem.getVariantID().endsWith("-PAQ"))
      {
        return 4;
      }
      else if (lineItem.getVariantID().endsWith("-POT"))
      {
        return 5;
      }
      else if (lineItem.getVariantID().endsWith("-BAG"))
      {
        return 6;
      }
      else if (lineItem.getVariantID().endsWith("-G"))
      {
        return 7;
      }
      else if (lineItem.getVariantID().endsWith("-ML"))
      {
        return 8;
      }
      else if (lineItem.getVariantID().endsWith("-CL"))
      {
        return 9;
      }
      else if (lineItem.getVariantID().endsWith("-L"))
      {
        return 10;
      }
      else
      {
        return 0;
      }
    }
    else if (isAnActualProduct)
    {
      return 0;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Builds the closing signature. The email variant is parsed as HTML and the SMS variant stays
   * plain text; both end with the application name, which carries a link built from the package
   * name. SMS callers later call toString, which drops the link span and keeps only the name.
   */
  private static SpannableStringBuilder computeExportSignature(Context context, boolean forEmail)
  {

    SpannableStringBuilder signature;

    if (forEmail)
    {
      signature =
          new SpannableStringBuilder(Html.fromHtml(context.getString(R.string.ProductDetail_email_signature)));
    }
    else
    {
      signature = new SpannableStringBuilder(context.getString(R.string.ProductDetail_sms_signature));
    }

    final String url = "http://market.android.com/details?id=" + context.getPackageName();
    final SpannableString string = new SpannableString(context.getString(R.string.applicationName));
    // SPAN_INCLUSIVE_EXCLUSIVE covers exactly the name, so text appended after it to the signature
    // does not extend the link.
    string.setSpan(new URLSpan(url), 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

    signature.append(string);

    return signature;
  }

  /**
   * Builds the SMS text for a whole list: header, list name, one block per line item, then the SMS
   * signature. Each non-virtual line item causes a product lookup for the store saved in
   * preferences, and the first failed lookup stops the whole export with
   * BusinessObjectUnavailableException. Virtual line items get an empty ComparioProduct, which
   * computeLineItemSmsContent does not read because it takes its virtual branch.
   */
  public static String computePersonalListSmsContent(Context context, PersonalList personalList)
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // The body template takes one argument, which is filled with an empty string here.
    final StringBuilder smsMessageBody = new StringBuilder(context.getString(R.string.PersonalList_smsBody, ""));
    smsMessageBody.append(context.getString(R.string.PersonalList_sms_listname, personalList.getName()));

    // Read once before the loop, so every lookup targets the same store.
    String storeUID =
        StoreChooserActivity.getStoreUID(PreferenceManager.getDefaultSharedPreferences(context));

    for (LineItem lineItem : personalList.getLineItems())
    {
      ComparioProduct product = new ComparioProduct();
      if (!lineItem.isVirtual)
      {
        try
        {
          // Any exception from the lookup, whatever its type, becomes a
          // BusinessObjectUnavailableException that names the product ID.
          product =
              DraleraServices.getInstance().getComparioProductById(true, storeUID, 0, 0, 2, lineItem.getProductID());

        }
        catch (Exception e)
        {
          throw new LifeCycle.BusinessObjectUnavailableException("Cannot find the product with id '"
              + lineItem.getProductID() + "'");
        }

      }

      smsMessageBody.append(computeLineItemSmsContent(context, product, lineItem, true));

    }

    // Appended last; only its text survives the final toString.
    SpannableStringBuilder signature = computeExportSignature(context, false);
    smsMessageBody.append(signature);

    return smsMessageBody.toString();
  }

  /**
   * Email counterpart of computePersonalListSmsContent, with the same store lookup and failure
   * rule. The pieces are HTML-parsed spans, the signature is the email variant, and import
   * instructions follow the signature.
   */
  public static SpannableStringBuilder computePersonalListMailContent(Context context, PersonalList personalList)
      throws LifeCycle.BusinessObjectUnavailableException
  {
    SpannableStringBuilder personalListEmail =
        new SpannableStringBuilder(Html.fromHtml(context.getString(R.string.PersonalList_emailBody)));

    personalListEmail.append(Html.fromHtml(context.getString(R.string.PersonalList_email_listname, personalList.getName())));

    String storeUID =
        StoreChooserActivity.getStoreUID(PreferenceManager.getDefaultSharedPreferences(context));

    for (LineItem lineItem : personalList.getLineItems())
    {
      ComparioProduct product = new ComparioProduct();
      if (!lineItem.isVirtual)
      {
        try
        {
          product =
              DraleraServices.getInstance().getComparioProductById(true, storeUID, 0, 0, 2, lineItem.getProductID());

        }
        catch (Exception e)
        {
          throw new LifeCycle.BusinessObjectUnavailableException("Cannot find the product with id '"
              + lineItem.getProductID() + "'");
        }

      }

      personalListEmail.append(computeLineItemMailContent(context, product, lineItem, true));

    }

    SpannableStringBuilder signature = computeExportSignature(context, true);
    personalListEmail.append(signature);

    personalListEmail.append(new SpannableStringBuilder(Html
        .fromHtml(context.getString(R.string.PersonalList_email_import))));

    return personalListEmail;
  }

  /**
   * Writes the list as JSON into a temporary .dlz file and attaches it to intent as EXTRA_STREAM
   * with a matching MIME type. Any failure is logged and reported in a toast posted to the UI
   * thread, so the method can be called off the main thread.
   */
  public static void attachPersonalList(final Activity activity, Intent intent, PersonalList personalList,
      String email)
  {
    try
    {
      // createTempFile picks a unique name in the default temporary directory, so repeated exports
      // do not overwrite each other.
      File personalListFile = File.createTempFile("personalList", ".dlz");

      FileWriter fileWriter = new FileWriter(personalListFile);
      BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
      // The envelope holds a zero error code, the given email as login, null ErrorMessage and
      // LightLists, and a Lists array with exactly one element, the serialized list.
      String formattedJSON =
          String.format(
              "{\"ErrorCode\":0,\"ErrorMessage\":null,\"strLogin\":\"%s\",\"LightLists\":null,\"Lists\":[%s]}",
              email, DraleraServices.serializeJson(personalList.getPersonalList()));
      bufferedWriter.write(formattedJSON);
      // The buffered writer is closed first, which flushes its content into the file before the
      // file writer closes and the URI is attached.
      bufferedWriter.close();
      fileWriter.close();

      intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(personalListFile));
      intent.setType("application/x-dlz");
    }
    catch (Exception exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Could not create the attached personal list file", exception);
      }

      // A toast must be shown on the main thread, hence runOnUiThread; activity is final so that
      // the anonymous Runnable can capture it.
      activity.runOnUiThread(new Runnable()
      {

        @Override
        public void run()
        {
          Toast.makeText(activity, R.string.PersonalList_toast_personalListExportFailure, Toast.LENGTH_LONG).show();
        }

      });
    }
  }

  /**
   * Returns the unit label of a line item from its variant suffix, checking suffixes in the same
   * order as getPackagingValue. Countable packagings choose their plural form from the integer
   * part of the quantity, so 2.7 boxes use the form for 2; an unknown suffix gives an empty
   * string.
   */
  public static String getUnity(LineItem lineItem, Resources resources)
  {
    String packageToShow;
    if (lineItem.getVariantID().endsWith(LineItem.UNITY_SUFFIX))
    {
      packageToShow = resources.getString(R.string.PcKey);
    }
    else if (lineItem.getVariantID().endsWith(LineItem.DAG_SUFFIX))
    {
      packageToShow = resources.getString(R.string.KgKey);
    }
    else if (lineItem.getVariantID().endsWith("-BOX"))
    {
      packageToShow = resources.getQuantityString(R.plurals.boiteKey, lineItem.getQuantity().intValue());
    }
    else if (lineItem.getVariantID().endsWith("-BOT"))
    {
      packageToShow = resources.getQuantityString(R.plurals.bouteilleKey, lineItem.getQuantity().intValue());
    }
    else if (lineItem.getVariantID().endsWith("-PAQ"))
    {
      packageToShow = resources.getQuantityString(R.plurals.paquetKey, lineItem.getQuantity().intValue());
    }
    else if (lineItem.getVariantID().endsWith("-POT"))
    {
      packageToShow = resources.getQuantityString(R.plurals.potKey, lineItem.getQuantity().intValue());
    }
    else if (lineItem.getVariantID().endsWith("-BAG"))
    {
      packageToShow = resources.getQuantityString(R.plurals.sachetKey, lineItem.getQuantity().intValue());
    }
    else if (lineItem.getVariantID().endsWith("-G"))
    {
      packageToShow = resources.getString(R.string.gKey);
    }
    else if (lineItem.getVariantID().endsWith("-ML"))
    {
      packageToShow = resources.getString(R.string.mlKey);
    }
    else if (lineItem.getVariantID().endsWith("-CL"))
    {
      packageToShow = resources.getString(R.string.clKey);
    }
    else if (lineItem.getVariantID().endsWith("-L"))
    {
      packageToShow = resources.getString(R.string.lKey);
    }
    else
    {
      packageToShow = "";
    }

    return packageToShow;
  }

  /**
   * Builds the SMS detail of one product: name and brand, with the sub-brand when present, then
   * the unit price per piece, the packaging line, an optional user note, the long description and
   * each feature. A feature is skipped when its key or value is empty, when the value is 0, or
   * when the value equals the long description ignoring case, so the description is not written
   * twice.
   */
  public static String computeProductSmsContent(Context context, ComparioProduct product, String userNote)
  {
    final String name = product.getProperty(ComparioProperties.PRODUCT_NAME);
    final String brand = product.getProperty(ComparioProperties.BRAND);
    final String subBrand = product.getProperty(ComparioProperties.PRODUCT_SUB_BRAND);

    final StringBuilder productDetail = new StringBuilder();

    // Only null counts as missing here, so an empty sub-brand still uses the with-sub-brand
    // template; computeProductMailContent also treats an empty one as missing.
    if (subBrand != null)
    {
      productDetail.append(context.getString(R.string.ProductDetail_sms_with_subBrand, name, brand, subBrand));
    }
    else
    {
      productDetail.append(context.getString(R.string.ProductDetail_sms_without_subBrand, name, brand));
    }
    // Here the template receives the Double itself, while the line-item builders pass its
    // floatValue.
    productDetail.append(context.getString(R.string.ProductDetail_sms_unitPrice,
        product.getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class), context.getString(R.string.PcKey)));
    productDetail.append(context.getString(R.string.ProductDetail_sms_packaging,
        getPackagingForProduct(context.getResources(), product)));
    if (userNote != null && userNote.length() > 0)
    {
      productDetail.append(context.getString(R.string.ProductDetail_sms_note, userNote));
    }

    final String longDescription = product.getProperty(ComparioProperties.PRODUCT_DESCRIPTION);
    if (longDescription != null && longDescription.length() >= 1)
    {
      productDetail.append(context.getString(R.string.ProductDetail_sms_longDescription, longDescription));
    }

    for (SrvFeatureGroup featureGroup : product.FeatureGroups)
    {
      for (String[] feature : featureGroup.Features)
      {
        // Each feature is read as an array whose first element is the key and second the value.
        final String keyString = feature[0];
        final String valueString = feature[1];

        if (keyString == null || keyString.length() == 0 || valueString == null || valueString.length() == 0 || valueString.equals("0") || (longDescription != null && longDescription.equalsIgnoreCase(valueString)))
        {
          continue;
        }

        productDetail.append(context.getString(R.string.ProductDetail_sms_property, keyString, valueString));
      }

    }

    return productDetail.toString();
  }

  /**
   * Builds the SMS block of one line item. With isFromPersonalList, the PersonalList resource set
   * is used, quantity, unit and line price are added, the long description and features are left
   * out, and the block ends with a line separator instead of the signature. Virtual line items are
   * described from their own display name, quantity and packaging, and real ones from product.
   * When product is null, a real item writes only its comment.
   */
  public static String computeLineItemSmsContent(Context context, ComparioProduct product, LineItem lineItem,
      boolean isFromPersonalList)
  {

    int resIdFalseProduct = R.string.ProductDetail_sms_falseproduct;
    int resIdNote = R.string.ProductDetail_sms_note;
    int resIdUnavailable = R.string.ProductDetail_sms_unaivalable;
    int resIdLongDescription = R.string.ProductDetail_sms_longDescription;
    int resIdProperty = R.string.ProductDetail_sms_property;

    // The five IDs are chosen once, so the rest of the method shares one code path for both
    // contexts.
    if (isFromPersonalList)
    {
      resIdFalseProduct = R.string.PersonalList_sms_falseproduct;
      resIdNote = R.string.PersonalList_sms_note;
      resIdUnavailable = R.string.PersonalList_sms_unaivalable;
      resIdLongDescription = R.string.PersonalList_sms_longDescription;
      resIdProperty = R.string.PersonalList_sms_property;

    }

    final StringBuilder lineItemDetail = new StringBuilder();

    if (lineItem.isVirtual)
    {

      // getPackagingValue gives an index into the full eleven-entry list, and the integer part of
      // the quantity picks the plural form; a -BOX item with quantity 3 resolves the boite plural
      // for 3.
      String packagingAbilityValue =
          ToolsClass.getStringFromContext(context, ToolsClass.getPackagingArray(0, false).get(
              ToolsClass.getPackagingValue(lineItem, false)), lineItem.getQuantity().intValue());

      // getQuantity turns a stored DAG quantity back into the displayed one before formatting, for
      // example 150 into 1.5.
      lineItemDetail.append(context.getString(resIdFalseProduct, lineItem.getDisplayName(), ToolsClass.getQuantity(
          lineItem.getQuantity(), lineItem.getVariantID()), packagingAbilityValue));

      if (lineItem != null && lineItem.getComment() != null && lineItem.getComment().length() >= 1)
      {
        lineItemDetail.append(context.getString(resIdNote, lineItem.getComment()));
      }
    }
    else
    {
      if (product != null)
      {

        final String name = product.getProperty(ComparioProperties.PRODUCT_NAME);
        final String brand = product.getProperty(ComparioProperties.BRAND);
        final String subBrand = product.getProperty(ComparioProperties.PRODUCT_SUB_BRAND);

        if (subBrand != null)
        {
          if (isFromPersonalList)
          {
            lineItemDetail
                .append(context.getString(R.string.PersonalList_sms_with_subBrand, name, brand, subBrand, ToolsClass
                    .getQuantity(lineItem.getQuantity(), lineItem.getVariantID()), getUnity(lineItem,
                    context.getResources())));
          }
          else
          {
            lineItemDetail.append(context.getString(R.string.ProductDetail_sms_with_subBrand, name, brand, subBrand));
          }

        }
        else
        {
          if (isFromPersonalList)
          {
            lineItemDetail
                .append(context.getString(R.string.PersonalList_sms_without_subBrand, name, brand, ToolsClass
                    .getQuantity(lineItem.getQuantity(), lineItem.getVariantID()), getUnity(lineItem,
                    context.getResources())));
          }
          else
          {
            lineItemDetail.append(context.getString(R.string.ProductDetail_sms_without_subBrand, name, brand));
          }
        }

        // Adds the unavailable notice when isAvailable(ComparioProduct) reports an inactive offer
        // or a stock of zero.
        if (!ToolsClass.isAvailable(product))
        {
          lineItemDetail.append(context.getString(resIdUnavailable));
        }

        if (isFromPersonalList)
        {
          // This template is parsed as HTML and appended as a Spanned; the final toString keeps
          // only its text.
          lineItemDetail.append(Html.fromHtml(context.getString(R.string.PersonalList_sms_unitPrice, product
              .getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class).floatValue(),
              context.getString(R.string.PcKey), lineItem.getLineItemPrice())));

        }
        else
        {
          lineItemDetail.append(context.getString(R.string.ProductDetail_sms_unitPrice, product
              .getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class).floatValue(),
              context.getString(R.string.PcKey)));
        }
      }

      // The comment is appended for real items even when product is null.
      if (lineItem != null && lineItem.getComment() != null && lineItem.getComment().length() >= 1)
      {
        lineItemDetail.append(context.getString(resIdNote, lineItem.getComment()));
      }

      // Description and features are written only for a single shared product, never inside a
      // personal list.
      if (product != null && !isFromPersonalList)
      {
        final String longDescription = product.getProperty(ComparioProperties.PRODUCT_DESCRIPTION);
        if (longDescription != null && longDescription.length() > 0)
        {
          lineItemDetail.append(context.getString(resIdLongDescription, longDescription));
        }

        for (SrvFeatureGroup featureGroup : product.FeatureGroups)
        {
          for (String[] feature : featureGroup.Features)
          {
            final String keyString = feature[0];
            final String valueString = feature[1];

            if (keyString == null || keyString.length() == 0 || valueString == null || valueString.length() == 0 || valueString.equals("0") || (longDescription != null && longDescription.equalsIgnoreCase(valueString)))
            {
              continue;
            }

            lineItemDetail.append(context.getString(resIdProperty, keyString, valueString));
          }

        }
      }
    }

    if (!isFromPersonalList)
    {
      SpannableStringBuilder signature = computeExportSignature(context, false);

      lineItemDetail.append(signature);
    }
    else
    {
      lineItemDetail.append(context.getString(R.string.PersonalList_sms_lineseparator));
    }

    return lineItemDetail.toString();
  }

  /**
   * Email counterpart of computeProductSmsContent that returns spans: each template is parsed with
   * Html.fromHtml before it is appended. Unlike the SMS version, it treats an empty sub-brand as
   * missing and passes the unit price as a float.
   */
  public static SpannableStringBuilder computeProductMailContent(Context context, ComparioProduct product,
      String userNote)
  {
    final String name = product.getProperty(ComparioProperties.PRODUCT_NAME);
    final String brand = product.getProperty(ComparioProperties.BRAND);
    final String subBrand = product.getProperty(ComparioProperties.PRODUCT_SUB_BRAND);

    final SpannableStringBuilder productDetail = new SpannableStringBuilder();

    if (subBrand != null && subBrand.length() > 0)
    {
      productDetail.append(Html.fromHtml(context.getString(R.string.ProductDetail_email_with_subBrand, name, brand,
          subBrand)));
    }
    else
    {
      productDetail.append(Html.fromHtml(context.getString(R.string.ProductDetail_email_without_subBrand, name, brand)));

    }

    productDetail.append(Html.fromHtml(context.getString(R.string.ProductDetail_email_unitPrice, product
        .getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class).floatValue(),
        context.getString(R.string.PcKey))));
    productDetail.append(Html.fromHtml(context.getString(R.string.ProductDetail_email_packaging,
        getPackagingForProduct(context.getResources(), product))));

    if (userNote != null && userNote.length() > 0)
    {
      productDetail.append(Html.fromHtml(context.getString(R.string.ProductDetail_email_note, userNote)));
    }

    final String longDescription = product.getProperty(ComparioProperties.PRODUCT_DESCRIPTION);
    if (longDescription != null && longDescription.length() > 0)
    {
      productDetail.append(Html.fromHtml(context.getString(R.string.ProductDetail_email_longDescription, longDescription)));
    }

    for (SrvFeatureGroup featureGroup : product.FeatureGroups)
    {
      for (String[] feature : featureGroup.Features)
      {
        final String keyString = feature[0];
        final String valueString = feature[1];

        if (keyString == null || keyString.length() == 0 || valueString == null || valueString.length() == 0 || valueString.equals("0") || (longDescription != null && longDescription.equalsIgnoreCase(valueString)))
        {
          continue;
        }

        productDetail.append(Html.fromHtml(context.getString(R.string.ProductDetail_email_property, keyString, valueString)));
      }

    }

    return productDetail;
  }

  /**
   * Email counterpart of computeLineItemSmsContent, with the same branches and resource swap,
   * returning HTML-parsed spans. One difference: real products also get the packaging line, both
   * for a shared product and inside a personal list.
   */
  public static SpannableStringBuilder computeLineItemMailContent(Context context, ComparioProduct product,
      LineItem lineItem, boolean isFromPersonalList)
  {

    int resIdFalseProduct = R.string.ProductDetail_email_falseproduct;
    int resIdNote = R.string.ProductDetail_email_note;
    int resIdUnavailable = R.string.ProductDetail_email_unaivalable;
    int resIdLongDescription = R.string.ProductDetail_email_longDescription;
    int resIdProperty = R.string.ProductDetail_email_property;

    if (isFromPersonalList)
    {
      resIdFalseProduct = R.string.PersonalList_email_falseproduct;
      resIdNote = R.string.PersonalList_email_note;
      resIdUnavailable = R.string.PersonalList_email_unaivalable;
      resIdLongDescription = R.string.PersonalList_email_longDescription;
      resIdProperty = R.string.PersonalList_email_property;
    }

    final SpannableStringBuilder productDetail = new SpannableStringBuilder();

    if (lineItem.isVirtual)
    {
      String packagingAbilityValue =
          ToolsClass.getStringFromContext(context, ToolsClass.getPackagingArray(0, false).get(
              ToolsClass.getPackagingValue(lineItem, false)), lineItem.getQuantity().intValue());

      productDetail.append(Html.fromHtml(context.getString(resIdFalseProduct, lineItem.getDisplayName(), ToolsClass
          .getQuantity(lineItem.getQuantity(), lineItem.getVariantID()), packagingAbilityValue)));

      if (lineItem != null && lineItem.getComment() != null && lineItem.getComment().length() >= 1)
      {
        productDetail.append(Html.fromHtml(context.getString(resIdNote, lineItem.getComment())));
      }
    }
    else
    {
      if (product != null)
      {

        final String name = product.getProperty(ComparioProperties.PRODUCT_NAME);
        final String brand = product.getProperty(ComparioProperties.BRAND);
        final String subBrand = product.getProperty(ComparioProperties.PRODUCT_SUB_BRAND);

        if (subBrand != null)
        {
          if (!isFromPersonalList)
          {
            productDetail.append(Html.fromHtml(context
                .getString(R.string.ProductDetail_email_with_subBrand, name, brand, subBrand)));
          }
          else
          {
            productDetail.append(Html.fromHtml(context
                .getString(R.string.PersonalList_email_with_subBrand, name, brand, subBrand, ToolsClass.getQuantity(
                    lineItem.getQuantity(), lineItem.getVariantID()), getUnity(lineItem, context.getResources()))));
          }

        }
        else
        {
          if (!isFromPersonalList)
          {
            productDetail.append(Html.fromHtml(context.getString(R.string.ProductDetail_email_without_subBrand, name,
                brand)));
          }
          else
          {
            productDetail.append(Html.fromHtml(context
                .getString(R.string.PersonalList_email_without_subBrand, name, brand, ToolsClass.getQuantity(
                    lineItem.getQuantity(), lineItem.getVariantID()), getUnity(lineItem, context.getResources()))));
          }

        }

        if (!ToolsClass.isAvailable(product))
        {
          productDetail.append(Html.fromHtml(context.getString(resIdUnavailable)));
        }

        if (isFromPersonalList)
        {
          productDetail.append(Html.fromHtml(context.getString(R.string.PersonalList_email_unitPrice, product
              .getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class).floatValue(),
              context.getString(R.string.PcKey), lineItem.getLineItemPrice())));
        }
        else
        {
          productDetail.append(Html.fromHtml(context.getString(R.string.ProductDetail_email_unitPrice, product
              .getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class).floatValue(),
              context.getString(R.string.PcKey))));
        }
        // The packaging text is parsed on its own and then passed as a template argument, where
        // string formatting uses its plain text before the whole template is parsed again.
        productDetail.append(Html.fromHtml(context.getString(R.string.ProductDetail_email_packaging, Html
            .fromHtml(getPackagingForProduct(context.getResources(), product)))));

      }

      if (lineItem != null && lineItem.getComment() != null && lineItem.getComment().length() >= 1)
      {
        productDetail.append(Html.fromHtml(context.getString(resIdNote, lineItem.getComment())));
      }

      if (product != null && !isFromPersonalList)
      {
        final String longDescription = product.getProperty(ComparioProperties.PRODUCT_DESCRIPTION);
        if (longDescription != null && longDescription.length() > 0)
        {
          productDetail.append(Html.fromHtml(context.getString(resIdLongDescription, longDescription)));
        }

        for (SrvFeatureGroup featureGroup : product.FeatureGroups)
        {

          // and for every property
          for (String[] feature : featureGroup.Features)
          {

            final String keyString = feature[0];
            final String valueString = feature[1];

            if (keyString == null || keyString.length() == 0 || valueString == null || valueString.length() == 0 || valueString.equals("0") || (longDescription != null && longDescription.equalsIgnoreCase(valueString)))
            {
              continue;
            }

            productDetail.append(Html.fromHtml(context.getString(resIdProperty, keyString, valueString)));
          }

        }
      }
    }

    if (!isFromPersonalList)
    {
      SpannableStringBuilder signature = computeExportSignature(context, true);

      productDetail.append(signature);
    }
    else
    {
      productDetail.append(Html.fromHtml(context.getString(R.string.PersonalList_email_lineseparator)));
    }

    return productDetail;
  }

  /**
   * Format a date as a string using {@link #longDateFormat}.
   * 
   * @param rawDate
   *          The raw date to format.
   * @return The formatted date.
   */

  public static String formatLongDateFromRaw(String rawDate)
  {
    try
    {
      // Text that does not match veryLongDateFormat is returned unchanged, so callers always get
      // something to display; matching text loses its seconds when rewritten with longDateFormat.
      Date date = veryLongDateFormat.parse(rawDate);

      // Long format
      rawDate = longDateFormat.format(date);

    }
    catch (ParseException e)
    {
      return rawDate;
    }
    return rawDate;
  }

  /**
   * Format a date as a string using {@link #longDateFormat}.
   * 
   * @param date
   *          The date to format.
   * @return The formatted date.
   */
  public static String formatLongDate(Date date)
  {

    return longDateFormat.format(date);
  }

  /**
   * Format a date as a string using {@link #veryLongDateFormat}.
   * 
   * @param date
   *          The date to format.
   * @return The formatted date.
   */
  public static String formatVeryLongDate(Date date)
  {
    return veryLongDateFormat.format(date);
  }

  public static boolean isAvailable(LineItem businessObject)
  {
    // Both the availability flag and the active flag of the line item must be true.
    return businessObject.getIsAvailable() && businessObject.getIsActive();
  }

  public static boolean isAvailable(ComparioProduct businessObject)
  {
    // The offer counts as active when IS_OFFER_ACTIVE is absent or reads "true". A missing stock
    // quantity counts as available, and only an explicit 0 means out of stock.
    boolean isActive = businessObject.getProperty(ComparioProperties.IS_OFFER_ACTIVE) == null ? true
        : Boolean.parseBoolean(businessObject.getProperty(ComparioProperties.IS_OFFER_ACTIVE));
    boolean isAvailable =
        businessObject.getProperty(ComparioProperties.OFFR_IN_STOCK_QUANTITY, Integer.class) == null ? true : businessObject
            .getProperty(ComparioProperties.OFFR_IN_STOCK_QUANTITY, Integer.class) != 0;

    // Boolean.parseBoolean accepts only the word true, ignoring case, so any other present value,
    // such as 1 or yes, makes the offer inactive; a negative stock quantity still counts as
    // available, because only zero fails the test.
    return isAvailable && isActive;
  }

  public static String cleanPhoneNumber(String phoneNb)
  {
    // Removes dots, dashes, spaces and slashes, so 12.34-56 78 becomes 12345678; other characters,
    // such as a plus sign or parentheses, are kept. phoneNb must not be null.
    return phoneNb.replace(".", "").replace("-", "").replace(" ", "").replace("/", "");
  }

  /**
   * Calculates the number of products in the filter list
   * 
   * @param filterList
   *          - the list to be calculated
   * @return Total number of products from the list.
   */
  public static int calculateTotalProductsFromFilters(List<SrvFilter> filterList)
  {

    // A category with applied filters gives the count directly;
    // otherwise the largest raw count over all categories is kept

    int nbProductWinner = 0;

    // A null or empty list yields 0.
    if (filterList == null || filterList.size() == 0)
      return nbProductWinner;

    // Example: two categories with raw totals 30 and 50 and nothing applied give 50; if the first
    // category had 12 products in applied values, 12 would be returned at once and the second
    // category would not be read.
    for (SrvFilter filterCategory : filterList)
    {
      int nbProductsRaw = 0;
      int nbProductsApplied = 0;
      // Each value's ProductCount is added to the raw total, and also to the applied total when
      // that value is applied.
      for (SrvFilterValue filter : filterCategory.FilterValues)
      {
        nbProductsRaw += filter.ProductCount;
        if (filter.IsApplied)
          nbProductsApplied += filter.ProductCount;

      }

      // Because of the break, only the first category with a positive applied total counts, and it
      // wins over any raw total seen before it.
      if (nbProductsApplied > 0)
      {
        nbProductWinner = nbProductsApplied;
        break;
      }
      else if (nbProductWinner == 0 || nbProductsRaw > nbProductWinner)
      {
        nbProductWinner = nbProductsRaw;
      }
    }

    return nbProductWinner;

  }

  /**
   * Derives the promotion currently running for a product from its offer properties, or null when
   * none applies. The special action is tried first when the discount start is missing or a
   * special action start is present. If its fields are incomplete or its dates unparsable, the
   * method returns null without trying the discount. A valid special action that has not started
   * or has already ended falls through to the discount check.
   */
  public static ComparioPromotion createPromotionFromProduct(ComparioProduct product, Context context)
  {

    // Format of the promotion dates in the product properties.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    // Taken once, so the special action and discount checks compare against the same instant.
    Date currentDate = new Date();
    ComparioPromotion promotion = new ComparioPromotion();
    // The special action is checked first, then the discount.

    String discountStartDateStr = product.getProperty(ComparioProperties.OFFR_DISCOUNT_START_DATE);
    String specialActionStartDateStr = product.getProperty(ComparioProperties.OFFR_SPECIAL_ACTION_START_DATE);

    // Entered when there is no discount start, and also when a special action start exists
    // alongside a discount start.
    if (discountStartDateStr == null || discountStartDateStr.length() == 0
        || (specialActionStartDateStr != null && specialActionStartDateStr.length() > 0))
    {

      specialActionStartDateStr = product.getProperty(ComparioProperties.OFFR_SPECIAL_ACTION_START_DATE);
      String specialActionEndDateStr = product.getProperty(ComparioProperties.OFFR_SPECIAL_ACTION_END_DATE);
      Double specialActionReward = product.getProperty(ComparioProperties.OFFR_SPECIAL_ACTION_AWARD, Double.class);
      String specialActionCustomDisplay =
          product.getProperty(ComparioProperties.OFFR_SPECIAL_ACTION_CUSTOM_DISPLAY);

      // We first check if the promotion is eminent or not in order to display it.
      if (specialActionStartDateStr == null || specialActionStartDateStr.length() == 0
          || specialActionEndDateStr == null || specialActionEndDateStr.length() == 0
          || specialActionCustomDisplay == null || specialActionCustomDisplay.length() == 0
          || specialActionReward == null || specialActionReward == 0)
        return null;

      // Reaching this point means the start, end and custom display are all present and the reward
      // is non-zero; if any was missing the method has already returned null and skipped the
      // discount too.
      Date specialActionStartDate;
      Date specialActionEndDate;
      try
      {
        specialActionStartDate = dateFormat.parse(specialActionStartDateStr);
        specialActionEndDate = dateFormat.parse(specialActionEndDateStr);

      }
      catch (ParseException e)
      {
        // An unparsable special action date ends the method with null; the discount is not tried.
        return null;
      }

      // We check the promotion. We check if the current date is after the startDate and before the endDate.

      if (specialActionStartDate.before(currentDate) && specialActionEndDate.after(currentDate))
      {
        // Both bounds are strict here, so a special action that starts exactly now is not active
        // yet; the discount branch below uses inclusive bounds.
        promotion.setPromotionType(ComparioPromotion.PROMOTION_TYPES.SPECIAL_ACTION);
        promotion.setRewardQuantity(specialActionReward);
        promotion.setStartDate(specialActionStartDate);
        promotion.setEndDate(specialActionEndDate);

        Integer specialActionThreshold =
            product.getProperty(ComparioProperties.OFFR_SPECIAL_ACTION_THRESHOLD, Integer.class);
        // Example: a reward of 2.0 with custom display points gives 2 points, and a threshold of 3
        // then adds the plural article text for 3; a null or zero threshold adds nothing.
        String rewardString = String.valueOf(specialActionReward.intValue()) + " " + specialActionCustomDisplay;

        if (specialActionThreshold != null && specialActionThreshold != 0)
          rewardString =
              rewardString
                  + " "
                  + context.getResources().getQuantityString(
                      R.plurals.Promotion_Special_Action_Threshold_Article, specialActionThreshold, specialActionThreshold);

        promotion.setRewardString(rewardString);
        return promotion;
      }
    }

    // Discount branch, reached when the special action was skipped or is not current. It needs a
    // start, an end and a type. A reward is required except for types that are exactly P6 or P7;
    // that test is case-sensitive, while the type checks below ignore case.
    String discountEndDateStr = product.getProperty(ComparioProperties.OFFR_DISCOUNT_END_DATE);
    Double discountReward = product.getProperty(ComparioProperties.OFFR_DISCOUNT_AWARD, Double.class);
    Integer discountThreshold = product.getProperty(ComparioProperties.OFFR_DISCOUNT_THRESHOLD, Integer.class);
    String discountType = product.getProperty(ComparioProperties.OFFR_DISCOUNT_TYPE);
    String discountCustomDisplay = product.getProperty(ComparioProperties.OFFR_DISCOUNT_CUSTOM_DISPLAY);

    // 1. We check if discountDates and type are filled
    if (discountStartDateStr == null || discountStartDateStr.length() == 0 || discountEndDateStr == null
        || discountEndDateStr.length() == 0
        || (discountType == null || discountType.length() == 0))
      return null;

    // We make sure there is a reward, unless the type is P6 or P7
    if (((discountReward == null || discountReward == 0.0) && (!discountType.equals("P7") && !discountType.equals("P6"))))
      return null;

    // We recuperate the dates
    Date discountStartDate;
    Date discountEndDate;
    try
    {
      discountStartDate = dateFormat.parse(discountStartDateStr);
      discountEndDate = dateFormat.parse(discountEndDateStr);

    }
    catch (ParseException e)
    {
      // Unparsable discount dates also yield null.
      return null;
    }

    // We check if the promotion is eminent or not
    if (!(discountStartDate.after(currentDate)) && !(discountEndDate.before(currentDate)))
    {
      // We load the promotion.
      promotion.setRewardQuantity(discountReward);
      // The bounds are inclusive, so a discount counts as current from its start instant through
      // its end instant. DISCOUNT is the default type, and only P1 replaces it, with POINTS.
      promotion.setPromotionType(ComparioPromotion.PROMOTION_TYPES.DISCOUNT);
      promotion.setStartDate(discountStartDate);
      promotion.setEndDate(discountEndDate);
      // We must recuperate a Promotion and find out its promotion type.
      if (discountType.equalsIgnoreCase("P1"))
      {
        // P1 shows the integer part of the reward, so 2.9 displays as 2, and adds the threshold
        // article for any threshold of 0 or more.
        promotion.setPromotionType(ComparioPromotion.PROMOTION_TYPES.POINTS);
        String rewardString =
            context.getResources().getString(R.string.Promotion_P1, discountReward.intValue());

        if (discountThreshold != null && discountThreshold >= 0)
        {
          rewardString =
              rewardString
                  + " "
                  + context.getResources().getQuantityString(R.plurals.Promotion_Discount_Threshold_Article,
                      discountThreshold, discountThreshold);
        }
        promotion.setRewardString(rewardString);
      }
      else if (discountType.equalsIgnoreCase("P2"))
      {
        // case of promotion 2.
        if (discountThreshold == null || discountThreshold < 0)
          return null;

        // P2 needs a threshold of 0 or more and formats both that threshold and the reward;
        // without it the method returns null.
        promotion.setRewardString(context.getResources().getString(R.string.Promotion_P2, discountThreshold,
            discountReward));
      }
      else if (discountType.equalsIgnoreCase("P3"))
      {

        // P3 passes the reward as a Double, while P1 and P4 pass only its integer part.
        String rewardString = context.getResources().getString(R.string.Promotion_P3, discountReward);
        if (discountThreshold != null && discountThreshold >= 0)
        {
          rewardString =
              rewardString
                  + " "
                  + context.getResources().getQuantityString(R.plurals.Promotion_Discount_Threshold_Article,
                      discountThreshold, discountThreshold);
        }
        promotion.setRewardString(rewardString);
      }
      else if (discountType.equalsIgnoreCase("P4"))
      {
        // P4 formats the integer part of the reward, followed by the threshold article when a
        // threshold of 0 or more is present.
        String rewardString =
            context.getResources().getString(R.string.Promotion_P4, discountReward.intValue());
        if (discountThreshold != null && discountThreshold >= 0)
        {
          rewardString =
              rewardString
                  + " "
                  + context.getResources().getQuantityString(R.plurals.Promotion_Discount_Threshold_Article,
                      discountThreshold, discountThreshold);
        }
        promotion.setRewardString(rewardString);
      }
      else if (discountType.equalsIgnoreCase("P5"))
      {
        // P5 shows the custom text as given and returns null without it.
        if (discountCustomDisplay != null && discountCustomDisplay.length() > 0)
        {
          promotion.setRewardString(discountCustomDisplay);
        }
        else
        {
          return null;
        }
      }
      else if (discountType.equalsIgnoreCase("P6"))
      {
        if (discountThreshold != null && discountThreshold >= 0)
        {
          // P6 needs only a threshold; its reward may be missing, as the exemption above allows.
          promotion.setRewardString(context.getResources().getString(R.string.Promotion_P6, discountThreshold));
        }
        else
        {
          return null;
        }
      }
      else if (discountType.equalsIgnoreCase("P7"))
      {
        // P7 needs both the custom text and a threshold of 0 or more.
        if (discountCustomDisplay != null && discountCustomDisplay.length() > 0 && discountThreshold != null
            && discountThreshold >= 0)
        {
          promotion.setRewardString(context.getResources().getString(R.string.Promotion_P7, discountThreshold,
              discountCustomDisplay));
        }
        else
        {
          return null;
        }
      }
      else if (discountType.equalsIgnoreCase("P8"))
      {
        // P8 and P9 never produce a promotion, even when the current time falls inside their
        // dates.
        promotion = null;
      }

      else if (discountType.equalsIgnoreCase("P9"))
      {
        promotion = null;
      }
    }
    else
    {
      // The dates are not correct, probably the promotion is not eminent anymore
      promotion = null;
    }

    // A type other than P1 to P9 keeps the DISCOUNT promotion with its dates and reward but with
    // no reward string.
    return promotion;
  }

  /**
   * Recomputes the promotion of every product in place and returns the same list instance. A null
   * list, or one whose product collection is null, is returned untouched.
   */
  public static FullComparioProductList updateFullComparioProductListWithPromotions(
      FullComparioProductList fullProdList, Context context)
  {

    if (fullProdList == null || fullProdList.getComparioProducts() == null)
      return fullProdList;

    // We pick each product and we create and update a promotion.
    for (ComparioProduct product : fullProdList.getComparioProducts())
    {
      // Overwrites any earlier promotion, and sets it to null when no promotion is current.
      product.setPromotion(createPromotionFromProduct(product, context));
    }

    return fullProdList;
  }

  /**
   * Returns the label of the department with the given id.
   * 
   * @param idDepartment
   * @param context
   * @return The department label.
   */

  public static String getDepartmentString(Integer idDepartment, Context context)
  {
    // Looks up the department constant by id and reads its label resource.
    return context.getResources().getString(ProductDepartments.getDepartmentById(idDepartment).getResourceId());
  }

  /**
   * Returns the labels of all departments, keyed by department id.
   * 
   * @param context
   * @return A map from department id to department label.
   */

  public static Map<Integer, String> getDepartmentsMap(Context context)
  {

    // One entry per ProductDepartments constant, with each label resolved in the context's current
    // locale.
    Map<Integer, String> departmentsMap = new HashMap<Integer, String>();

    for (ProductDepartments department : ProductDepartments.values())
    {

      departmentsMap.put(department.getDepartmentId(), context.getResources().getString(department.getResourceId()));
    }

    return departmentsMap;
  }

  /**
   * generateStoreId: Generates the store ID from a store UID. A UID such as 'store126' gives '240' followed by the
   * store number ('240126'); other UIDs are returned unchanged.
   * 
   * @param storeUID
   * @param countrySuffix
   * @return The store ID, or null if storeUID is null.
   */
  public static String generateStoreId(String storeUID, String countrySuffix)
  {
    if (storeUID == null)
    {
      return null;
    }

    if (!storeUID.contains("store"))
    {
      return storeUID;
    }

    // Takes everything after the first occurrence of store and parses it as an integer, which
    // drops leading zeros, so store007 gives 2407. A non-numeric remainder, such as store12a,
    // throws NumberFormatException.
    String storeIdString = storeUID.substring(storeUID.indexOf("store") + "store".length());

    return "240" + Integer.toString(Integer.parseInt(storeIdString));
  }

  /**
   * Returns the country whose label matches the given one.
   * 
   * @param countryLabel
   * @param context
   * @return The matching country, or null if none matches.
   */
  public static Countries getCountryByLabel(String countryLabel, Context context)
  {
    // Compares the label of each country in the current locale using exact, case-sensitive
    // equality and returns the first match in enum order.
    Countries[] countries = Countries.values();
    for (Countries country : countries)
    {
      String currentCountryLabel = context.getString(country.getIdResLabel());

      if (currentCountryLabel.equals(countryLabel))
      {
        return country;

      }
    }
    return null;

  }

  /**
   * Opens a fresh session when DraleraServices reports that one is needed, and otherwise does
   * nothing. The new anonymous session replaces the stored one; if an email is saved, the user is
   * authenticated again and the returned session ID replaces it in preferences. A failed call
   * propagates as CallException, possibly after the stored session has already been replaced.
   */
  public static void renewSessionId() throws WebServiceClient.CallException
  {
    if (DraleraServices.getNeedRenewingSession())
    {
      SharedPreferences preferences = DraleraApplication.getDraleraApplicationPreferences();
      String deviceId = "deviceID";
      String appVersion = "1,0";
      String userLocale = "fr";
      String appId = "BE";

      // A saved locale replaces the default fr, and it is joined with the fixed app ID, so the
      // default tag is fr-BE.
      if (DraleraApplication.getLocale(preferences) != null)
      {
        userLocale = DraleraApplication.getLocale(preferences);
      }

      String newSessionId =
          DraleraServices.getInstance().openSession(deviceId, appVersion, userLocale + "-" + appId, true)
              .getSession();

      // The old session is discarded before the new one is remembered, so the new anonymous
      // session is what is stored even when no user is signed in.
      DraleraSplashScreenActivity.discardSession(preferences);
      DraleraSplashScreenActivity.rememberSession(preferences, newSessionId);
      // The service email is cleared first, so without a saved email the service keeps no earlier
      // user; with one, the email is set again before authenticating.
      DraleraServices.getInstance().setEmail(null);
      String email = SigninActivity.getEmail(preferences);

      if (email != null)
      {
        DraleraServices.getInstance().setEmail(email);
        newSessionId =
            DraleraServices.getInstance().authenticate(email, SigninActivity.getPassword(preferences));
        DraleraSplashScreenActivity.rememberSession(preferences, newSessionId);
      }
    }
  }

  public static String emptyIfNull(String toConvert)
  {
    // Treats both null and the literal text null as missing and returns an empty string; any other
    // value, whitespace included, is returned as is.
    return (toConvert == null || toConvert.equals("null")) ? "" : toConvert;
  }

  /**
   * Keeps a prefix of the code and fills the rest with zeros up to 13 characters: codes starting
   * with 05 or 20 keep 6 characters, 22 or 296 keep 7, and 295, 297 or 298 keep 8. Example:
   * 2012345678901 becomes 2012340000000. Other prefixes are returned unchanged, and a matching
   * code shorter than its kept length throws StringIndexOutOfBoundsException.
   */
  public static String stripEan(String ean)
  {
    if (ean.startsWith("05") || ean.startsWith("20"))
    {
      ean = ean.substring(0, 6) + "0000000";
    }
    else if (ean.startsWith("22") || ean.startsWith("296"))
    {
      ean = ean.substring(0, 7) + "000000";
    }
    else if (ean.startsWith("295") || ean.startsWith("297") || ean.startsWith("298"))
    {
      ean = ean.substring(0, 8) + "00000";
    }
    return ean;
  }
}
