/*
 * Checks the orders screens of the shop session: the list of current and former orders, the
 * sections of an order's detail, the basket and new list actions of a former order, and a
 * substitution's detail. Each test starts its activity from an intent with the extras the app
 * passes, checks rows by position, then clicks and checks the intent that next() returns. The
 * orders C10002 and C10001 and their substitutions are the data the session provides through
 * DraleraServices.
 */
package lu.dralera;

import static lu.dralera.ShopSession.click;
import static lu.dralera.ShopSession.dialog;
import static lu.dralera.ShopSession.next;
import static lu.dralera.ShopSession.press;
import static lu.dralera.ShopSession.row;
import static lu.dralera.ShopSession.rows;
import static lu.dralera.ShopSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalvalix.dralera.mobile.service.contract.model.SrvSubstitution;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * My orders, an order's detail and a substitution's.
 */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersActivityTest
    extends ShopSession
{

  /**
   * Uses the same "OrderId" extra that the orders list puts on the intent it starts when an order
   * is clicked.
   */
  private static Activity detail(String orderUid)
      throws Exception
  {
    return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MyOrderDetailActivity.class).putExtra("OrderId", orderUid));
  }

  @Test
  public void currentOrdersThenFormerOnes()
      throws Exception
  {
    final Activity activity = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MyOrdersActivity.class));
    // Two sections of one order each: header at 0, current order at 1, header at 2, former order
    // at 3.
    assertEquals(4, rows(activity));
    assertEquals("Commandes en cours", text(row(activity, 0), R.id.label));
    assertEquals("Commande C10002", text(row(activity, 1), R.id.title));
    assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.statusIcon).getVisibility());
    assertEquals("Commandes passées", text(row(activity, 2), R.id.label));
    // The expected title ends with a space, and assertEquals matches it exactly.
    assertEquals("Commande 12/03/2024 ", text(row(activity, 3), R.id.title));
    click(activity, 1);
    assertEquals("C10002", next().getStringExtra("OrderId"));
  }

  @Test
  public void orderDetailSectionsAndTheirRows()
      throws Exception
  {
    final Activity activity = detail("C10002");
    // Nine rows: 2 for the information section (header and state), 2 for the unavailable products,
    // 2 for the replaced ones, and 3 for the header and two other products.
    assertEquals(9, rows(activity));
    assertEquals("Informations", text(row(activity, 0), R.id.label));
    assertEquals(activity.getString(R.string.MyOrderDetail_state_ready), text(row(activity, 1), R.id.orderState));
    assertEquals("Produits indisponibles (1)", text(row(activity, 2), R.id.label));
    assertEquals("Fraises", text(row(activity, 3), R.id.product_name));
    assertEquals("Produits remplacés (1)", text(row(activity, 4), R.id.label));
    assertEquals("Cola", text(row(activity, 5), R.id.product_name));
    assertEquals("Autres produits (2)", text(row(activity, 6), R.id.label));
    // A current order offers no save to basket action.
    assertNull(ShopSession.find(activity, R.id.saveBasket));

    // Row 5 is the replaced product and opens its substitution; row 7, the first other product,
    // opens a read-only product detail.
    click(activity, 5);
    final Intent substitution = next();
    assertEquals("S1", ((SrvSubstitution) substitution.getSerializableExtra("substitutionExtra")).getUID());
    click(activity, 7);
    final Intent product = next();
    assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
    assertTrue(product.getBooleanExtra("isReadOnly", false));
    assertEquals("1019", product.getStringExtra("productWinartId"));
  }

  @Test
  public void formerOrderGoesToTheBasketOrToANewList()
      throws Exception
  {
    // The former order C10001 has the save to basket action that C10002 lacks.
    final Activity activity = detail("C10001");
    ShopSession.find(activity, R.id.saveBasket).performClick();
    final Intent toBasket = next();
    assertEquals("fromOrdersAction", toBasket.getAction());
    assertEquals("C10001", toBasket.getStringExtra("orderUidExtra"));

    activity.findViewById(R.id.saveList).performClick();
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    final Intent creation = next();
    // The creation screen is never run, so the list it would create is added directly before its
    // result is delivered.
    DraleraServices.getInstance().addPersonalList(ShopSession.STORE, new PersonalList("Commande C10001"));
    shadowOf(activity).receiveResult(creation, Activity.RESULT_OK, new Intent().putExtra("personalListName", "Commande C10001"));
    AppDriver.settle();
    // The list named in the result must end with 3 line items.
    assertEquals(3, DraleraServices.getInstance().getPersonalListByName("Commande C10001", ShopSession.STORE).getLineItems().size());
  }

  @Test
  public void substitutionShowsTheUnavailableProductAndTheOfferedOne()
      throws Exception
  {
    final SrvSubstitution substitution = DraleraServices.getInstance().getSubstitutionsInOrder("C10002").get(0);
    final Activity activity = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), SubstitutionDetailActivity.class).putExtra(
        "substitutionExtra", substitution).putExtra("orderUidExtra", "C10002"));
    // An offered substitution gives two rows: the replaced product and the offered one under its
    // own title.
    assertEquals(2, rows(activity));
    assertEquals("Cola", text(row(activity, 0), R.id.product_name));
    assertEquals(activity.getString(R.string.SubstitutionDetail_weOffer), text(row(activity, 1), R.id.title));
    assertEquals("Thé glacé pêche", text(row(activity, 1), R.id.product_name));
    click(activity, 1);
    assertEquals("1031", next().getStringExtra("productWinartId"));

    // The order's second substitution gives one row, with no offered product.
    final SrvSubstitution unavailable = DraleraServices.getInstance().getSubstitutionsInOrder("C10002").get(1);
    assertEquals(1, rows(AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), SubstitutionDetailActivity.class).putExtra(
        "substitutionExtra", unavailable).putExtra("orderUidExtra", "C10002"))));
  }

}
