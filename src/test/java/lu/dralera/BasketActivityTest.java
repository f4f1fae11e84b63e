/*
 * Tests the basket screen and the three screens that add to it: one product, a personal list and a
 * past order. Each test checks the screen and also the basket as read back from the service
 * through basket(). The counts show that each test starts with two lines in the basket: a failed
 * add leaves 2, and removing one leaves 1. Dialogs are answered with ShopSession.press, and the
 * screen started next is read with ShopSession.next.
 */
package lu.dralera;

import static lu.dralera.ShopSession.click;
import static lu.dralera.ShopSession.dialog;
import static lu.dralera.ShopSession.next;
import static lu.dralera.ShopSession.press;
import static lu.dralera.ShopSession.row;
import static lu.dralera.ShopSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import lu.dralera.bo.Basket;
import lu.dralera.ws.DraleraServices;

/**
 * The basket, adding a product, a list or a past order to it.
 */
@RunWith(RobolectricTestRunner.class)
public class BasketActivityTest
    extends ShopSession
{

  private static Basket basket()
      throws Exception
  {
    // Reads the basket of ShopSession.STORE from the service, so assertions see what the service
    // holds rather than what the screen shows.
    return DraleraServices.getInstance().getBasket(false, ShopSession.STORE);
  }

  private static SrvLineItem lineItem(String productId, double quantity)
  {
    // Builds a line as the add screens take it, with "new" as its id and an empty comment. The
    // variant is the product id plus "-U", for example "1032" becomes "1032-U".
    final SrvLineItem lineItem = new SrvLineItem();
    lineItem.setLineItemId("new");
    lineItem.setProductID(productId);
    lineItem.setVariantID(productId + "-U");
    lineItem.setQuantity(quantity);
    lineItem.setComment("");
    return lineItem;
  }

  private static Activity start(Class<?> activityClass)
      throws Exception
  {
    return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), activityClass));
  }

  @Test
  public void addedProductShowsInTheBasketWithItsEmpties()
      throws Exception
  {
    final SrvLineItem beer = lineItem("1032", 2);
    beer.setDisplayName("Bière blonde");
    // The line is passed as an extra. Two dialogs are then confirmed in turn before the basket
    // screen is started.
    AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), AddProductToBasketActivity.class).putExtra("lineItem", beer));
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(BasketActivity.class.getName(), next().getComponent().getClassName());

    final Basket basket = basket();
    // The two starting lines plus the beer make 3. The empties on the beer add 1.2 to the basket.
    assertEquals(3, basket.getLineItems().size());
    assertEquals(1.2, basket.getVidanges(), 0.001);
    final Activity activity = start(BasketActivity.class);
    assertEquals(3, ShopSession.rows(activity));
    // The added line is the last row, at index 2.
    assertEquals("Bière blonde", text(row(activity, 2), R.id.product_name));
    final View footer = activity.findViewById(R.id.fullLayout);
    // The footer amounts are formatted with ToolsClass.getPrice, as the screen formats them.
    assertEquals(ToolsClass.getPrice(activity.getResources(), basket.getTotal()), text(footer, R.id.totalPrice));
    assertEquals(ToolsClass.getPrice(activity.getResources(), 1.2), text(footer, R.id.emptying));
    assertEquals(ToolsClass.getPrice(activity.getResources(), basket.getSubTotal()), text(footer, R.id.subTotal));

    // The details slide in under the total
    assertEquals(View.GONE, footer.findViewById(R.id.detailLayout).getVisibility());
    footer.performClick();
    assertEquals(View.VISIBLE, footer.findViewById(R.id.detailLayout).getVisibility());
  }

  @Test
  public void linePromotionsTakeTheirPartOfTheTotal()
      throws Exception
  {
    // The line is added through the service directly, with no screen involved.
    DraleraServices.getInstance().getFavoriteProducts().addLineItem(basket(), lineItem("1001", 1));
    // The Spéculoos 0,50 € off and the two colas 20 % (0,44 €); the waffles 50 points
    final View footer = start(BasketActivity.class).findViewById(R.id.fullLayout);
    // The discount total is the 0,50 € off plus the 0,44 € of the 20 % on the colas, which gives
    // -0,94 €.
    assertEquals("-0,94 €", text(footer, R.id.discountTotal));
    assertEquals("10,57 €", text(footer, R.id.totalPrice));
    assertEquals("50 points Plus", text(footer, R.id.promoPoints));
  }

  @Test
  public void addingWithoutProductFails()
      throws Exception
  {
    // The started intent carries no line, so confirming yields the failure toast and the basket
    // keeps its two lines.
    final Activity activity = start(AddProductToBasketActivity.class);
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(activity.getString(R.string.toast_actionFailure), ShadowToast.getTextOfLatestToast());
    assertEquals(2, basket().getLineItems().size());
  }

  @Test
  public void removingOneLineThenAllEmptiesTheBasket()
      throws Exception
  {
    final Activity activity = start(BasketActivity.class);
    // Clicking row 0 asks to remove that single article. A second dialog then confirms the
    // removal.
    click(activity, 0);
    assertEquals("Retirer 1 article(s) de votre panier ?", ShopSession.message(dialog()));
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(activity.getString(R.string.BasketEdition_dialog_removedFromBasketMessage), ShopSession.message(dialog()));
    assertEquals(1, basket().getLineItems().size());
    assertEquals(1, ShopSession.rows(activity));

    // The options menu is built by hand, and create and prepare are run on it, so the enabled
    // state computed for the current basket can be checked.
    final Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(Menu.FIRST + 1).isEnabled());
    // Selecting the item at Menu.FIRST + 1 and confirming empties the basket. The footer is then
    // hidden, and the catalog button leads to the home catalog.
    activity.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(basket().getLineItems().isEmpty());
    assertFalse(activity.findViewById(R.id.fullLayout).isShown());
    activity.findViewById(R.id.button_wrap_to_catalog).performClick();
    assertEquals(HomeCatalogActivity.class.getName(), next().getComponent().getClassName());
  }

  @Test
  public void orderButtonLeadsToCheckoutAndTheOrderClosesTheBasket()
      throws Exception
  {
    final Activity activity = start(BasketActivity.class);
    activity.findViewById(R.id.orderButton).performClick();
    assertEquals(OrderBasketActivity.class.getName(), next().getComponent().getClassName());
    // A broadcast with this action finishes the basket screen once the looper has settled.
    activity.sendBroadcast(new Intent("closeBasketdAction"));
    AppDriver.settle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void listGoesToTheBasketWithItsAvailableProducts()
      throws Exception
  {
    // As the gallery of lists does, which leads here
    DraleraServices.getInstance().getPersonalLists(true, ShopSession.STORE);
    final Activity activity = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), AddPersonalListToBasketActivity.class).putExtra(
        "personalListName", "Courses de la semaine"));
    final Button button = (Button) ShopSession.find(activity, R.id.button);
    // The label is formatted with 4 available products. Adding them to the two starting lines
    // gives the 6 checked below.
    assertEquals(activity.getString(R.string.AddPersonalListToBasket_addToBasket, 4), button.getText().toString());
    button.performClick();
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    // The second dialog is answered negatively, and the basket screen is still started.
    press(dialog(), DialogInterface.BUTTON_NEGATIVE);
    assertEquals(BasketActivity.class.getName(), next().getComponent().getClassName());
    assertEquals(6, basket().getLineItems().size());
  }

  @Test
  public void pastOrderGoesToTheBasketWithTheChosenLines()
      throws Exception
  {
    final Activity activity = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), AddPersonalListToBasketActivity.class).setAction(
        "fromOrdersAction").putExtra("orderUidExtra", "C10001"));
    final Button button = (Button) ShopSession.find(activity, R.id.button);
    // A past order starts with no line chosen, so the count is 0. Clicking row 0 chooses one line.
    assertEquals(activity.getString(R.string.AddPersonalListToBasket_addToBasket, 0), button.getText().toString());
    click(activity, 0);
    assertEquals(activity.getString(R.string.AddPersonalListToBasket_addToBasket, 1), button.getText().toString());
    button.performClick();
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
    final Basket basket = basket();
    assertEquals(3, basket.getLineItems().size());
    // The chosen line, product 1027, comes after the two starting lines.
    assertEquals("1027", basket.getLineItems().get(2).getProductID());
  }

}
