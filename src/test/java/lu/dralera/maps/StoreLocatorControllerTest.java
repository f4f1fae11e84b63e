/*
 * Calls StoreLocatorController's filters directly on stores built in the test. filterStoresByType
 * is checked against the slot map from initSortStoresHashMap, and filterStoresByOpening against a
 * clock fixed through SystemClock. searchStores is checked against post codes, cities and tags,
 * and getGeoCodeAddress against places fed to FedGeocoder. The helpers fill only the store fields
 * each filter reads.
 */
package lu.dralera.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import com.google.android.maps.GeoPoint;

import dalvalix.dralera.mobile.service.contract.model.SrvDayOpeningTime;
import dalvalix.dralera.mobile.service.contract.model.SrvOpeningTime;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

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

  /**
   * Starts with an empty opening-time list so opens can append days to it.
   */
  private static SrvStore store(String uid, String type, boolean takeGo)
  {
    final SrvStore store = new SrvStore();
    store.UID = uid;
    store.Type = type;
    store.IsTakeGo = takeGo;
    store.OpeningTimes = new ArrayList<SrvDayOpeningTime>();
    return store;
  }

  /**
   * @param slots begin and end, in turn
   */
  private static SrvStore opens(SrvStore store, int dayOfWeek, String... slots)
  {
    // Appends one day per call, so chaining opens twice gives a store with two days, as
    // tuesdayAndSunday has.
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

  private static SrvStore at(String uid, String postCode, String city, String tags)
  {
    // Type "1" and not take-and-go, so the stores differ only in the searched fields.
    final SrvStore store = store(uid, "1", false);
    store.PostCode = postCode;
    store.City = city;
    store.SearchTags = tags;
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
    final List<SrvStore> stores = List.of(store("a", "1", false), store("b", "6", false), store("c", "3", true), store("d", null, false));
    final Map<Integer, Boolean> slots = controller.initSortStoresHashMap();
    // With the initial map a, b and c pass, while d, which has no type, does not.
    assertEquals(List.of("a", "b", "c"), uids(controller.filterStoresByType(stores, slots)));
    // Type 1 sits in slot 7, type 6 in slot 1
    slots.put(7, false);
    // Turning slot 7 off removes a, whose type is 1.
    assertEquals(List.of("b", "c"), uids(controller.filterStoresByType(stores, slots)));
    slots.put(1, false);
    // Type 3 sits in slot 4, but a take-and-go store passes while slot 0 is on
    slots.put(4, false);
    // With slots 7, 1 and 4 off, a and b are gone, and c stays through slot 0 although its own
    // slot 4 is off.
    assertEquals(List.of("c"), uids(controller.filterStoresByType(stores, slots)));
    slots.put(0, false);
    // Turning slot 0 off as well removes c, leaving nothing.
    assertEquals(List.of(), uids(controller.filterStoresByType(stores, slots)));
  }

  @Test
  public void openNowNeedsTodayWithASlotStrictlyAroundNowAndSundayADaySeven()
  {
    // A Wednesday, 10:00 (Time.weekDay 3)
    final Calendar wednesday = Calendar.getInstance();
    wednesday.set(2026, Calendar.JANUARY, 7, 10, 0, 0);
    // The clock is set through SystemClock so the controller's now is this Wednesday morning.
    SystemClock.setCurrentTimeMillis(wednesday.getTimeInMillis());
    final List<SrvStore> stores = List.of(opens(store("open", "1", false), 3, "08:00", "20:00"), opens(store("opensAtTen", "1", false), 3,
        "10:00", "12:00"), opens(store("lunchBreak", "1", false), 3, "08:00", "09:00", "13:00", "18:00"), opens(store("afternoon", "1", false), 3,
        "08:00", "09:00", "09:30", "18:00"), opens(store("unreadable", "1", false), 3, "closed", "closed", "08:00", "20:00"), opens(opens(store(
        "tuesdayAndSunday", "1", false), 2, "08:00", "20:00"), 7, "08:00", "12:00"));
    // At 10:00 "open" (08:00-20:00) and "afternoon" (09:30-18:00) pass. "opensAtTen" fails because
    // a slot beginning at exactly 10:00 does not count. "lunchBreak" is between its two slots.
    // "unreadable" fails although its second slot covers 10:00. "tuesdayAndSunday" has no
    // Wednesday.
    assertEquals(List.of("open", "afternoon"), uids(controller.filterStoresByOpening(stores, "filterOpenNow")));
    // Only tuesdayAndSunday has a day numbered 7.
    assertEquals(List.of("tuesdayAndSunday"), uids(controller.filterStoresByOpening(stores, "filterOpenSunday")));
    // filterOpenAll returns a list equal to its input.
    assertEquals(stores, controller.filterStoresByOpening(stores, "filterOpenAll"));
    // A Sunday, 10:00 (Time.weekDay 0)
    final Calendar sunday = Calendar.getInstance();
    sunday.set(2026, Calendar.JANUARY, 11, 10, 0, 0);
    SystemClock.setCurrentTimeMillis(sunday.getTimeInMillis());
    // On Sunday at 10:00, weekday 0 is looked up as day 7, where the 08:00-12:00 slot makes
    // tuesdayAndSunday open.
    assertEquals(List.of("tuesdayAndSunday"), uids(controller.filterStoresByOpening(stores, "filterOpenNow")));
  }

  @Test
  public void aNumberMatchesThePostCodeExactlyAndATextTheCityOrTheTags()
  {
    final List<SrvStore> stores = List.of(at("arlon", "6700", "Arlon", "arlon belge"), at("bastogne", "6600", "Bastogne", "bastogne ardenne"), at(
        "esch", "L-4011", "Esch-sur-Alzette", null));
    // A number must equal the post code: "6700" finds Arlon, "670" finds nothing.
    assertEquals(List.of("arlon"), uids(controller.searchStores(stores, "6700")));
    assertEquals(List.of(), uids(controller.searchStores(stores, "670")));
    // Text matching ignores case: "BASTOGNE" finds Bastogne.
    assertEquals(List.of("bastogne"), uids(controller.searchStores(stores, "BASTOGNE")));
    // "esch" finds nothing; it is only part of the city, and that store has no tags.
    assertEquals(List.of(), uids(controller.searchStores(stores, "esch")));
    // "Ardenne" matches a word of Bastogne's tags in another case.
    assertEquals(List.of("bastogne"), uids(controller.searchStores(stores, "Ardenne")));
  }

  @Test
  public void theGeocoderKeepsOnlyAPlaceInLuxembourg()
  {
    FedGeocoder.feed("Mamer, luxembourg", "LU", 49.6275, 6.0239);
    FedGeocoder.feed("Namur, luxembourg", "BE", 50.4669, 4.8675);
    // The controller asks for "Mamer, luxembourg", the name fed above, and turns the degrees into
    // microdegrees: 49.6275 × 1,000,000 = 49627500.
    final GeoPoint point = controller.getGeoCodeAddress("Mamer", RuntimeEnvironment.getApplication(), "LU");
    assertEquals(49627500, point.getLatitudeE6());
    assertEquals(6023900, point.getLongitudeE6());
    // Namur is found but its country code BE is not LU, so null; an unknown place yields no
    // address and null as well.
    assertNull(controller.getGeoCodeAddress("Namur", RuntimeEnvironment.getApplication(), "LU"));
    assertNull(controller.getGeoCodeAddress("Nowhere", RuntimeEnvironment.getApplication(), "LU"));
  }

}
