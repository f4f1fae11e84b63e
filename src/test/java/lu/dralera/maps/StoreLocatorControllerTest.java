package lu.dralera.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;

import com.google.android.maps.GeoPoint;

import dalvalix.dralera.mobile.service.contract.model.SrvDayOpeningTime;
import dalvalix.dralera.mobile.service.contract.model.SrvOpeningTime;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The filtering rules of the store locator where they branch.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLocatorControllerTest
{

  private final StoreLocatorController controller = new StoreLocatorController();

  @Before
  public void clearPlaces()
  {
    FedGeocoder.places.clear();
  }

  static SrvStore store(String uid, String type, boolean takeGo, String postCode, String city, String tags, double latitude, double longitude)
  {
    final SrvStore store = new SrvStore();
    store.UID = uid;
    store.Name = "Store " + uid;
    store.Type = type;
    store.IsTakeGo = takeGo;
    store.PostCode = postCode;
    store.City = city;
    store.SearchTags = tags;
    store.Latitude = latitude;
    store.Longitude = longitude;
    store.OpeningTimes = new ArrayList<SrvDayOpeningTime>();
    return store;
  }

  /**
   * @param slots begin and end, in turn
   */
  static SrvStore opens(SrvStore store, int dayOfWeek, String... slots)
  {
    final SrvDayOpeningTime day = new SrvDayOpeningTime();
    day.DayOfWeek = dayOfWeek;
    day.OpeningTimes = new ArrayList<SrvOpeningTime>();
    for (int index = 0; index < slots.length; index += 2)
    {
      final SrvOpeningTime slot = new SrvOpeningTime();
      slot.Begin = slots[index];
      slot.End = slots[index + 1];
      day.OpeningTimes.add(slot);
    }
    store.OpeningTimes.add(day);
    return store;
  }

  private static List<String> uids(List<SrvStore> stores)
  {
    final List<String> uids = new ArrayList<String>();
    for (SrvStore store : stores)
    {
      uids.add(store.UID);
    }
    return uids;
  }

  @Test
  public void typeCodesGoToTheirSlotsAndTakeGoStoresFollowSlotZero()
  {
    final List<SrvStore> stores = Arrays.asList(store("a", "1", false, null, null, null, 0, 0), store("b", "6", false, null, null, null, 0, 0),
        store("c", "3", true, null, null, null, 0, 0), store("d", null, false, null, null, null, 0, 0));
    final Map<Integer, Boolean> slots = controller.initSortStoresHashMap();
    assertEquals(Arrays.asList("a", "b", "c"), uids(controller.filterStoresByType(stores, slots)));
    // Type 1 sits in slot 7, type 6 in slot 1
    slots.put(7, false);
    assertEquals(Arrays.asList("b", "c"), uids(controller.filterStoresByType(stores, slots)));
    slots.put(1, false);
    // Type 3 sits in slot 4, but a take-and-go store passes while slot 0 is on
    slots.put(4, false);
    assertEquals(Arrays.asList("c"), uids(controller.filterStoresByType(stores, slots)));
    slots.put(0, false);
    assertEquals(Arrays.asList(), uids(controller.filterStoresByType(stores, slots)));
  }

  @Test
  public void openNowNeedsTodayWithASlotStrictlyAroundNowAndSundayADaySeven()
  {
    // A Wednesday, 10:00 (Time.weekDay 3)
    final Calendar wednesday = Calendar.getInstance();
    wednesday.set(2026, Calendar.JANUARY, 7, 10, 0, 0);
    wednesday.set(Calendar.MILLISECOND, 0);
    SystemClock.setCurrentTimeMillis(wednesday.getTimeInMillis());
    final List<SrvStore> stores = Arrays.asList(opens(store("open", "1", false, null, null, null, 0, 0), 3, "08:00", "20:00"),
        opens(store("opensAtTen", "1", false, null, null, null, 0, 0), 3, "10:00", "12:00"),
        opens(store("lunchBreak", "1", false, null, null, null, 0, 0), 3, "08:00", "09:00", "13:00", "18:00"),
        opens(store("afternoon", "1", false, null, null, null, 0, 0), 3, "08:00", "09:00", "09:30", "18:00"),
        opens(store("unreadable", "1", false, null, null, null, 0, 0), 3, "closed", "closed", "08:00", "20:00"),
        opens(opens(store("tuesdayAndSunday", "1", false, null, null, null, 0, 0), 2, "08:00", "20:00"), 7, "08:00", "12:00"));
    assertEquals(Arrays.asList("open", "afternoon"), uids(controller.filterStoresByOpening(stores, "filterOpenNow")));
    assertEquals(Arrays.asList("tuesdayAndSunday"), uids(controller.filterStoresByOpening(stores, "filterOpenSunday")));
    assertSame(stores, controller.filterStoresByOpening(stores, "filterOpenAll"));
  }

  @Test
  public void aNumberMatchesThePostCodeExactlyAndATextTheCityOrTheTags()
  {
    final List<SrvStore> stores = Arrays.asList(store("arlon", "1", false, "6700", "Arlon", "arlon belge", 0, 0),
        store("bastogne", "4", false, "6600", "Bastogne", "bastogne ardenne", 0, 0), store("esch", "3", false, "L-4011", "Esch-sur-Alzette", null, 0, 0));
    assertEquals(Arrays.asList("arlon"), uids(controller.searchStores(stores, "6700")));
    assertEquals(Arrays.asList(), uids(controller.searchStores(stores, "670")));
    assertEquals(Arrays.asList("bastogne"), uids(controller.searchStores(stores, "BASTOGNE")));
    assertEquals(Arrays.asList(), uids(controller.searchStores(stores, "esch")));
    assertEquals(Arrays.asList("bastogne"), uids(controller.searchStores(stores, "Ardenne")));
  }

  @Test
  public void theGeocoderKeepsOnlyAPlaceInLuxembourg()
  {
    FedGeocoder.feed("Mamer, luxembourg", "LU", 49.6275, 6.0239);
    FedGeocoder.feed("Namur, luxembourg", "BE", 50.4669, 4.8675);
    final GeoPoint point = controller.getGeoCodeAddress("Mamer", RuntimeEnvironment.getApplication(), "LU");
    assertEquals(49627500, point.getLatitudeE6());
    assertEquals(6023900, point.getLongitudeE6());
    assertNull(controller.getGeoCodeAddress("Namur", RuntimeEnvironment.getApplication(), "LU"));
    assertNull(controller.getGeoCodeAddress("Nowhere", RuntimeEnvironment.getApplication(), "LU"));
  }

  @Test
  public void nearestFirstFromTheQueriedPlaceElseFromTheUser()
  {
    final List<SrvStore> stores = new ArrayList<SrvStore>(Arrays.asList(store("wiltz", "1", false, null, null, null, 49.9661, 5.9325),
        store("esch", "1", false, null, null, null, 49.4958, 5.9806), store("mersch", "1", false, null, null, null, 49.7489, 6.1061)));
    final StoreLocatorContext context = new StoreLocatorContext("filterOpenAll", controller.initSortStoresHashMap());
    // The user is in Ettelbruck
    context.setUserLocationLatitude(49.8475);
    context.setUserLocationLongitude(6.1042);
    assertEquals(Arrays.asList("mersch", "wiltz", "esch"), uids(controller.sortStores(stores, "sortByDistance", context)));
    // The query is about Dudelange
    context.setQueryLocationLatitude(49.4806);
    context.setQueryLocationLongitude(6.0875);
    assertEquals(Arrays.asList("esch", "mersch", "wiltz"), uids(controller.sortStores(stores, "sortByDistance", context)));
  }

}
