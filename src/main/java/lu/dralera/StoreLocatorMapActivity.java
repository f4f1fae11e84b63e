package lu.dralera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MapView.LayoutParams;
import com.google.android.maps.Overlay;
import com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy;
import com.talvovel.droid4me.app.AppPublics.BroadcastListener;
import com.talvovel.droid4me.app.AppPublics.BroadcastListenerProvider;
import com.talvovel.droid4me.app.AppPublics.SendLoadingIntent;
import com.talvovel.droid4me.app.SmartMapActivity;
import com.talvovel.droid4me.cache.Values.CacheException;
import com.talvovel.droid4me.download.BitmapDownloader;

import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.util.ArrayList;
import java.util.List;

import lu.dralera.DraleraApplication.StoreImageSpecs;
import lu.dralera.TitleBar.TitleBarAggregate;
import lu.dralera.TitleBar.TitleBarDiscarded;
import lu.dralera.maps.StoreLocatorContext;
import lu.dralera.maps.StoreLocatorController;
import lu.dralera.ws.DraleraServices;

/**
 * 
 * Activity to display the location of the user or his query and the nearby stores fitting the filter
 * 
 * This map activity displays the stores close to the user or the search execution.
 * The filters are set up by other activities and then broadcasted to this class.
 * 
 */

public final class StoreLocatorMapActivity extends SmartMapActivity<TitleBarAggregate> implements BusinessObjectsRetrievalAsynchronousPolicy, TitleBarDiscarded,
		SendLoadingIntent, BroadcastListenerProvider
{

	/** Balloon frame displayed above the store pin when clicked **/
	public LinearLayout balloonView;

	/** All stores of the app **/
	private List<SrvStore> allStores;

	/** Stores to display in the map **/
	private List<SrvStore> displayedStores;

	/** All stores sorted per distance to the user position **/
	private List<SrvStore> sortStores;

	/** Stores list per filter (type / opening time / search result of any type) **/
	private List<SrvStore> searchResultStores;
	/**
	 * Intermediate results kept between broadcasts, so one filter can be reapplied without
	 * recomputing the others.
	 */
	private List<SrvStore> filteredStoresByType;
	private List<SrvStore> filteredStores;

	private final StoreLocatorController storeLocatorController = new StoreLocatorController();

	/** Current context and filters of the app **/
	private StoreLocatorContext storeLocatorContext;

	/** Activity's progress bar. **/
	private ProgressDialog progressDialog;

	/** Controller of the map **/
	private MapController mapController;

	/** Current center of the map **/
	private GeoPoint location;

	/**
	 * Tag identifying the single user-location pin among the map's child views.
	 */
	private static final String STORE_LOCATOR_PIN_GEOLOCATION_VIEW = "PinGeoLocationView";

	/**
	 * Wrapper class to have a center position and the range of the map
	 */
	private final static class CountryMapInfo
	{
		/**
		 * Center and span are in degrees. They are converted to microdegrees when the map is
		 * centered.
		 */
		public CountryMapInfo(double clat, double clon, double dlat, double dlon)
		{
			this.center_latitude = clat;
			this.center_longitude = clon;
			this.delta_latitude = dlat;
			this.delta_longitude = dlon;
		}

		public double center_latitude;
		public double center_longitude;
		public double delta_latitude;
		public double delta_longitude;
	}

	/** Center map to Belgium **/
	private final CountryMapInfo belgiumCMI = new CountryMapInfo(50.4842, 4.4881, 1.8, 1.8);

	/** Center map to Luxembourg **/
	private final CountryMapInfo luxembourgCMI = new CountryMapInfo(49.8078, 6.0946, 0.5, 0.5);

	@Override
	protected String getGoogleMapsApiKey()
	{
		return "YOUR_GOOGLE_MAPS_API_KEY";
	}

	/**
	 * Receives the filter and search broadcasts, rebuilds displayedStores for the current mode,
	 * and triggers a refresh.
	 */
	public BroadcastListener getBroadcastListener()
	{
		return new BroadcastListener()
		{

			public IntentFilter getIntentFilter()
			{
				final IntentFilter actions = new IntentFilter();
				actions.addAction("filterOpenAll");
				actions.addAction("filterOpenNow");
				actions.addAction("filterOpenSunday");
				actions.addAction("filterStoreTypeModified");
				actions.addAction("geolocationActivated");
				actions.addAction("searchTextExecuted");
				actions.addAction("searchTextCanceled");
				return actions;
			}

			public void onReceive(Intent broadcastedIntent)
			{
				// Every broadcast replaces the whole context with the one sent by the broadcasting
				// activity, so filters and mode always come from that sender.
				storeLocatorContext = (StoreLocatorContext) broadcastedIntent.getSerializableExtra("storeLocatorContext");

				if ("geolocationActivated".equals(broadcastedIntent.getAction()))
				{
					// Sort all stores
					sortStores = storeLocatorController.sortStores(allStores,
							"sortByDistance", storeLocatorContext);
					// take as many stores as displayed in the google maps
					sortStores = sortStores.size() <= Constants.LIMIT_NUMBER_RESULTS ? sortStores : sortStores.subList(0, Constants.LIMIT_NUMBER_RESULTS);
					// Filter by type
					filteredStoresByType = storeLocatorController.filterStoresByType(sortStores, storeLocatorContext.selectedFilterByStoreType);
					// Filter by opening time
					filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);

					displayedStores = filteredStores;

					// Display user location
					final GeoPoint userLocation = new GeoPoint((int) (storeLocatorContext.getUserLocationLatitude() * 1E06),
							(int) (storeLocatorContext.getUserLocationLongitude() * 1E06));
					// A single user pin is kept, found by its tag. Later positions only move it
					// through new layout params instead of adding another view.
					if (getMapView().findViewWithTag(StoreLocatorMapActivity.STORE_LOCATOR_PIN_GEOLOCATION_VIEW) == null)
					{
						final View locationPin = getLayoutInflater().inflate(R.layout.store_locator_pin_geolocation_view, null);
						final LayoutParams geolocPinlayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, userLocation,
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						// MODE_MAP anchors the view to the GeoPoint, so it follows panning and
						// zooming.
						geolocPinlayoutParams.mode = LayoutParams.MODE_MAP;

						getMapView().addView(locationPin, geolocPinlayoutParams);
						// The tag is set so the next geolocation broadcast finds this pin and
						// moves it.
						locationPin.setTag(StoreLocatorMapActivity.STORE_LOCATOR_PIN_GEOLOCATION_VIEW);
					}
					else
					{
						final LayoutParams geolocPinlayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, userLocation,
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						geolocPinlayoutParams.mode = LayoutParams.MODE_MAP;

						getMapView().findViewWithTag(StoreLocatorMapActivity.STORE_LOCATOR_PIN_GEOLOCATION_VIEW).setLayoutParams(geolocPinlayoutParams);
					}

					// The mode is set so later type or opening filter broadcasts start from the
					// distance-sorted stores.
					storeLocatorContext.setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_GEOLOCATION);

					// The user location is included so the zoom frames the user together with the
					// nearby stores.
					final List<GeoPoint> points = getStoreGeoPoints(displayedStores, userLocation);
					zoomInBounds(points);
				}
				else if ("searchTextCanceled".equals(broadcastedIntent.getAction()))
				{
					storeLocatorContext.setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_NONE);
					// Filter by type
					filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.getSelectedFilterByStoreType());
					// Filter by opening time
					filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);

					displayedStores = filteredStores;
				}
				else if ("searchTextExecuted".equals(broadcastedIntent.getAction()))
				{
					storeLocatorContext.setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_SEARCH);

					// Filter by search
					searchResultStores = storeLocatorController.searchStores(allStores, storeLocatorContext.currentSearch);
					// Filter by type
					filteredStoresByType = storeLocatorController.filterStoresByType(searchResultStores, storeLocatorContext.getSelectedFilterByStoreType());
					// Filter by opening time
					filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);

					displayedStores = filteredStores;
					
					// If user search by zipcode (geocoding) after filtering result show the store closest to the user
					// If the zipcode is not found : just display the list of stores without changing the mode of search
					storeLocatorContext.setUserLocationLatitude(null);
					storeLocatorContext.setUserLocationLongitude(null);
					List<GeoPoint> pointsStoresToDisplay;
					// Few name matches mean the query is geocoded as a zip code. If geocoding
					// fails, the name results stay on the map and the mode stays plain search.
					if (displayedStores.size() <= Constants.MIN_NUMBER_RESULTS)
					{
						final GeoPoint geocodingSearchPoint = storeLocatorController.getGeoCodeAddress(storeLocatorContext.currentSearch, getMapView()
								.getContext(), DraleraApplication.getCountry(getPreferences()));
						// If the zipcode is found, display as many stores as in the geolocation mode
						if (geocodingSearchPoint != null)
						{
							// Note: do not use the displayed stores already fetched via the name search
							// because here it's the closest stores from the geocoding location that have to be displayed
							storeLocatorContext.setUserLocationLatitude(geocodingSearchPoint.getLatitudeE6() / 1E06);
							storeLocatorContext.setUserLocationLongitude(geocodingSearchPoint.getLongitudeE6() / 1E06);
							searchResultStores = storeLocatorController.sortStores(allStores, "sortByDistance", storeLocatorContext);
							// At most LIMIT_NUMBER_RESULTS_GEOCODING sorted stores are kept, all of them
							// when they are fewer.
							searchResultStores = searchResultStores.subList(0, Math.min(searchResultStores.size(), Constants.LIMIT_NUMBER_RESULTS_GEOCODING));
							filteredStoresByType = storeLocatorController.filterStoresByType(searchResultStores, storeLocatorContext.getSelectedFilterByStoreType());
							filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);
							displayedStores = filteredStores;

							// The geocoded point is included so the zoom keeps the searched place
							// in view.
							pointsStoresToDisplay = getStoreGeoPoints(displayedStores, geocodingSearchPoint);

							storeLocatorContext.setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING);
						}
						else
						{
							pointsStoresToDisplay = getStoreGeoPoints(displayedStores, null);
						}
					}
					else
					{
						pointsStoresToDisplay = getStoreGeoPoints(displayedStores, null);
					}
					zoomInBounds(pointsStoresToDisplay);
				}

				// If only the store type changed
				// Note: we need to keep current filter mode into account and not only the type filter because the location
				// may have changed too
				// Possible location modifications:
				// * user changed the search query and cancel => we must use all stores and filter them by type
				// * user changed the search query and execute => we must use the query search results and filter them by type
				// * user get his position via activation of geolocation => we must use all stores and filter them by type and sort them
				// by distance
				else if ("filterStoreTypeModified".equals(broadcastedIntent.getAction()))
				{
					// Filter by type
					// If search already done and executed => use search results
					if (storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_SEARCH)
							|| storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING))
					{
						// Search results are used only while a non-empty query exists. Otherwise
						// the type filter starts again from all stores.
						if (searchResultStores != null && storeLocatorContext.currentSearch.length() > 0)
						{
							filteredStoresByType = storeLocatorController.filterStoresByType(searchResultStores,
									storeLocatorContext.getSelectedFilterByStoreType());
							// Filter by opening time
							filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.getSelectedFilterByOpeningTime());
							if (storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_SEARCH))
							{
								// displayed stores are the ones resulting from the successful search
								displayedStores = filteredStores;
							}
							else
							{
								// In geocoding mode the map is capped at the geocoding limit,
								// matching the count first taken around the geocoded point.
								displayedStores = filteredStores.size() <= Constants.LIMIT_NUMBER_RESULTS_GEOCODING ? filteredStores : filteredStores.subList(0,
										Constants.LIMIT_NUMBER_RESULTS_GEOCODING);
							}
						}
						else
						{
							// Filter by type
							filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.getSelectedFilterByStoreType());
							// Filter by opening time
							filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.getSelectedFilterByOpeningTime());
							displayedStores = filteredStores;
						}
					}
					else if (storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_GEOLOCATION))
					{
						// The cached distance-sorted list is reused only while a user position is
						// known. Otherwise every store is filtered.
						if (sortStores != null && storeLocatorContext.getUserLocationLatitude() != null && storeLocatorContext.getUserLocationLongitude() != null)
						{
							// displayed stores are the ones resulting from the geolocation filter
							filteredStoresByType = storeLocatorController.filterStoresByType(sortStores, storeLocatorContext.getSelectedFilterByStoreType());
							// Filter by opening time
							filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.getSelectedFilterByOpeningTime());
							// Caps the geolocation view at the same count the geolocation branch
							// keeps.
							displayedStores = filteredStores.size() <= Constants.LIMIT_NUMBER_RESULTS ? filteredStores : filteredStores.subList(0, Constants.LIMIT_NUMBER_RESULTS);
						}
						else
						{
							// Filter by type
							filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.getSelectedFilterByStoreType());
							// Filter by opening time
							filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.getSelectedFilterByOpeningTime());
							displayedStores = filteredStores;
						}
					}
					else
					{
						// Filter by type
						filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.getSelectedFilterByStoreType());
						// Filter by opening time
						filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.getSelectedFilterByOpeningTime());
						displayedStores = filteredStores;
					}
				}
				// IF we are here, it means we need to filter by type and opening time
				// even if the filter by type has no impact and let all stores pass the filter,
				// we need to filter by opening time too so in any case, overall filtering is needed
				else
				{
					if (storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_SEARCH)
							|| storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING))
					{
						if (searchResultStores != null && storeLocatorContext.currentSearch.length() > 0)
						{
							// Filter by type
							filteredStoresByType = storeLocatorController.filterStoresByType(searchResultStores, storeLocatorContext.getSelectedFilterByStoreType());
							// Filter by opening time
							filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, broadcastedIntent.getAction());
							if (storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_SEARCH))
							{
								// displayed stores are the ones resulting from the successful search
								displayedStores = filteredStores;
							}
							else
							{
								// Same geocoding cap as applied when the search ran.
								displayedStores = (filteredStores.size() <= Constants.LIMIT_NUMBER_RESULTS_GEOCODING) ? filteredStores : filteredStores.subList(0,
										Constants.LIMIT_NUMBER_RESULTS_GEOCODING);
							}
						}
						else
						{
							// Filter by opening time
							filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, broadcastedIntent.getAction());
							displayedStores = filteredStores;
						}
					}
					else if (storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_GEOLOCATION))
					{
						if (sortStores != null && storeLocatorContext.getUserLocationLatitude() != null && storeLocatorContext.getUserLocationLongitude() != null)
						{
							// Filter by type
							filteredStoresByType = storeLocatorController.filterStoresByType(sortStores, storeLocatorContext.getSelectedFilterByStoreType());
							// Filter by opening time
							filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, broadcastedIntent.getAction());
							// Same geolocation cap as applied when the position was first
							// received.
							displayedStores = filteredStores.size() <= Constants.LIMIT_NUMBER_RESULTS ? filteredStores : filteredStores.subList(0, Constants.LIMIT_NUMBER_RESULTS);
						}
						else
						{
							// Filter by opening time
							filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, broadcastedIntent.getAction());
							displayedStores = filteredStores;
						}
					}
					else
					{
						// Filter by opening time
						filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, broadcastedIntent.getAction());
						displayedStores = filteredStores;
					}
				}
				// Pins are shown from now on. The updated context is broadcast back before the map
				// is refreshed from the lists set above.
				storeLocatorContext.setDisplayMapView(true);
				sendBroadcast(new Intent("updateContext").putExtra("storeLocatorContext", storeLocatorContext));
				refreshBusinessObjectsAndDisplay();
			}
		};
	}

	/**
	 * Runs under the asynchronous policy, so the dialog is built and shown through runOnUiThread.
	 * onSynchronizeDisplayObjects dismisses it.
	 */
	public void onRetrieveBusinessObjects() throws BusinessObjectUnavailableException
	{
		// Display loader
		runOnUiThread(new Runnable()
		{

			public void run()
			{

				progressDialog = new ProgressDialog(StoreLocatorMapActivity.this);
				progressDialog.setMessage(getString(R.string.working));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);

				progressDialog.show();
			}
		});

		// Stores and context are fetched only while nothing is displayed yet. Later refreshes
		// reuse the lists the broadcast listener has already set.
		if (displayedStores == null || displayedStores.size() < 0)
		{
			try
			{
				allStores = DraleraServices.getInstance().getStores(true);
			}
			catch (CacheException exception)
			{
				throw new BusinessObjectUnavailableException(exception);
			}

			// Filters and search come from the launching intent on the first load. A null context
			// means the map shows every store.
			storeLocatorContext = (StoreLocatorContext) getIntent().getSerializableExtra("storeLocatorContext");

			if (storeLocatorContext != null)
			{

				// Filter by type
				filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.selectedFilterByStoreType);
				// Filter by opening time
				filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);
				// Filter by name search
				searchResultStores = storeLocatorController.searchStores(filteredStores, storeLocatorContext.currentSearch);

				// Clear any previous query location so a stale geocode point cannot pass the
				// distance-sort check below.
				GeoPoint geocodingSearchPoint = null;
				storeLocatorContext.setQueryLocationLatitude(null);
				storeLocatorContext.setQueryLocationLongitude(null);
				// If the user searched by zip compute a geocoding
				if (searchResultStores.size() <= Constants.MIN_NUMBER_RESULTS)
				{
					geocodingSearchPoint = storeLocatorController.getGeoCodeAddress(storeLocatorContext.currentSearch, getMapView().getContext(),
							DraleraApplication.getCountry(getPreferences()));
					if (geocodingSearchPoint != null)
					{
						storeLocatorContext.setQueryLocationLatitude(geocodingSearchPoint.getLatitudeE6() / 1E06);
						storeLocatorContext.setQueryLocationLongitude(geocodingSearchPoint.getLongitudeE6() / 1E06);

						storeLocatorContext.setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING);
					}
				}
	
				// Distance sorting requires both the mode and the matching coordinates. Without
				// coordinates, the stores from the name search are shown sorted A to Z.
				if ((storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_GEOLOCATION)
						&& storeLocatorContext.getUserLocationLatitude() != null && storeLocatorContext.getUserLocationLongitude() != null)
						|| (storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING)
							&& storeLocatorContext.getQueryLocationLatitude() != null && storeLocatorContext.getQueryLocationLongitude() != null))
				{
					// At most the limit count of sorted stores is kept, all of them when they are
					// fewer (sortStores sorts allStores in place). The limit is the geocoding one in
					// geocoding mode and the geolocation one otherwise.
					searchResultStores = storeLocatorController.sortStores(allStores, "sortByDistance", storeLocatorContext).subList(0,
							Math.min(allStores.size(), storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING) ? Constants.LIMIT_NUMBER_RESULTS_GEOCODING
									: Constants.LIMIT_NUMBER_RESULTS));
					filteredStoresByType = storeLocatorController.filterStoresByType(searchResultStores, storeLocatorContext.getSelectedFilterByStoreType());
					// Filter by opening time
					filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);
					displayedStores = filteredStores;
				} else
				{
					displayedStores = storeLocatorController.sortStores(searchResultStores, "sortByAz", storeLocatorContext);
				}
			}
			else
			{
				// If first time we display the map, do not filter out any store
				displayedStores = new ArrayList<SrvStore>(allStores);
				// No type filter is set yet: an opening-time filter starts from all stores
				filteredStoresByType = allStores;
			}
		}

	}

	public void onFulfillDisplayObjects()
	{
		// The controller must be set before centerMap, which uses it.
		mapController = getMapView().getController();
		centerMap(DraleraApplication.getCountry(getPreferences()));

		// Tapping anywhere on the map hides an open balloon. The tap is passed on to the default
		// Overlay handling.
		final Overlay balloonClosingOverlay = new Overlay()
		{
			@Override
			public boolean onTap(GeoPoint loc, MapView mapView)
			{
				// Close the pin tooltip if opened
				if (balloonView != null)
				{
					balloonView.setVisibility(View.GONE);
				}
				return super.onTap(loc, mapView);
			}
		};
		getMapView().getOverlays().add(balloonClosingOverlay);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSynchronizeDisplayObjects()
	{
		super.onSynchronizeDisplayObjects();

		if (storeLocatorContext == null)
		{
			storeLocatorContext = (StoreLocatorContext) getIntent().getSerializableExtra("storeLocatorContext");
		}
		// Without a context in the intent, the map starts from the one that filters nothing out
		if (storeLocatorContext == null)
		{
			storeLocatorContext = new StoreLocatorContext(StoreLocatorGroupActivity.FILTER_OPEN_ALL_ACTION, storeLocatorController.initSortStoresHashMap());
		}

		// When no store is filtered out, pins stay hidden and the map acts as a plain background.
		if (displayedStores.size() == allStores.size())
		{
			// Hide the pins when no store is filtered out
			storeLocatorContext.setDisplayMapView(false);
		}

		// Every store with coordinates gets exactly one pin view, tagged with its UID. Later passes
		// only toggle visibility, so filtering never re-inflates pins.
		for (final SrvStore store : allStores)
		{
			// A store without coordinates has no place on the map, so it gets no pin
			if (store.Latitude == null || store.Longitude == null)
			{
				continue;
			}
			// If store not already displayed, create marker and add to the map
			if (getMapView().findViewWithTag(store.UID) == null)
			{
				final View pinView = getLayoutInflater().inflate(R.layout.store_locator_pin_view, null);
				final ImageButton pinIcon = (ImageButton) pinView.findViewById(R.id.store_locator_pin);

				final SrvStore currentStore = store;

				final int pictureWidthHeight = pinIcon.getResources().getDimensionPixelSize(R.dimen.productSmallPictureEdge);
				BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_DEFAULT).get(pinIcon, store.Type, new StoreImageSpecs(R.drawable.icon, pictureWidthHeight, pictureWidthHeight),
						getHandler(), DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);

				pinIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A single balloon view is reused. It is removed before being added again,
						// because a view can have only one parent.
						if (balloonView != null)
						{
							getMapView().removeView(balloonView);
							balloonView.setVisibility(View.GONE);
						}
						else
						{
							balloonView = (LinearLayout) getLayoutInflater().inflate(R.layout.store_locator_balloon_view, getMapView(), false);
						}
						final ImageView storeType = (ImageView) balloonView.findViewById(R.id.store_annotation_icon);
						final TextView nameTextView = (TextView) balloonView.findViewById(R.id.textview_name);
						final TextView addressTextView = (TextView) balloonView.findViewById(R.id.textview_address);

						if (currentStore.Type != null)
						{
							final int pictureWidthHeight = storeType.getResources().getDimensionPixelSize(R.dimen.productSmallPictureEdge);
							BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_DEFAULT).get(storeType, currentStore.Type,
									new StoreImageSpecs(R.drawable.icon, pictureWidthHeight, pictureWidthHeight), getHandler(),
									DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);
						}
						if (currentStore.Name != null)
						{
							nameTextView.setVisibility(View.VISIBLE);
							nameTextView.setText(currentStore.Name);
						}
						else
						{
							nameTextView.setVisibility(View.GONE);
						}
						if (currentStore.Street != null)
						{
							addressTextView.setVisibility(View.VISIBLE);
							addressTextView.setText(currentStore.Street);
						}
						else
						{
							addressTextView.setVisibility(View.GONE);
						}

						// The balloon is anchored at the store position, in microdegrees.
						final GeoPoint point = new GeoPoint((int) (currentStore.Latitude * 1E06), (int) (currentStore.Longitude * 1E06));
						final MapView.LayoutParams balloonlayoutParams = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, point, Gravity.BOTTOM
								| Gravity.CENTER_HORIZONTAL);
						balloonlayoutParams.mode = LayoutParams.MODE_MAP;

						balloonView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								final Intent intent = new Intent(getMapView().getContext(), StoreLocatorDetailActivity.class);

								// The detail screen receives the store and the current context so
								// it can return with the same filters.
								intent.putExtra("storeObj", currentStore).putExtra("storeLocatorContext", storeLocatorContext);

								getMapView().getContext().startActivity(intent);
							}
						});

						balloonView.setVisibility(View.VISIBLE);

						getMapView().addView(balloonView, balloonlayoutParams);
					}
				});

				// Tagging before addView lets the next synchronization find this pin instead of
				// creating a duplicate.
				pinView.setTag(currentStore.UID);

				// Only display the store pin after the first search/filter action
				// (thus, never display it when the map is in list mode)

				if (storeLocatorContext.getDisplayMapView() && (displayedStores != null) && displayedStores.contains(currentStore))
				{
					pinView.setVisibility(View.VISIBLE);
				}
				else
				{
					pinView.setVisibility(View.GONE);
				}

				// Add the pin view to the map (should be added regardless of its visibility)
				final MapView.LayoutParams pinlayoutParams = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new GeoPoint(
						(int) (store.Latitude * 1E06), (int) (store.Longitude * 1E06)), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				// The pin is added even when hidden, so the else branch below can find it by tag.
				getMapView().addView(pinView, pinlayoutParams);
			}
			// If store already exists, only show it when it is among the displayed stores
			else
			{
				if (displayedStores.contains(store) && storeLocatorContext.getDisplayMapView())
				{
					getMapView().findViewWithTag(store.UID).setVisibility(View.VISIBLE);
				}
				else
				{
					// Visibility is changed only when the pin is visible, which avoids redundant
					// updates.
					if (getMapView().findViewWithTag(store.UID).getVisibility() == View.VISIBLE)
					{
						getMapView().findViewWithTag(store.UID).setVisibility(View.GONE);
					}
				}
			}
		}

		// dismiss spinner
		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		// Not implemented
		return false;
	}

	/**
	 * Center map dynamically with the country surface thanks to the custom class
	 * 
	 * @param country :
	 *            The Country code (LU | BE)
	 */
	private void centerMap(String country)
	{
		CountryMapInfo countryMapInfo;

		// Any code other than "LU", case-insensitive, falls back to the Belgium framing.
		if (country.equalsIgnoreCase("LU"))
		{
			countryMapInfo = luxembourgCMI;
		}
		else
		{
			countryMapInfo = belgiumCMI;
		}

		// Degrees become microdegrees because GeoPoint takes ints. 49.8078 gives 49807800, and the
		// int cast truncates toward zero.
		location = new GeoPoint((int) (countryMapInfo.center_latitude * 1E06), (int) (countryMapInfo.center_longitude * 1E06));
		mapController.setCenter(location);
		// The span is the full height and width in microdegrees. 1.8 degrees gives 1800000, which
		// frames the whole country around the center.
		mapController.zoomToSpan((int) (countryMapInfo.delta_latitude * 1E06), (int) (countryMapInfo.delta_longitude * 1E06));
	}

	protected void zoomInBounds(List<GeoPoint> geopointsList)
	{
		// Without any point there are no bounds to zoom to: the map stays as it is
		if (geopointsList.isEmpty())
		{
			return;
		}
		// Extremes start at the opposite integer limits, so the first point sets both the minimum
		// and the maximum.
		int minLatitude = Integer.MAX_VALUE;
		int maxLatitude = Integer.MIN_VALUE;
		int minLongitude = Integer.MAX_VALUE;
		int maxLongitude = Integer.MIN_VALUE;

		for (final GeoPoint point : geopointsList)
		{
			minLatitude = Math.min(point.getLatitudeE6(), minLatitude);
			minLongitude = Math.min(point.getLongitudeE6(), minLongitude);

			maxLatitude = Math.max(point.getLatitudeE6(), maxLatitude);
			maxLongitude = Math.max(point.getLongitudeE6(), maxLongitude);
		}

		final MapController mCtrl = getMapView().getController();
		mCtrl.zoomToSpan(Math.abs(minLatitude - maxLatitude) + 1, Math.abs(minLongitude - maxLongitude) + 1);
		mCtrl.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
	}

	/**
	 * Returns a list of geoPoints
	 * 
	 * @param stores :
	 *            list of sorted stores
	 * @param userLocation :
	 *            Point of the current location got by geolocation. <b>Null</b> if there is none.
	 * @return a list of geoPoints of stores
	 */
	protected List<GeoPoint> getStoreGeoPoints(List<SrvStore> stores, GeoPoint userLocation)
	{
		// The optional anchor point goes first, followed by each store that has coordinates.
		final List<GeoPoint> pointsStoresToDisplay = new ArrayList<GeoPoint>();
		if (userLocation != null)
		{
			pointsStoresToDisplay.add(userLocation);
		}

		for (SrvStore store : stores)
		{
			// Stores without coordinates are skipped so they neither fail the conversion nor skew
			// the zoom.
			if (store.Latitude != null && store.Longitude != null)
			{
				pointsStoresToDisplay.add(new GeoPoint((int) (store.Latitude * 1E06), (int) (store.Longitude * 1E06)));
			}
		}
		return pointsStoresToDisplay;
	}

}
