/*
 * Robolectric tests of the store chooser and of the store suggestions of the search. Before each
 * test, a session is opened for "fr-LU" and the chooser is started with a calling intent for the
 * home screen. The chooser goes back to that screen once a store is picked. A search is sent
 * through onNewIntent, as suggestion data or as a typed query. Rows are read once
 * StoreLocatorGroupActivityTest.awaitRows sees them match. Suggestions are read straight from the
 * StoreProvider content provider.
 */
package lu.dralera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lu.dralera.provider.StoreProvider;
import lu.dralera.ws.DraleraServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Choosing the store of the withdrawals, and the suggestions of the store searches.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreChooserActivityTest
{

  /**
   * The screen the chooser must start again after a pick, with FLAG_ACTIVITY_CLEAR_TOP.
   */
  private static final Intent CALLING_INTENT = new Intent().setClassName("lu.dralera", "lu.dralera.MenuActivity");

  private StoreChooserActivity chooser;

  @Before
  public void startChooser()
      throws Exception
  {
    AppDriver.startService();
    AppDriver.setFirstRunOver();
    DraleraServices.getInstance().openSession("deviceID", "1,0", "fr-LU", true);
    chooser = (StoreChooserActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), StoreChooserActivity.class).putExtra(
        "com.talvovel.droid4me.callingIntent", CALLING_INTENT));
  }

  @After
  public void stopService()
  {
    AppDriver.stopService();
  }

  private void assertNames(List<String> expected)
  {
    // Waits until the store names read from the rows equal the expected list, then compares the
    // names it got, so a failure shows the rows actually found.
    assertEquals(expected, StoreLocatorGroupActivityTest.awaitRows(chooser, R.id.store_name, expected::equals));
  }

  private void search(String suggestionData)
  {
    // Calls onNewIntent as the system would for a search picked from the suggestions.
    chooser.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.EXTRA_DATA_KEY, suggestionData));
  }

  @Test
  public void chooseADriveStoreOfTheCountry()
  {
    // No stores show until the edit button is pressed; after that, the stores of the session's
    // country are listed.
    assertNames(List.of());
    chooser.findViewById(R.id.store_chooser_button_edit).performClick();
    assertNames(List.of("Dralera Direct Cloche d'Or", "Dralera Direct Wiltz", "Dralera Ettelbruck", "Dralera Grevenmacher", "Dralera Market Esch",
        "Dralera Mondorf"));
    // Suggestion data made of the prefix and a text searches by that text: "moselle" matches one
    // store.
    search(StoreChooserActivity.PROVIDER_SUGGESTION_PREFIX + "moselle");
    assertNames(List.of("Dralera Grevenmacher"));
    // A typed query has no tag
    chooser.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "wiltz"));
    assertNames(List.of("Dralera Direct Wiltz"));
    // Suggestion data made of store ids separated by spaces lists exactly those stores.
    search("24064706 24064712");
    assertNames(List.of("Dralera Direct Wiltz", "Dralera Market Esch"));

    // The header is the first row
    final ListView listView = chooser.getWrappedListView().getListView();
    // With the header at position 0, position 2 is the second listed store; the dialog's positive
    // button confirms it.
    listView.performItemClick(listView.getAdapter().getView(2, null, listView), 2, 2);
    AppDriver.settle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
    assertEquals("24064706", StoreChooserActivity.getStoreUID(AppDriver.getPreferences()));
    // A store picked here is saved as the store, but not marked as the default one.
    assertFalse(StoreChooserActivity.isDefaultStoreSet(AppDriver.getPreferences()));
    assertTrue(AppDriver.getPreferences().getBoolean("ForcedSynchronizationPreference", false));
    final Intent calling = AppDriver.nextStartedActivity();
    assertEquals(CALLING_INTENT.getComponent(), calling.getComponent());
    // The calling screen is started again with CLEAR_TOP, and the store change is broadcast as the
    // last broadcast.
    assertTrue((calling.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    assertEquals(StoreChooserActivity.CHANGED_STORE_ACTION, broadcasts.get(broadcasts.size() - 1).getAction());
    assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    assertTrue(chooser.isFinishing());
  }

  @Test
  public void locateTheDeviceWithinTenSeconds()
  {
    final ShadowLocationManager locationManager = shadowOf((LocationManager) chooser.getSystemService(Context.LOCATION_SERVICE));
    // The network provider is on but sends no location, so after 10 seconds the chooser gives up
    // with a toast and lists nothing.
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    chooser.findViewById(R.id.store_chooser_button_locate).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(chooser.getString(R.string.StoreChooser_toast_geoLocationTimedOut), ShadowToast.getTextOfLatestToast());
    assertNames(List.of());
    chooser.findViewById(R.id.store_chooser_button_locate).performClick();
    // On the second attempt a location arrives, and the stores are listed nearest first, with
    // distances in km.
    locationManager.simulateLocation(StoreLocatorGroupActivityTest.fix(49.85, 6.10, 0));
    final List<String> nearest = StoreLocatorGroupActivityTest.awaitRows(chooser, R.id.store_name, names -> names.size() > 0);
    assertEquals(List.of("Dralera Ettelbruck", "Dralera Direct Wiltz"), nearest.subList(0, 2));
    assertTrue(StoreLocatorGroupActivityTest.rows(chooser, R.id.store_distance).get(0).endsWith("km"));
  }

  private static List<String> suggestions(String query)
  {
    // Queries the suggestion URI with the selection " ?" and the text as its argument.
    final Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
        Uri.parse("content://lu.dralera.provider.StoreProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] { query }, null);
    final List<String> rows = new ArrayList<String>();
    while (cursor.moveToNext() == true)
    {
      // Each row becomes "text|extra data"; the extra data is what a search sends back as
      // suggestion data.
      rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
          + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
    }
    cursor.close();
    return rows;
  }

  @Test
  public void suggestTheTextAndTheKeysOfTheStoresOfTheCountry()
  {
    // The keys are built for the remembered country, so they are rebuilt after the country changes
    // to BE; from then on, store names matching "arl" are suggested with their ids.
    StoreProvider.initializeKeys();
    assertEquals(List.of("mosel|SUG_mosel", "moselle|24064715 24064716"), suggestions("mosel"));
    assertEquals(List.of("arl|SUG_arl"), suggestions("arl"));
    DraleraApplication.rememberCountry(AppDriver.getPreferences(), "BE");
    StoreProvider.initializeKeys();
    assertEquals(List.of("arl|SUG_arl", "Arlon|24064801", "Dralera Arlon|24064801"), suggestions("arl"));
  }

}
