/*
 * Holds the store locator's search, filter and sort state so a screen can restore what the user
 * last chose. The state covers the starting user location, an optional searched location, the
 * active filter mode, the current and last search text, the map or list toggle, the opening-time
 * filter and the per-slot store-type selection. Because the class is Serializable, the whole state
 * can be saved or passed as one object. StoreLocatorController.sortStores reads it for distance
 * origin and take-go ordering, and filterStoresByType reads the same store-type map.
 */
package lu.dralera.maps;

import java.io.Serializable;
import java.util.Map;

/**
 * Exposes Search / Filter / Sort context info in order to keep track of user
 * inputs and restore the previous state
 */
public class StoreLocatorContext implements Serializable {

	private static final long serialVersionUID = -2576025457437813131L;

	/** Datakeys */
	static public final String SELECTED_FILTER_BY_OPENING_TIME = "selectedFilterByOpeningTimeID";
	/**
	 * Name strings for the two filter selections; nothing in this class reads them, they only give
	 * callers fixed keys for storing the selections.
	 */
	static public final String SELECTED_FILTER_BY_STORE_TYPE = "selectedFilterByStoreTypeID";

	/** Starting user location **/
	private Double userLocationLatitude;
	/**
	 * Null until set; sortStores falls back to these when no query location is set and passes them
	 * to Location.distanceBetween, so distance sorting then needs both set.
	 */
	private Double userLocationLongitude;

	/** Search **/
	private Double queryLocationLatitude;
	/**
	 * Not touched by the constructor, so they start null; only when both are non-null does
	 * sortStores measure distances from here instead of the user location.
	 */
	private Double queryLocationLongitude;

	/**
	 * Holds one of the ACTIVE_FILTER_* values below and starts at ACTIVE_FILTER_NONE; like the
	 * other public fields it can also be written directly, bypassing its setter.
	 */
	public Integer currentFilterMode;
	public boolean displayMapView;
	public String currentSearch;
	public String lastSearch;
	public static final Integer ACTIVE_FILTER_NONE = 0;
	public static final Integer ACTIVE_FILTER_SEARCH = 1;
	public static final Integer ACTIVE_FILTER_SEARCH_GEOCODING = 2;
	public static final Integer ACTIVE_FILTER_GEOLOCATION = 3;

	/** Array of selected filters **/
	public String selectedFilterByOpeningTime;
	/**
	 * Slot number to selected flag, built by initSortStoresHashMap for slots 0 to 7; the setter
	 * keeps the caller's map reference, and callers call get(...).booleanValue(), so a missing
	 * slot throws NullPointerException.
	 */
	public Map<Integer, Boolean> selectedFilterByStoreType;

	/**
	 * Stores both filter selections as given and resets the rest to no user location, empty
	 * current and last search, list view and no active filter.
	 */
	public StoreLocatorContext(String inSelectedFilterByOpeningTime,
			Map<Integer, Boolean> inSelectedFilterByStoreType) {
		this.setSelectedFilterByOpeningTime(inSelectedFilterByOpeningTime);
		this.setSelectedFilterByStoreType(inSelectedFilterByStoreType);
		this.setUserLocationLatitude(null);
		this.setUserLocationLongitude(null);
		this.setCurrentSearch("");
		this.setLastSearch("");
		this.setDisplayMapView(false);
		this.setCurrentFilterMode(ACTIVE_FILTER_NONE);
	}

	public final void setDisplayMapView(boolean val) {
		this.displayMapView = val;
	}

	public final boolean getDisplayMapView() {
		return displayMapView;
	}

	public final void setCurrentFilterMode(Integer val) {
		this.currentFilterMode = val;
	}

	public final Integer getCurrentFilterMode() {
		return currentFilterMode;
	}

	public final void setSelectedFilterByOpeningTime(String val) {
		this.selectedFilterByOpeningTime = val;
	}

	public final String getSelectedFilterByOpeningTime() {
		return selectedFilterByOpeningTime;
	}

	public final void setSelectedFilterByStoreType(Map<Integer, Boolean> val) {
		this.selectedFilterByStoreType = val;
	}

	public final Map<Integer, Boolean> getSelectedFilterByStoreType() {
		return selectedFilterByStoreType;
	}

	public final void setCurrentSearch(String val) {
		this.currentSearch = val;
	}

	public final String getCurrentSearch() {
		return currentSearch;
	}

	public final void setLastSearch(String val) {
		this.lastSearch = val;
	}

	public final String getLastSearch() {
		return lastSearch;
	}

	public final void setUserLocationLatitude(Double val) {
		this.userLocationLatitude = val;
	}

	public final Double getUserLocationLatitude() {
		return userLocationLatitude;
	}

	public final void setUserLocationLongitude(Double val) {
		this.userLocationLongitude = val;
	}

	public final Double getUserLocationLongitude() {
		return userLocationLongitude;
	}

	public final void setQueryLocationLatitude(Double val) {
		this.queryLocationLatitude = val;
	}

	public final Double getQueryLocationLatitude() {
		return queryLocationLatitude;
	}

	public final void setQueryLocationLongitude(Double val) {
		this.queryLocationLongitude = val;
	}

	public final Double getQueryLocationLongitude() {
		return queryLocationLongitude;
	}

}
