/*
 * Stateless helper methods for the store locator that filter and order lists of SrvStore. Stores
 * can be narrowed by text or postcode, by opening rules, by type slot, by take-go flag or by
 * country, and geocoding turns a typed place into a GeoPoint. Each filter builds a new list,
 * except that filterOpenAll returns the caller's list itself and sortStores sorts the given list
 * in place and returns it. The opening-time helpers share getFormattedTime, which turns "HH:MM"
 * into a Time on today's date, so every comparison is made within the current day. Distance
 * sorting and take-go ordering depend on a StoreLocatorContext.
 */
package lu.dralera.maps;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.text.format.Time;

import com.google.android.maps.GeoPoint;

import dalvalix.dralera.mobile.service.contract.model.SrvDayOpeningTime;
import dalvalix.dralera.mobile.service.contract.model.SrvOpeningTime;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StoreLocatorController {

	/**
	 * Filter out the stores to match the query
	 *
	 */
	public List<SrvStore> searchStores(List<SrvStore> storeList, String query) {
		List<SrvStore> filteredStore = new ArrayList<SrvStore>();
		// A query that parses as an int is treated as a postcode and must equal PostCode exactly,
		// so "1234" matches only that code; any other query keeps stores whose city equals it or
		// whose search tags contain it, both ignoring case in the default locale.
		boolean isQueryZipCode = isQueryZipCode(query);

		if (isQueryZipCode) {
			for (SrvStore store : storeList) {
				if (store.PostCode != null
						&& store.PostCode.equals(query)) {
					filteredStore.add(store);
				}
			}
		} else {
			for (SrvStore store : storeList) {
				// Match on city name or search tags
				if ((store.City != null && store.City.toLowerCase(
						Locale.getDefault()).equals(query.toLowerCase(
								Locale.getDefault()))) || 
								(store.SearchTags != null && store.SearchTags.toLowerCase(
										Locale.getDefault()).contains(query.toLowerCase(
												Locale.getDefault())))) {
					filteredStore.add(store);
				}
			}
		}

		return filteredStore;
	}
	
	/**
	 * Geocode an address, append countries comps
	 *
	 */
	public GeoPoint getGeoCodeAddress(String query, Context context, String country) {
		final String defaultCountry = "luxembourg";
		Geocoder geoCoder = new Geocoder(context);
		
		try {
			 // Requests at most one match for the query followed by ", luxembourg", so "Main
			 // Street" is looked up as "Main Street, luxembourg".
			 List<Address> geoCoderResult = geoCoder.getFromLocationName(query+", "+defaultCountry, 1);
			 
			 if(geoCoderResult.size()>0) {
				   Address address = geoCoderResult.get(0);
				   
				   // Only a result with country code LU in any case is returned, as microdegrees
				   // for GeoPoint, e.g. latitude 49.5 becomes 49500000 with the int cast dropping
				   // any fraction; other countries, no result or an IOException give null.
				   if (address.getCountryCode().equalsIgnoreCase("LU")) {
					   return new GeoPoint (
							   (int) (address.getLatitude() * 1E6), 
							   (int) (address.getLongitude() * 1E6));
				   }
			 }
		} catch (IOException e) {
			//service not available
		} 
		
		return null;
	}

	/** No filtering by service: always false **/
	public boolean isFiltered(int serviceId) {
		return false;
	}

	/**
	 * Filter stores by opening conditions
	 */
	public List<SrvStore> filterStoresByOpening(List<SrvStore> storeList,
			String action) {
		List<SrvStore> filteredStore = new ArrayList<SrvStore>();

		Time todayTime = new Time();
		todayTime.setToNow();

		// action must be non-null; "filterOpenAll" hands back the caller's own list, and an action
		// other than the three known ones yields an empty list.
		if (action.equals("filterOpenAll")) {
			filteredStore = storeList;
		} else {

			for (SrvStore store : storeList) {
				if (store.OpeningTimes != null) {
					// A store is added once per matching day entry, so one listing two entries for
					// the same day appears twice in the result.
					for (SrvDayOpeningTime dayOpeningTime : store.OpeningTimes) {

						// The Sunday filter keeps any store with a day-7 entry whatever its hours;
						// the now filter maps store days onto Time.weekDay with % 7, so 7 becomes
						// 0 and 3 stays 3, then checks that day's slots.
						if (action.equals("filterOpenSunday")
								&& dayOpeningTime.DayOfWeek == 7) {
								filteredStore.add(store);
						} else if (action.equals("filterOpenNow") &&
									// Sunday is day 7 of the stores and day 0 of Time.weekDay
									dayOpeningTime.DayOfWeek % 7 == todayTime.weekDay) {
							List<SrvOpeningTime> openingTimes = dayOpeningTime
									.getOpeningTimes();
								if (checkOpeningTimes(openingTimes, todayTime)) {
									filteredStore.add(store);
								}
						}
					}
				}
			}
		}

		return filteredStore;
	}

	/**
	 * Check if a specific store is opened by looping through its defined timeline
	 *
	 */
	private boolean checkOpeningTimes(List<SrvOpeningTime> openingTimes,
			Time todayTime) {
		boolean result = false;
		Time closingTime = new Time();
		Time openingTime = new Time();

		// Slots are tried in order and the first one strictly containing now decides; bounds are
		// exclusive, e.g. slot 09:00–12:00 at 10:30 is open but at exactly 09:00:00 is not. Both
		// ends are placed on today's date, so a slot such as 18:00–02:00 never matches.
		for (SrvOpeningTime openingTimeRaw : openingTimes) {

			if (openingTimeRaw.Begin.contains(":") && openingTimeRaw.End.contains(":")) {

				openingTime = getFormattedTime(openingTimeRaw.Begin);
				closingTime = getFormattedTime(openingTimeRaw.End);

				if (openingTime.before(todayTime) && closingTime.after(todayTime)) {
					result = true;
					break;
				}
			} else {
				// A slot whose Begin or End lacks a colon ends the scan, so the slots after it are
				// never checked.
				break;
			}
		}

		return result;
	}

	/**
	 * Stores can have 0.x opening timelines (AM/PM), define the associated
	 * timelines
	 *
	 */
	public Map<Integer, SrvOpeningTime> getOpeningTimeWindow(
			List<SrvOpeningTime> openingTimes) {

		Map<Integer, SrvOpeningTime> mapOpeningWindows = new HashMap<Integer, SrvOpeningTime>();
		Time noonTime = getFormattedTime("12:00");
		Time openingTime = new Time();
		Time closingTime = new Time();

		// Key 0 is the morning window and key 1 the afternoon. A single slot spanning noon is
		// split at 12:00, e.g. 09:00–18:00 gives 0 as 09:00–12:00 and 1 as 12:00–18:00. Two slots
		// are taken in list order, while zero or more than two give an empty map.
		if (openingTimes.size() == 1) {
			SrvOpeningTime openingTimeRaw = openingTimes.get(0);
			openingTime = getFormattedTime(openingTimeRaw.Begin);
			closingTime = getFormattedTime(openingTimeRaw.End);

			if (openingTime.before(noonTime) && closingTime.after(noonTime)) {
				SrvOpeningTime AMOpeningTimes = new SrvOpeningTime();
				AMOpeningTimes.setBegin(openingTimeRaw.Begin);
				AMOpeningTimes.setEnd("12:00");
				mapOpeningWindows.put(0, AMOpeningTimes);

				SrvOpeningTime PMOpeningTimes = new SrvOpeningTime();
				PMOpeningTimes.setBegin("12:00");
				PMOpeningTimes.setEnd(openingTimeRaw.End);
				mapOpeningWindows.put(1, PMOpeningTimes);
			} else {
				// A slot starting exactly at noon is caught by comparing fields, because before
				// and after are both false for equal times; it goes under key 1.
				if ((openingTime.hour == 12 && openingTime.minute == 0)
						|| openingTime.after(noonTime)) {
					mapOpeningWindows.put(1, openingTimeRaw);
				} else if (openingTime.before(noonTime)) {
					mapOpeningWindows.put(0, openingTimeRaw);
				}
			}
		} else if (openingTimes.size() == 2) {
			mapOpeningWindows.put(0, openingTimes.get(0));
			mapOpeningWindows.put(1, openingTimes.get(1));
		}

		return mapOpeningWindows;
	}

	/**
	 * Parses a time of the form XX:XX into today's date
	 *
	 */
	private Time getFormattedTime(String openingTime) {
		// Starts from today's date and the current time, then replaces hour and minute and zeroes
		// the seconds, so "9:30" gives today at 09:30:00. Without a colon the current time comes
		// back unchanged, and non-numeric parts throw NumberFormatException.
		String[] openingTimeArray = openingTime.split(":");
		Time openingDateTime = new Time();
		openingDateTime.setToNow();

		if (openingTimeArray.length > 1) {
			openingDateTime.hour = Integer.parseInt(openingTimeArray[0]);
			openingDateTime.minute = Integer.parseInt(openingTimeArray[1]);
			openingDateTime.second = 0;
		}

		return openingDateTime;
	}

	/**
	 * Check if the request contains a valid zip code
	 *
	 */
	public boolean isQueryZipCode(String query) {

		boolean result = false;

		// Any string Integer.parseInt accepts counts, including a signed one such as "-12"; digits
		// beyond int range such as "99999999999" and a null query both fail parsing and give
		// false.
		try {
			 Integer.parseInt(query);
			result = true;
		} catch (NumberFormatException nfe) {
		}

		return result;
	}

	/**
	 * Init sort types list definition
	 *
	 */
	public Map<Integer, Boolean> initSortStoresHashMap() {

		// All eight slots start selected, so filterStoresByType initially keeps every store whose
		// type maps to a slot; slot 0 also enables take-go handling there and in sortStores.
		Map<Integer, Boolean> initSelectedFilterByStoreType = new HashMap<Integer, Boolean>();
		initSelectedFilterByStoreType.put(0, true);
		initSelectedFilterByStoreType.put(1, true);
		initSelectedFilterByStoreType.put(2, true);
		initSelectedFilterByStoreType.put(3, true);
		initSelectedFilterByStoreType.put(4, true);
		initSelectedFilterByStoreType.put(5, true);
		initSelectedFilterByStoreType.put(6, true);
		initSelectedFilterByStoreType.put(7, true);

		return initSelectedFilterByStoreType;
	}

	/**
	 * Filter stores by type
	 * Filter all by default
	 * 
	 */
	public List<SrvStore> filterStoresByType(List<SrvStore> storeList,
			Map<Integer, Boolean> selectedFilterByStoreType) {

		List<SrvStore> filteredStore = new ArrayList<SrvStore>();
						
		for (SrvStore store : storeList) {

			if (store.Type != null) {

				// Stores with a null Type are dropped. When slot 0 is on, every take-go store is
				// kept. Otherwise Type is parsed and remapped before its slot is read, e.g. Type
				// "3" reads slot 4. A non-numeric Type throws, and a type outside 0–7 maps to
				// null, whose lookup gives null and throws on booleanValue.
				if (selectedFilterByStoreType.get(0).booleanValue()
						&& store.IsTakeGo) {
					filteredStore.add(store);
				} else if (selectedFilterByStoreType.get(getMatchingStoreType(Integer
						.parseInt(store.Type))).booleanValue()
						) {
					filteredStore.add(store);
				}
			}

		}

		return filteredStore;
	}

	/**
	 * 
	 * Match storeType with associated int
	 * 
	 */
	private Integer getMatchingStoreType(Integer storeType) {

		Integer matchingStoreType;

		// Fixed permutation of slots: 0→0, 1→7, 2→2, 3→4, 4→3, 5→5, 6→1, 7→6; any other value
		// gives null.
		switch (storeType) {
		case 0:
			matchingStoreType = 0;
			break;
		case 1:
			matchingStoreType = 7;
			break;
		case 2:
			matchingStoreType = 2;
			break;
		case 3:
			matchingStoreType = 4;
			break;
		case 4:
			matchingStoreType = 3;
			break;
		case 5:
			matchingStoreType = 5;
			break;
		case 6:
			matchingStoreType = 1;
			break;
		case 7:
			matchingStoreType = 6;
			break;
		default:
			matchingStoreType = null;
		}

		return matchingStoreType;
	}

	/**
	 * Filter stores by DriveThrough
	 */
	public List<SrvStore> filterStoresDD(List<SrvStore> storeList) {
		List<SrvStore> filteredStore = new ArrayList<SrvStore>();

		for (SrvStore store : storeList) {

			// Keeps, in input order, only take-go stores that also have a non-null Type.
			if (store.Type != null && store.IsTakeGo  ) {
				filteredStore.add(store);
			}

		}

		return filteredStore;
	}

	/**
	 * Sort method: handle distance & alphabetical criterias directly within the comparator 
	 */
	public List<SrvStore> sortStores(List<SrvStore> sortList, final String sortType, 
			final StoreLocatorContext locatorContext) {
		// PRIMARY strength makes names compare equal when they differ only in case or accents,
		// e.g. "Cafe" and "café".
		final Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);

		// Any sortType other than the two known ones leaves sortList in its current order.
		if("sortByAz".equals(sortType)) {
			Collections.sort(sortList, new Comparator<SrvStore>() {
				public int compare(SrvStore object1, SrvStore object2) {
					
					// With slot 0 of the store-type selection on, take-go stores come first and
					// names order each group; a null context sorts purely by name.
					if( locatorContext != null &&
							locatorContext.getSelectedFilterByStoreType().get(0).booleanValue() ) {
						if (object1.IsTakeGo == true && object2.IsTakeGo == false) {
							return -1;
						} else if (object1.IsTakeGo == false && object2.IsTakeGo == true) {
							return 1;
						} else {
							return collator.compare(object1.getName(),object2.getName());
						}
					}
					
					return collator.compare(object1.getName(),object2.getName());
				}
			});
		} else if ("sortByDistance".equals(sortType)) {
			Collections.sort(sortList, new Comparator<SrvStore>() {
				public int compare(SrvStore object1, SrvStore object2) {

					/** Distances are computed on each comparison, from the query location if set, else the user location **/
					/** A store without coordinates keeps the greatest distance, so it sorts last **/
					float[] distResults1 = { Float.MAX_VALUE };
					float[] distResults2 = { Float.MAX_VALUE };
					Double currPosLat;
					Double currPosLon;
					
					// The query location is used only when both its coordinates are set; a null
					// locatorContext throws here.
					if( locatorContext.getQueryLocationLatitude() != null  &&
						locatorContext.getQueryLocationLongitude() != null ) {
						currPosLat = locatorContext.getQueryLocationLatitude();
						currPosLon = locatorContext.getQueryLocationLongitude();
					} else {
						currPosLat = locatorContext.getUserLocationLatitude();
						currPosLon = locatorContext.getUserLocationLongitude();
					}
					
					
					// Null coordinates of the location are unboxed here and would throw.
					if (object1.Latitude != null && object1.Longitude != null) {
						Location.distanceBetween(currPosLat,
								currPosLon,
								object1.Latitude, object1.Longitude, distResults1);
					}
					if (object2.Latitude != null && object2.Longitude != null) {
						Location.distanceBetween(currPosLat,
								currPosLon,
								object2.Latitude, object2.Longitude, distResults2);
					}

					// Equal distances, including two stores without coordinates, compare as 0, and
					// because Collections.sort is stable they keep their previous relative order.
					if (distResults1[0] < distResults2[0]) {
						return -1;
					} else if (distResults1[0] > distResults2[0]) {
						return 1;
					} else
						return 0;
				}
			});
		}
		return sortList;
	}

	/**
	 * Internet connection check
	 *
	 */
	public boolean checkInternetConnection(Activity activity){
		Boolean isInternetPresent = false;
		
		// get Connectivity Manager object to check connection
		ConnectivityManager cm = (ConnectivityManager) 
			activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Check for network connections
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			isInternetPresent = true;
		}
		
		return isInternetPresent;
	}
	
	/**
	 * Filter stores by country, LU when no country is given
	 *
	 */
	public List<SrvStore> getStoresByCountry (List<SrvStore> storeList, String currentCountry) {
		
		// A null country defaults to "LU", and matching ignores case, so "lu" keeps stores whose
		// CountryISO is "LU".
		String country = (currentCountry == null)?"LU":currentCountry; //init
		
		//Extract stores
		List<SrvStore> countryStores = new ArrayList<SrvStore>();
		
		for (SrvStore store : storeList) {
			if (store.CountryISO == null){
				/** Skip stores without a country **/
				continue;
			} else if (store.CountryISO.equalsIgnoreCase(country)) {
				countryStores.add(store);
			}
		}
		
		return countryStores;
	}
	
}
