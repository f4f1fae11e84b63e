/*
 * Robolectric tests of the product detail screen in four forms: a full product, a line of a
 * personal list, a free-text line and a read-only product. They also test the quantity picker,
 * which is started from the detail screen or on its own. Through ShopSession, each test runs
 * signed in, with the service stopped afterwards. A test opens the screen with extras that pick
 * its form and clicks its views. It feeds results of started screens back by hand, then checks the
 * basket or a list through DraleraServices, or the intents the screen starts.
 */
package lu.dralera;

import static lu.dralera.ShopSession.dialog;
import static lu.dralera.ShopSession.next;
import static lu.dralera.ShopSession.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.enums.ComparioProperties;
import lu.dralera.ws.DraleraServices;

/**
 * The product detail in its four forms, with the quantity picker and the way to the basket and to a list.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest
    extends ShopSession
{

  /**
   * Carries no extras; each test adds the ones that choose the screen's form.
   */
  private static Intent detail()
  {
    return new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
  }

  /**
   * Casts to TextView, so an id of any other kind of view throws ClassCastException.
   */
  private static String text(Activity activity, int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Reads the lists as last loaded; callers call getPersonalLists(true, ...) first, so the line
   * reflects what the screen saved.
   */
  private static LineItem line(String listName, String lineItemId)
      throws Exception
  {
    return DraleraServices.getInstance().getPersonalListByName(listName, ShopSession.STORE).getLineItemByLineItemId(lineItemId);
  }

  @Test
  public void productGoesToTheBasketInThePickedQuantity()
      throws Exception
  {
    // FROM_FULL hands the screen a whole product fetched beforehand, so it needs no fetch of its
    // own.
    final Activity activity = AppDriver.start(detail().putExtra("productDetailFrom", ProductDetailActivity.FROM_FULL).putExtra("productFullObject",
        DraleraServices.getInstance().getComparioProductById(false, ShopSession.STORE, 0, 0, 2, "1018")));
    assertEquals("Fromage de Herve", text(activity, R.id.detail_product_name));
    // Before any pick, the price shown is the unit price for one piece: 3.3.
    assertEquals(ToolsClass.getPrice(activity.getResources(), 3.3), text(activity, R.id.detail_product_price_for_quantity));
    assertTrue(((ViewGroup) activity.findViewById(R.id.propertiesBlock)).getChildCount() > 0);

    // By the kilogram: the picker goes from pieces to kg, 1 kg at the 10 g price
    activity.findViewById(R.id.detail_product_quantity_selection_button).performClick();
    // Robolectric records the start for a result without running it, so the picker is started by
    // hand from the recorded intent.
    final Intent quantityIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
    final Activity picker = AppDriver.start(quantityIntent);
    // One press of the packaging plus button switches the picker from pieces to kilograms.
    picker.findViewById(R.id.plus_button_packagingLayout).performClick();
    picker.findViewById(R.id.Product_Detail_Quantity_Set_Button).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    // Without this the detail screen never learns the pick; the picker's own result intent is
    // handed back as the system would.
    shadowOf(activity).receiveResult(quantityIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    assertEquals("Quantité : 1,00 kg", text(activity, R.id.detail_product_quantity_selection_button));
    // 1 kg counts as 100 steps of 10 g, so the price is 100 × 0.165 = 16.5.
    assertEquals(ToolsClass.getPrice(activity.getResources(), 16.5), text(activity, R.id.detail_product_price_for_quantity));

    // The basket action starts a screen carrying the line; choosing kilograms made it the variant
    // "1018-DAG".
    activity.findViewById(R.id.titleBarAction1).performClick();
    final Intent basketIntent = next();
    assertEquals("1018-DAG", ((SrvLineItem) basketIntent.getSerializableExtra("lineItem")).getVariantID());
    AppDriver.start(basketIntent);
    // The line is only written to the basket once the started screen's dialog is confirmed.
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    boolean found = false;
    for (LineItem lineItem : DraleraServices.getInstance().getBasket(false, ShopSession.STORE).getLineItems())
    {
      // OR-ing the matches makes the check independent of line order and of other lines; 1 kg is
      // stored as a quantity of 100.
      found |= "1018-DAG".equals(lineItem.getVariantID()) && lineItem.getQuantity() == 100;
    }
    assertTrue(found);
  }

  @Test
  public void pickerSkipsZeroAndWrapsAtTheLimit()
      throws Exception
  {
    // Started on its own: 3.3 per piece, 0.165 per 10 g, packaging 0 (pieces), a current count of
    // 1 and no decimals.
    final Activity picker = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ProductDetailQuantityChangeActivity.class)
        .putExtra("unitPriceU", 3.3).putExtra("unitPriceDag", 0.165).putExtra("quantityValue", 1d).putExtra("priceValue", 3.3)
        .putExtra("packagingValue", 0).putExtra("packagingAbility", 2).putExtra("currentPackaging", "pièce(s)").putExtra("currentUnity", 1)
        .putExtra("currentDecimal", 0));
    // Pieces are whole, and no count is 0: below 1 comes the limit, above it 1 again
    assertFalse(picker.findViewById(R.id.plus_button_decimalLayout).isEnabled());
    // At 1, minus wraps to the top of the range, 99.
    picker.findViewById(R.id.minus_button_unityLayout).performClick();
    assertEquals("99", text(picker, R.id.text_value_unityLayout));
    // At 99, plus wraps to 1 and skips 0.
    picker.findViewById(R.id.plus_button_unityLayout).performClick();
    assertEquals("1", text(picker, R.id.text_value_unityLayout));
    // By the kilogram, below 1 comes 10 g
    picker.findViewById(R.id.plus_button_packagingLayout).performClick();
    picker.findViewById(R.id.minus_button_unityLayout).performClick();
    assertEquals("0", text(picker, R.id.text_value_unityLayout));
    // The decimal field shows three digits, so 0 and "010" read as 0,010 kg, that is 10 g.
    assertEquals("010", text(picker, R.id.text_value_decimalLayout));
    picker.findViewById(R.id.Product_Detail_Quantity_Set_Button).performClick();
    final Intent result = shadowOf(picker).getResultIntent();
    // One 10 g step gives 0.01 kg, priced at the per-10 g price of 0.165; packaging 1 stands for
    // kilograms.
    assertEquals(0.01, result.getDoubleExtra("quantityValue", 0), 0.0001);
    assertEquals(0.165, result.getDoubleExtra("priceValue", 0), 0.0001);
    assertEquals(1, result.getIntExtra("packagingValue", -1));

    // Back to pieces from 10 g, the count is raised to 1; another picker hears only its own buttons
    final QuantityPickerView other = new QuantityPickerView(picker);
    other.setValues(ToolsClass.getPackagingArray(2, true), ToolsClass.getDecimalArray());
    other.setDefaultValues(0, 1, 0);
    final List<Integer> heard = new ArrayList<Integer>();
    other.setOnValueChangedListener((packaging, unity, decimal) -> heard.add(unity));
    // Switching back to pieces with a count of 0 would break the no-zero rule, so the count
    // becomes 1.
    picker.findViewById(R.id.plus_button_packagingLayout).performClick();
    assertEquals("1", text(picker, R.id.text_value_unityLayout));
    assertTrue(heard.isEmpty());
  }

  @Test
  public void lineOfAListIsUpdated()
      throws Exception
  {
    DraleraServices.getInstance().getPersonalLists(true, ShopSession.STORE);
    // FROM_WINARTID with a line id and a list name edits line L1-2 of that list, which already
    // holds 3 pieces.
    final Activity activity = AppDriver.start(detail().putExtra("productDetailFrom", ProductDetailActivity.FROM_WINARTID).putExtra("lineItemId", "L1-2")
        .putExtra("productWinartId", "1007").putExtra("personalListName", "Courses de la semaine"));
    assertEquals("Spaghetti", text(activity, R.id.detail_product_name));
    assertEquals("Quantité : 3 pièce(s)", text(activity, R.id.detail_product_quantity_selection_button));

    activity.findViewById(R.id.detail_product_quantity_selection_button).performClick();
    // The result is handed back directly, without running the picker: 5 pieces for 4.95.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().putExtra("quantityValue", 5d).putExtra("priceValue", 4.95).putExtra("packagingValue", 0));
    ((EditText) activity.findViewById(R.id.detail_product_note)).setText("al dente");
    // The list action saves the line with the new quantity and note, and the screen finishes.
    activity.findViewById(R.id.titleBarAction2).performClick();
    AppDriver.settle();
    assertTrue(activity.isFinishing());
    DraleraServices.getInstance().getPersonalLists(true, ShopSession.STORE);
    final LineItem lineItem = line("Courses de la semaine", "L1-2");
    // A delta of 0 requires the quantity to be exactly 5.
    assertEquals(5, lineItem.getQuantity(), 0);
    assertEquals("al dente", lineItem.getComment());
  }

  @Test
  public void freeTextLineGoesToTheListOfItsSearch()
      throws Exception
  {
    DraleraServices.getInstance().getPersonalLists(true, ShopSession.STORE);
    final Bundle contextBundle = new Bundle();
    contextBundle.putString("personalListName", "Apéro");
    contextBundle.putBoolean("finishOnFinishAction", true);
    // No product id here, only a line name; the context bundle carries the list and asks for the
    // flow to finish after the addition.
    final Activity activity = AppDriver.start(detail().putExtra("personalListName", "Apéro").putExtra("lineItemName", "Glaçons")
        .putExtra("contextBundle", contextBundle));
    assertEquals("Glaçons", text(activity, R.id.detail_product_name));
    // A line that is not a product has no basket action.
    assertEquals(View.GONE, activity.findViewById(R.id.titleBarAction1Block).getVisibility());

    activity.findViewById(R.id.detail_product_Category_Selection).performClick();
    // The test shows item 12 of the category dialog giving department id "12".
    shadowOf(dialog()).clickOnItem(12);
    assertEquals("Boissons", text(activity, R.id.detail_product_Category_Selection));
    activity.findViewById(R.id.titleBarAction2).performClick();
    // The save starts another screen; running it is what writes the line into the list.
    AppDriver.start(next());
    assertTrue(activity.isFinishing());
    LineItem added = null;
    for (LineItem lineItem : DraleraServices.getInstance().getPersonalListByName("Apéro", ShopSession.STORE).getLineItems())
    {
      // Keeps the last line named "Glaçons"; added stays null if none matches, and the check below
      // then throws.
      added = "Glaçons".equals(lineItem.getDisplayName()) ? lineItem : added;
    }
    assertEquals("12", added.getDepartmentID());
  }

  @Test
  public void readOnlyProductOffersNoChangeButIsShared()
      throws Exception
  {
    // Read-only with a note: no quantity button, the note cannot be edited, and both title bar
    // actions are hidden.
    final Activity activity = AppDriver.start(detail().putExtra("isReadOnly", true).putExtra("productWinartId", "1013")
        .putExtra("ProductNote", "deux bouteilles").putExtra("productDetailFrom", ProductDetailActivity.FROM_WINARTID));
    assertEquals("Lait demi-écrémé", text(activity, R.id.detail_product_name));
    assertEquals(View.GONE, activity.findViewById(R.id.detail_product_quantity_selection_button).getVisibility());
    assertFalse(activity.findViewById(R.id.detail_product_note).isEnabled());
    assertEquals(View.GONE, activity.findViewById(R.id.titleBarAction1Block).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.titleBarAction2Block).getVisibility());

    final Menu menu = new RoboMenu(activity);
    // The menu is built on a RoboMenu; its first item opens the sharing dialog, whose item 0 is
    // mail and item 1 is SMS.
    activity.onCreateOptionsMenu(menu);
    activity.onOptionsItemSelected(menu.findItem(Menu.FIRST));
    shadowOf(dialog()).clickOnItem(0);
    // The started intent wraps the mail in EXTRA_INTENT, so it is unwrapped before reading its
    // text.
    final Intent email = next().getParcelableExtra(Intent.EXTRA_INTENT);
    final String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    assertTrue(body, body.contains("Lait demi-écrémé") && body.contains("deux bouteilles"));

    // A line of a product without a unit price is mailed at no price
    final ComparioProduct product = DraleraServices.getInstance().getComparioProductById(false, ShopSession.STORE, 0, 0, 2, "1013");
    product.Properties.remove(ComparioProperties.OFFR_UNIT_PRICE.getKey());
    // A LineItem built from an empty SrvLineItem brings no price of its own, so the mail text
    // falls back to 0.
    assertTrue(ToolsClass.computeLineItemMailContent(activity, product, new LineItem(null, new SrvLineItem(), false), false).toString()
        .contains("Prix : 0"));
  }

  @Test
  public void productGoesToAListAndIsSharedBySms()
      throws Exception
  {
    final Activity activity = AppDriver.start(detail().putExtra("productDetailFrom", ProductDetailActivity.FROM_FULL).putExtra("productFullObject",
        DraleraServices.getInstance().getComparioProductById(false, ShopSession.STORE, 0, 0, 2, "1013")));
    // From a full product, the list action opens the add-to-list screen with the product's name
    // and the product itself.
    activity.findViewById(R.id.titleBarAction2).performClick();
    final Intent addition = next();
    assertEquals(AddProductToPersonalListActivity.class.getName(), addition.getComponent().getClassName());
    assertEquals("Lait demi-écrémé", addition.getStringExtra("lineItemName"));
    assertTrue(addition.getSerializableExtra("comparioProduct") != null);

    final Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onOptionsItemSelected(menu.findItem(Menu.FIRST));
    shadowOf(dialog()).clickOnItem(1);
    final Intent sms = next().getParcelableExtra(Intent.EXTRA_INTENT);
    // The SMS is recognised by its MIME type, with the text in the "sms_body" extra.
    assertEquals("vnd.android-dir/mms-sms", sms.getType());
    assertTrue(sms.getStringExtra("sms_body").contains("Lait demi-écrémé"));
  }
}
