/*
 * Drives the store detail screen through AppDriver after a service session is opened. The first
 * test fixes the clock to a Wednesday morning and checks the name, phone and opening table. It
 * then follows the intents started by clicking the phone and navigate views. The second removes
 * the network, so loading fails and the error dialog's button finishes the screen. The third
 * clicks the favourite action, confirms in the activity that click starts, and checks the saved
 * preference and the action's selected, unclickable state.
 */
package lu.dralera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Calendar;

import lu.dralera.ws.DraleraServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The detail of a store, and making it the favorite store.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLocatorDetailActivityTest
{

  /**
   * Runs before each test: the service must be up, the first-run flow marked over and a session
   * opened with the French-Luxembourg locale before any screen is started.
   */
  @Before
  public void startService()
      throws Exception
  {
    AppDriver.startService();
    AppDriver.setFirstRunOver();
    DraleraServices.getInstance().openSession("deviceID", "1,0", "fr-LU", true);
  }

  @After
  public void stopService()
  {
    AppDriver.stopService();
  }

  /**
   * Starts the detail screen with the store identifier in its STORE_ID extra; the cast holds
   * because the intent names StoreLocatorDetailActivity.
   */
  private static StoreLocatorDetailActivity showDetail(String storeId)
      throws Exception
  {
    return (StoreLocatorDetailActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), StoreLocatorDetailActivity.class).putExtra(
        StoreLocatorDetailActivity.STORE_ID, storeId));
  }

  private static String text(Activity activity, int viewId)
  {
    return ((TextView) activity.findViewById(viewId)).getText().toString();
  }

  @Test
  public void detailOfAStoreCallsAndNavigatesAndHighlightsToday()
      throws Exception
  {
    // A Wednesday
    final Calendar wednesday = Calendar.getInstance();
    wednesday.set(2026, Calendar.JANUARY, 7, 10, 0, 0);
    // The fixed clock makes the screen's today a Wednesday, so which row is highlighted below is
    // known in advance.
    SystemClock.setCurrentTimeMillis(wednesday.getTimeInMillis());
    final StoreLocatorDetailActivity detail = showDetail("24064706");
    assertEquals("Dralera Market Esch", text(detail, R.id.detail_store_name));
    assertEquals("54 33 21", text(detail, R.id.detail_store_phone));
    detail.findViewById(R.id.detail_store_phone).performClick();
    // The displayed number "54 33 21" is dialled with its spaces removed and the +352 prefix
    // added.
    assertEquals("tel:+352543321", AppDriver.nextStartedActivity().getDataString());
    detail.findViewById(R.id.detail_store_navigate).performClick();
    final Intent navigation = AppDriver.nextStartedActivity();
    assertEquals("http://maps.google.com/maps?daddr=49.4958,5.9806", navigation.getDataString());
    // The navigation intent carries the store's coordinates as destination and is aimed at the
    // Google Maps app's package.
    assertEquals("com.google.android.apps.maps", navigation.getComponent().getPackageName());

    final TableLayout openingTimes = (TableLayout) detail.findViewById(R.id.detail_store_opening_table);
    // The assertions read the six rows as Monday at index 0 through Saturday at index 5, so
    // Wednesday is index 2.
    assertEquals(6, openingTimes.getChildCount());
    // Two slots a day on weekdays, one spanning noon on Saturday
    assertEquals("08:30 - 12:30", text(detail, R.id.store_openingtime_am));
    assertEquals("12:00 - 18:00", ((TextView) openingTimes.getChildAt(5).findViewById(R.id.store_openingtime_pm)).getText().toString());
    // Only today's row gets a ColorDrawable background; Tuesday's row, just before it, has none.
    assertTrue(openingTimes.getChildAt(2).getBackground() instanceof ColorDrawable);
    assertNull(openingTimes.getChildAt(1).getBackground());
  }

  @Test
  public void aStoreAskedOfflineClosesTheScreen()
      throws Exception
  {
    // With no active network the store cannot be loaded, and the screen reports it with the
    // unhandled-problem dialog.
    shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    final StoreLocatorDetailActivity detail = showDetail("24064704");
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(detail.getString(R.string.unhandledProblem), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // settle lets the work queued by the click run before the finishing state is checked.
    AppDriver.settle();
    assertTrue(detail.isFinishing());
  }

  @Test
  public void makeAStoreTheFavoriteOne()
      throws Exception
  {
    final StoreLocatorDetailActivity detail = showDetail("24064704");
    // action1 is the favourite toggle in the screen's header attributes, unselected while this
    // store is not the favourite.
    assertFalse(detail.getAggregate().getAttributes().action1.isSelected());
    detail.getAggregate().getAttributes().action1.performClick();
    // The click starts another activity rather than showing a dialog itself, so the test starts
    // that intent to reach its alert dialog.
    final Activity dialogActivity = AppDriver.start(AppDriver.nextStartedActivity());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
    assertTrue(dialogActivity.isFinishing());
    // Confirming stores the store identifier under the favoriteStoreID preference.
    assertEquals("24064704", AppDriver.getPreferences().getString("favoriteStoreID", null));
    // The selected state is polled rather than read once, since it may change after the click has
    // returned.
    StoreLocatorGroupActivityTest.await(() -> detail.getAggregate().getAttributes().action1.isSelected());
    // Once the store is the favourite the action can no longer be clicked.
    assertFalse(detail.getAggregate().getAttributes().action1.isClickable());
  }

}
