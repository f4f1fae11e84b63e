package lu.dralera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import lu.dralera.maps.FedGeocoder;
import lu.dralera.maps.StoreLocatorContext;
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
import org.xmlpull.v1.XmlPullParser;

import stubs.mws.MobileServiceStub;

/**
 * Finding a store: the map and the list, their filters, the search and the location.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLocatorGroupActivityTest
{

  private StoreLocatorGroupActivity group;

  @Before
  public void startLocator()
      throws Exception
  {
    // places is static and would otherwise carry one test's fed places into the next.
    FedGeocoder.places.clear();
    AppDriver.startService();
    AppDriver.setFirstRunOver();
    DraleraServices.getInstance().openSession("deviceID", "1,0", "fr-LU", true);
    group = (StoreLocatorGroupActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), StoreLocatorGroupActivity.class));
  }

  @After
  public void stopService()
  {
    // Some tests switch offline. The Connectivity singleton outlives the test, so it is put back
    // online here.
    Connectivity.getInstance().setOnline(true);
    AppDriver.stopService();
  }

  static List<String> rows(Activity listActivity, int textViewId)
  {
    // getView with a null view builds every row afresh, so rows off screen are read too.
    final ListView listView = ((DraleraListActivity) listActivity).getWrappedListView().getListView();
    final List<String> texts = new ArrayList<String>();
    for (int index = 0; index < listView.getAdapter().getCount(); index++)
    {
      final TextView textView = (TextView) listView.getAdapter().getView(index, null, listView).findViewById(textViewId);
      // Rows that lack this text view are skipped.
      if (textView != null)
      {
        texts.add(textView.getText().toString());
      }
    }
    return texts;
  }

  /**
   * Settles until the condition holds, 20 s at most: under load, a background retrieval may start once the main looper is idle.
   */
  static void await(BooleanSupplier condition)
  {
    // Reaching the deadline does not fail the test. Each caller asserts afterwards, and that
    // assertion reports the failure.
    final long deadline = System.currentTimeMillis() + 20000;
    while (condition.getAsBoolean() == false && System.currentTimeMillis() < deadline)
    {
      AppDriver.settle();
    }
  }

  static List<String> awaitRows(Activity listActivity, int textViewId, Predicate<List<String>> accepted)
  {
    await(() -> accepted.test(rows(listActivity, textViewId)));
    // The rows are read once more, because await returns nothing.
    return rows(listActivity, textViewId);
  }

  static Location fix(double latitude, double longitude, long age)
  {
    final Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    // The accuracy is fixed so that only the age decides whether a fix is taken.
    location.setAccuracy(50);
    // The age is in milliseconds before now. For example, 20 * 60 * 1000 makes a fix 20 minutes
    // old.
    location.setTime(System.currentTimeMillis() - age);
    return location;
  }

  private static int visiblePins(MapView mapView)
  {
    int pins = 0;
    for (int index = 0; index < mapView.getChildCount(); index++)
    {
      // Every child of the map counts, and only a VISIBLE one is a pin. Filtered-out stores stay
      // as GONE children.
      pins += mapView.getChildAt(index).getVisibility() == View.VISIBLE ? 1 : 0;
    }
    return pins;
  }

  private ShadowLocationManager locationManager()
  {
    return shadowOf((LocationManager) group.getSystemService(Context.LOCATION_SERVICE));
  }

  private Activity current()
  {
    // The group hosts the map and the list as child activities. This returns whichever one is
    // shown.
    return group.getLocalActivityManager().getCurrentActivity();
  }

  private void click(int viewId)
  {
    group.findViewById(viewId).performClick();
    AppDriver.settle();
  }

  private void showList()
  {
    // action1 switches between the map and the list.
    group.getAggregate().getAttributes().action1.performClick();
    AppDriver.settle();
    assertEquals(StoreLocatorListActivity.class, current().getClass());
  }

  @Test
  public void searchAStoreInTheList()
  {
    // The locator opens on the map.
    assertEquals(StoreLocatorMapActivity.class.getName(), group.getCurrentActivityId());
    showList();
    // Unfiltered, the list shows all 22 stores of the stubbed shop.
    assertEquals(22, awaitRows(current(), R.id.store_name, rows -> rows.size() == 22).size());
    group.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.USER_QUERY, "moselle"));
    // Take-and-go stores first
    final List<String> moselle = List.of("Dralera Grevenmacher", "Dralera Remich");
    assertEquals(moselle, awaitRows(current(), R.id.store_name, moselle::equals));
    // Too few stores by name: the nearest stores of the place
    FedGeocoder.feed("Mamer, luxembourg", "LU", 49.6275, 6.0239);
    group.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.USER_QUERY, "Mamer"));
    // Exactly LIMIT_NUMBER_RESULTS_GEOCODING rows come back, nearest to the fed point first.
    final List<String> names = awaitRows(current(), R.id.store_name, rows -> rows.size() == Constants.LIMIT_NUMBER_RESULTS_GEOCODING);
    assertEquals(Constants.LIMIT_NUMBER_RESULTS_GEOCODING, names.size());
    assertEquals(List.of("Dralera Strassen", "Dralera Bertrange"), names.subList(0, 2));
  }

  @Test
  public void aPickedSuggestionSearchesByItsText()
      throws Exception
  {
    // The suggestions as the locator's searchable asks for them
    final XmlResourceParser searchable = group.getResources().getXml(R.xml.store_searchable);
    // This skips to the first start tag, the searchable element whose attributes name the
    // suggestion provider.
    while (searchable.next() != XmlPullParser.START_TAG)
    {
    }
    final String android = "http://schemas.android.com/apk/res/android";
    final Cursor suggestions = group.getContentResolver().query(Uri.parse("content://" + searchable.getAttributeValue(android, "searchSuggestAuthority")
        + "/" + searchable.getAttributeValue(android, "searchSuggestPath") + "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?",
        new String[] { "mosel" }, null);
    // Row 1 of the suggestions for "mosel" is "moselle".
    suggestions.moveToPosition(1);
    assertEquals("moselle", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    showList();
    // The extra data of the picked suggestion is sent along with the typed "mosel". The search
    // must follow the suggestion and give the same stores as "moselle".
    group.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.USER_QUERY, "mosel").putExtra(SearchManager.EXTRA_DATA_KEY,
        suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))));
    final List<String> moselle = List.of("Dralera Grevenmacher", "Dralera Remich");
    assertEquals(moselle, awaitRows(current(), R.id.store_name, moselle::equals));
  }

  @Test
  public void theMapPinsTheFilteredStoresAndItsBalloonOpensTheDetail()
  {
    final MapView mapView = ((StoreLocatorMapActivity) current()).getMapView();
    // Under the starting filter this store's pin is hidden. The Sunday filter brings it in among
    // six.
    assertEquals(View.GONE, mapView.findViewWithTag("24064709").getVisibility());
    click(R.id.openingSunday);
    await(() -> visiblePins(mapView) == 6);
    assertEquals(6, visiblePins(mapView));
    mapView.findViewWithTag("24064709").findViewById(R.id.store_locator_pin).performClick();
    final View balloon = ((StoreLocatorMapActivity) current()).balloonView;
    assertEquals("Dralera Dudelange", ((TextView) balloon.findViewById(R.id.textview_name)).getText().toString());
    balloon.performClick();
    // The balloon hands the whole store to the detail screen under "storeObj", not just its
    // identifier.
    assertEquals("24064709", ((SrvStore) AppDriver.nextStartedActivity().getSerializableExtra("storeObj")).UID);
    locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(49.85, 6.10, 0));
    click(R.id.userGeoPosition);
    // The user's position gets a pin of its own, tagged "PinGeoLocationView".
    assertNotNull(mapView.findViewWithTag("PinGeoLocationView"));
  }

  @Test
  public void aMapWithoutContextFiltersAllStoresAndAFruitlessSearchKeepsTheMapInPlace()
      throws Exception
  {
    // Started outside the group, this map has no context of its own. It is filtered only through
    // the broadcast below.
    final MapView mapView = ((StoreLocatorMapActivity) AppDriver.start(new Intent(group, StoreLocatorMapActivity.class))).getMapView();
    assertEquals(View.GONE, mapView.findViewWithTag("24064709").getVisibility());
    group.sendBroadcast(new Intent("filterOpenSunday").putExtra("storeLocatorContext", new StoreLocatorContext("filterOpenSunday",
        StoreLocatorGroupActivity.storeLocatorController.initSortStoresHashMap())));
    await(() -> visiblePins(mapView) == 6);
    assertEquals(6, visiblePins(mapView));
    // Neither a store nor a place of that name
    group.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.USER_QUERY, "nowhere"));
    AppDriver.settle();
    final Field center = MapView.class.getDeclaredField("center");
    center.setAccessible(true);
    // The map centre stays at latitude 49.8078 (49807800 in E6), so a search that finds nothing
    // leaves the map where it was.
    assertEquals(49807800, ((GeoPoint) center.get(mapView)).getLatitudeE6());
  }

  /**
   * A shop of five stores, the last of which has no coordinates.
   */
  @Test
  public void fewerStoresThanTheLimitAreAllSortedAroundTheSearchedPlace()
      throws Exception
  {
    // The stub's store list is reached by reflection through the static field shop and then its
    // data.
    final Field shopField = MobileServiceStub.class.getDeclaredField("shop");
    shopField.setAccessible(true);
    final Field dataField = shopField.get(null).getClass().getDeclaredField("data");
    dataField.setAccessible(true);
    final Object data = dataField.get(shopField.get(null));
    @SuppressWarnings("unchecked")
    final List<SrvStore> stores = (List<SrvStore>) data.getClass().getField("Stores").get(data);
    // Only the first five stores are kept, and the fifth loses its coordinates.
    stores.subList(5, stores.size()).clear();
    stores.get(4).Latitude = null;
    stores.get(4).Longitude = null;
    // The stores are loaded while still online. The new group, started offline, then has to work
    // from them.
    DraleraServices.getInstance().getStores(false);
    Connectivity.getInstance().setOnline(false);
    group = (StoreLocatorGroupActivity) AppDriver.start(new Intent(group, StoreLocatorGroupActivity.class));
    FedGeocoder.feed("Mamer, luxembourg", "LU", 49.6275, 6.0239);
    group.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.USER_QUERY, "Mamer"));
    // Fewer stores than the limit all come back, ordered by their distance from the fed point of
    // Mamer.
    final List<String> nearest = List.of("Dralera Bertrange", "Dralera Kirchberg", "Dralera Market Esch", "Dralera Arlon", "Dralera Express Bastogne");
    assertEquals(nearest, awaitRows(current(), R.id.store_name, nearest::equals));

    Connectivity.getInstance().setOnline(true);
    group.getAggregate().getAttributes().action1.performClick();
    final MapView mapView = ((StoreLocatorMapActivity) current()).getMapView();
    // The pins appear after a background retrieval, so the test waits for them.
    await(() -> mapView.findViewWithTag("24064801") != null);
    assertNotNull(mapView.findViewWithTag("24064801"));
    assertNull(mapView.findViewWithTag("24064802"));
    group.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.USER_QUERY, "Mamer"));
    AppDriver.settle();
    // A search on the map switches the locator into its geocoding filter mode.
    assertEquals(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING, group.storeLocatorContext.getCurrentFilterMode());
  }

  @Test
  public void theTypeFilterKeepsTheCheckedTypes()
  {
    showList();
    click(R.id.filterStoreType);
    final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // Everything is deselected first, so only the type clicked next stays checked.
    dialog.findViewById(R.id.store_filter_deselectall).performClick();
    // The supermarkets sit in slot 1, the stores of type 6
    final ListView types = dialog.getListView();
    // The item is clicked at position 1 with id 1, which toggles slot 1.
    types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    final List<String> supermarkets = List.of("Dralera Dudelange", "Dralera Mersch");
    assertEquals(supermarkets, awaitRows(current(), R.id.store_name, supermarkets::equals));
  }

  @Test
  public void locateTheUserAndListTheNearestStores()
  {
    showList();
    final ShadowLocationManager locationManager = locationManager();
    // With both providers off, locating the user offers to open the location settings.
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    click(R.id.userGeoPosition);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, AppDriver.nextStartedActivity().getAction());

    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    // A fix older than 15 minutes is not taken
    locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(49.9661, 5.9325, 20 * 60 * 1000));
    click(R.id.userGeoPosition);
    // The 20-minute-old fix is refused, so no distance is shown until a fresh one arrives.
    assertEquals("", rows(current(), R.id.store_distance).get(0));
    // simulateLocation delivers a fix to the registered listeners as if it had just been measured.
    locationManager.simulateLocation(fix(49.85, 6.10, 0));
    final List<String> names = awaitRows(current(), R.id.store_name, rows -> rows.size() == Constants.LIMIT_NUMBER_RESULTS);
    assertEquals(Constants.LIMIT_NUMBER_RESULTS, names.size());
    assertEquals(List.of("Dralera Ettelbruck", "Dralera Diekirch", "Dralera Mersch"), names.subList(0, 3));
    // The nearest store is under 1 km away. The decimal separator follows the locale.
    assertTrue(rows(current(), R.id.store_distance).get(0).matches("0[.,]\\d\\dkm"));
  }

  @Test
  public void theFavoriteStoreOpensOnlineAndTheMapIsRefusedOffline()
  {
    click(R.id.myFavorite);
    // With no favourite stored, the button starts nothing.
    assertNull(AppDriver.nextStartedActivity());
    // commit writes synchronously, so the next click already reads the favourite.
    AppDriver.getPreferences().edit().putString("favoriteStoreID", "24064710").commit();
    click(R.id.myFavorite);
    final Intent detail = AppDriver.nextStartedActivity();
    assertEquals(StoreLocatorDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals("24064710", detail.getStringExtra("storeId"));

    showList();
    // Offline, the map is refused: the list stays and a toast explains why.
    Connectivity.getInstance().setOnline(false);
    group.getAggregate().getAttributes().action1.performClick();
    assertEquals(StoreLocatorListActivity.class, current().getClass());
    assertEquals(group.getString(R.string.connectivityProblem), ShadowToast.getTextOfLatestToast());
  }

}
