/*
 * Drives the basket checkout and order confirmation screens through the shared session helpers,
 * and checks results both on screen and in the services singleton. checkout opens the basket
 * screen, and code types a discount code into the dialog on screen. The tests then click rows by
 * position, answer dialogs and read the next started activity, so each step depends on the screen
 * state the step before left behind. The last test checks, with no screen, the product string
 * expected in a purchase hit.
 */
package lu.dralera;

import static lu.dralera.ShopSession.click;
import static lu.dralera.ShopSession.dialog;
import static lu.dralera.ShopSession.message;
import static lu.dralera.ShopSession.next;
import static lu.dralera.ShopSession.press;
import static lu.dralera.ShopSession.row;
import static lu.dralera.ShopSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvSlot;
import lu.dralera.analytics.AnalyticsManager;
import lu.dralera.bo.Basket;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * Checkout, the order's confirmation and its purchase sent to analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderBasketActivityTest
    extends ShopSession
{

  /**
   * Starts the basket screen through AppDriver and returns the resulting activity.
   */
  private static Activity checkout()
      throws Exception
  {
    return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), OrderBasketActivity.class));
  }

  /**
   * Types the code into the text field of the dialog on screen and accepts it. It then returns the
   * message of the dialog that dialog() gives after the press, which is the reply to the code.
   * Callers must have the code dialog open first, for example by clicking row 1.
   */
  private static String code(String code)
  {
    ((EditText) dialog().findViewById(R.id.text)).setText(code);
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    return message(dialog());
  }

  @Test
  public void noSlotIsRefusedThenTheChosenSlotIsOrdered()
      throws Exception
  {
    final Activity activity = checkout();
    final Basket basket = DraleraServices.getInstance().getBasket(false, ShopSession.STORE);
    // Row 0 shows the estimated total, which is the sub-total plus handling formatted by
    // ToolsClass.getPrice, so a change in either part changes the expected text.
    assertEquals(ToolsClass.getPrice(activity.getResources(), basket.getSubTotal() + basket.getHandling()), text(row(activity, 0),
        R.id.estimatedTotal));
    // Row 3 holds the store, and its content begins with the store name on its own line; clicking
    // it must start the store chooser.
    assertTrue(text(row(activity, 3), R.id.content).startsWith("Dralera Kirchberg\n"));
    click(activity, 3);
    assertEquals(StoreChooserActivity.class.getName(), next().getComponent().getClassName());
    // Ordering before any slot is chosen is refused with the empty-slot message instead of placing
    // an order.
    ShopSession.find(activity, R.id.orderButton).performClick();
    assertEquals(activity.getString(R.string.OrderBasket_emptySlot_message), message(dialog()));

    // Slots on today's weekday are offered only between midnight and one o'clock
    final List<String> expected = new ArrayList<String>();
    final Calendar now = Calendar.getInstance();
    final Calendar begin = Calendar.getInstance();
    // Each slot begin is parsed with the dd/MM/yyyy HH:mm:ss pattern only to read its weekday; a
    // begin in any other shape throws and fails the test.
    for (SrvSlot slot : DraleraServices.getInstance().getSlotsList(ShopSession.STORE))
    {
      begin.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(slot.getBegin()));
      if (begin.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK) || now.get(Calendar.HOUR_OF_DAY) == 0)
      {
        // The label joins the begin's first 16 characters with the end's characters 11 to 15. A
        // begin of dd/MM/yyyy 08:00:00 and an end of dd/MM/yyyy 10:00:00 give dd/MM/yyyy
        // 08:00/10:00.
        expected.add(slot.getBegin().substring(0, 16) + "/" + slot.getEnd().substring(11, 16));
      }
    }
    click(activity, 2);
    final AlertDialog slots = dialog();
    // The dialog items must match in count and order. Item 1 is picked next, so at least two slots
    // must be offered or expected.get(1) throws.
    assertEquals(expected, Arrays.asList(shadowOf(slots).getItems()));
    shadowOf(slots).clickOnItem(1);
    AppDriver.settle();
    assertEquals(expected.get(1), text(row(activity, 2), R.id.content));

    // The order is confirmed in a first dialog. The first light order of the services is then
    // taken as the new one, and its UID fills the success message.
    ShopSession.find(activity, R.id.orderButton).performClick();
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    final String orderNumber = DraleraServices.getInstance().getLightOrders().get(0).getUID();
    assertEquals(activity.getString(R.string.OrderBasket_progressMessage_success, orderNumber), message(dialog()));
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    // Accepting the success dialog must leave the close-basket action as the last broadcast sent
    // and start the confirmation screen with the order number and total.
    final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    assertEquals("closeBasketdAction", broadcasts.get(broadcasts.size() - 1).getAction());
    final Intent confirmation = next();
    assertEquals(OrderConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
    assertEquals(orderNumber, confirmation.getStringExtra("orderNumberExtra"));
    assertEquals(basket.getSubTotal() + basket.getHandling(), confirmation.getDoubleExtra("estimatedTotal", 0), 0.001);
    // The stored slot begin is rebuilt from the label by appending :00 seconds, which proves the
    // chosen slot itself was sent with the order.
    assertEquals(expected.get(1).substring(0, 16) + ":00", DraleraServices.getInstance().getOrder(orderNumber).getSlot().getBegin());
    // The basket read again after ordering has no line items left.
    assertTrue(DraleraServices.getInstance().getBasket(false, ShopSession.STORE).getLineItems().isEmpty());
  }

  @Test
  public void couponInvalidThenAlreadyUsedThenAccepted()
      throws Exception
  {
    final Activity activity = checkout();
    // Row 1 opens the discount code dialog that code() expects to find.
    click(activity, 1);
    assertEquals(activity.getString(R.string.OrderBasket_dialogErrorDiscountCode_InvalidMessage), code("NOPE"));
    // Dismissing the error brings the code dialog back with the rejected text still typed in it.
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("NOPE", ((EditText) dialog().findViewById(R.id.text)).getText().toString());
    assertEquals(activity.getString(R.string.OrderBasket_dialogErrorDiscountCode_AlreadyUsedMessage), code("SPRING3"));
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    code("WELCOME5");
    assertEquals("5,00 € de remise sur votre commande", text(row(activity, 1), R.id.content));
    // The five euros are taken up to the sub-total
    final Basket basket = DraleraServices.getInstance().getBasket(false, ShopSession.STORE);
    // The discount total equals the sub-total, not five euros, so this check relies on a basket
    // sub-total of at most five euros.
    assertEquals(basket.getSubTotal(), basket.getDiscountTotal(), 0.001);
    assertEquals(ToolsClass.getPrice(activity.getResources(), basket.getDiscountTotal()), text(row(activity, 0), R.id.discountTotal));
    // Another store closes the checkout
    activity.sendBroadcast(new Intent("changedStoredAction"));
    AppDriver.settle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void confirmationTogglesSmsSavesTheBasketAsListAndSendsThePurchase()
      throws Exception
  {
    final Basket basket = DraleraServices.getInstance().getBasket(false, ShopSession.STORE);
    // Starts the confirmation screen directly, with the basket, order number and total extras that
    // the checkout passes.
    final Activity activity = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), OrderConfirmationActivity.class).putExtra(
        "basketExtra", basket).putExtra("orderNumberExtra", "C10003").putExtra("estimatedTotal", 9.63));
    // Reads the newest message logged under the AppMeasurement tag. The assertion prints it on
    // failure and expects the purchase event, the formatted products and the order number.
    final String hit = ShadowLog.getLogsForTag("AppMeasurement").get(ShadowLog.getLogsForTag("AppMeasurement").size() - 1).msg;
    assertTrue(hit, hit.contains("events=Purchase, products=" + AnalyticsManager.formatProducts(basket.getBasket().getItems())
        + ", purchaseID=C10003"));
    // Row 3 shows the estimated total extra formatted as a price.
    assertEquals(ToolsClass.getPrice(activity.getResources(), 9.63), text(row(activity, 3), R.id.content));

    // Row 1 toggles the SMS alert, which must now be on for the signed-in user.
    click(activity, 1);
    assertTrue(DraleraServices.getInstance().getUser(false, ShopSession.EMAIL).getSMSAlert());
    // The reload which follows sends the purchase no second time
    int purchases = 0;
    // Scans every hit under the tag rather than only the last one, so an earlier duplicate would
    // also be counted.
    for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("AppMeasurement"))
    {
      purchases += log.msg.contains("purchaseID=C10003") ? 1 : 0;
    }
    assertEquals(1, purchases);
    // Row 2 starts a screen for the current store, passed as storeId.
    click(activity, 2);
    assertEquals(ShopSession.STORE, next().getStringExtra("storeId"));

    // Saving the basket as a list asks for confirmation, then starts the list creation screen.
    ShopSession.find(activity, R.id.saveList).performClick();
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    final Intent creation = next();
    assertEquals(CreatePersonalListActivity.class.getName(), creation.getComponent().getClassName());
    // The list that the creation screen would make is added by hand, and its name is handed back
    // as that screen's result.
    DraleraServices.getInstance().addPersonalList(ShopSession.STORE, new PersonalList("Commande C10003"));
    shadowOf(activity).receiveResult(creation, Activity.RESULT_OK, new Intent().putExtra("personalListName", "Commande C10003"));
    AppDriver.settle();
    // A last dialog opens the new list's detail screen, and the saved list must hold two lines.
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(PersonalListDetailActivity.class.getName(), next().getComponent().getClassName());
    assertEquals(2, DraleraServices.getInstance().getPersonalListByName("Commande C10003", ShopSession.STORE).getLineItems().size());
  }

  @Test
  public void purchasedProductsCountUnitsOnlyAndTakeTheirDiscount()
  {
    // An empty item list gives an empty string. In the second case the expected text gives product
    // id, counted quantity and price after discount for each line. Product 1029 keeps quantity 3
    // at 3.27 − 0.5 = 2.77. The 1022-DAG line's 250 counts as 1, at 4.75 with no discount.
    assertEquals("", AnalyticsManager.formatProducts(new ArrayList<SrvLineItem>()));
    assertEquals("1029;3;2.77,1022;1;4.75", AnalyticsManager.formatProducts(Arrays.asList(item("1029-U", 3, 3.27, 0.5), item("1022-DAG", 250,
        4.75, null))));
  }

  private static SrvLineItem item(String variant, double quantity, double price, Double discount)
  {
    // The product id is the variant's first four characters, so a variant must have at least four;
    // the discount may be null.
    final SrvLineItem item = new SrvLineItem();
    item.setProductID(variant.substring(0, 4));
    item.setVariantID(variant);
    item.setQuantity(quantity);
    item.setLineItemPrice(price);
    item.setDiscountAmount(discount);
    return item;
  }

}
