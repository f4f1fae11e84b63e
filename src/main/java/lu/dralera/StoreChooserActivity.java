/*
 * Lets the user pick a store and saves its UID in shared preferences for the rest of the
 * application. Light stores are fetched from the web service, converted to full store objects and
 * filtered by country and by the controller. The result is then narrowed by a typed query or by
 * UIDs passed as search tags, or ordered by distance from the device location. Clicking a row
 * broadcasts the store; this activity's own broadcast listener catches it, asks for confirmation,
 * writes the preferences, announces the change and finishes. No rows are built until the user taps
 * the search field or a location is known.
 */
package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.SmartAdapters;

import dalvalix.dralera.mobile.service.contract.model.SrvLightStore;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lu.dralera.maps.StoreLocatorContext;
import lu.dralera.maps.StoreLocatorController;
import lu.dralera.ws.DraleraServices;

/**
 * The activity presenting a list of stores to select from. The selected store is stored in the preferences and used by the application.
 */
public final class StoreChooserActivity
    extends DraleraListActivity
    implements DraleraApplication.BelongsToFirstTime, AppPublics.BroadcastListenerProvider, View.OnClickListener
{

  /**
   * This is the prefix used to identify the search query in the tags..
   */
  public final static String PROVIDER_SUGGESTION_PREFIX = "SUG_";

  /**
   * Preference flag telling whether the saved store UID is the built-in default one rather than a
   * store the user confirmed.
   */
  private final static String DEFAULT_STORE_SET_PREFERENCE_KEY = "defaultStoreSet";

  /**
   * Preference key holding the UID of the chosen store.
   */
  private final static String STORE_UID_PREFERENCE_KEY = "storeUID";

  /**
   * Action broadcast after the user confirms a new store, so that other parts of the app can react
   * to the change.
   */
  public final static String CHANGED_STORE_ACTION = "changedStoredAction";

  /**
   * Row wrapper used only for selection: computeIntent returns null, so a click opens no screen
   * and is turned into a broadcast instead.
   */
  private static final class StoreChooserWrapper
      extends StoreLocatorListActivity.StoreWrapper
  {

    public StoreChooserWrapper(SrvStore businessObject, Double currentLatitude, Double currentLongitude, StoreLocatorContext storeLocatorContext)
    {
      super(businessObject, currentLatitude, currentLongitude, storeLocatorContext);
    }

    @Override
    public Intent computeIntent(Activity act, Object commonUiStuff, View convertView, SrvStore businessObject, SmartAdapters.ObjectEvent event, int position)
    {
      return null; // does not go anywhere... used for selection only...
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object commonUiStuff, View uiReference, SrvStore businessObject, SmartAdapters.ObjectEvent event, int position)
    {
      if (event == SmartAdapters.ObjectEvent.Clicked)
      {
        // The broadcast is caught by the listener from getBroadcastListener, which asks the user
        // to confirm before anything is saved.
        activity.sendBroadcast(new Intent(AppPublics.MultiSelectionHandler.SELECTION_ACTION).putExtra("businessObject", businessObject));
        return true;
      }
      return super.onObjectEvent(activity, commonUiStuff, uiReference, businessObject, event, position);
    }

  }

  private EditText searchText;

  private ImageButton locateButton;

  private View headerView;

  /**
   * Last query text; it is applied only when no UIDs and no location are set.
   */
  private String searchQuery;

  /**
   * UIDs taken from a search tag; when non-empty, only these stores are listed.
   */
  private List<String> storeUIDs;

  /**
   * Device position set by updateLocation; when non-null it switches the list to distance order.
   * onNewIntent clears it.
   */
  private Location location;

  /**
   * Becomes true once the search field is tapped and is not reset in this class; until then, and
   * without a location, no rows are built.
   */
  private boolean initStoreList;

  public static String getStoreUID(SharedPreferences preferences)
  {
    String country = DraleraApplication.getCountry(preferences);
    // The raw UID read from preferences may be null; it is passed with the current country to
    // ToolsClass.generateStoreId, which builds the returned identifier.
    return ToolsClass.generateStoreId(preferences.getString(STORE_UID_PREFERENCE_KEY, null), country);
  }

  public static String getNonDefaultStoreUID(SharedPreferences preferences)
  {
    String country = DraleraApplication.getCountry(preferences);
    // A missing flag reads as false here, so a stored UID counts as user-chosen; only when the
    // default flag is true is null passed instead of the stored UID.
    return ToolsClass.generateStoreId(!preferences.getBoolean(DEFAULT_STORE_SET_PREFERENCE_KEY, false) ? preferences
        .getString(STORE_UID_PREFERENCE_KEY, null) : null, country);
  }

  public static boolean isDefaultStoreSet(SharedPreferences preferences)
  {
    // Here a missing flag reads as true, so nothing saved yet is treated as using the default
    // store.
    return preferences.getBoolean(DEFAULT_STORE_SET_PREFERENCE_KEY, true);
  }

  static void setDefaultStoreIfNecessary(SharedPreferences preferences, boolean forceUseOfDefaultStore)
  {
	  
    // Writes a hard-coded default UID and marks it as default when no identifier can be derived or
    // when a reset is forced; otherwise an existing choice is kept.
    if ((StoreChooserActivity.getStoreUID(preferences) == null) || (forceUseOfDefaultStore == true))
    {
      // We set the default store as selected if none was found or if a reset is forced
      preferences.edit().putString(STORE_UID_PREFERENCE_KEY, "24064704").putBoolean(
          DEFAULT_STORE_SET_PREFERENCE_KEY, true).commit();
    }
    // Runs in both cases, so the personal list is resynchronised even when the stored store did
    // not change.
    PersonalListGalleryActivity.setForcePersonalListSynchronization(preferences, true);
  }

  /**
   * Shows the search header once the window gets the focus.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    // The header is hidden while the system search UI is up (see onClick), and regaining focus
    // brings it back. The null check covers focus events that arrive before
    // onRetrieveDisplayObjects has inflated it.
    if (hasFocus && (headerView != null))
    {
      headerView.setVisibility(View.VISIBLE);
    }
    super.onWindowFocusChanged(hasFocus);
  }


  @Override
   public void onBackPressed()
    {
	  super.onBackPressed();		
			Intent intent = getIntent();
			// When a calling intent was provided, it is restarted with FLAG_ACTIVITY_CLEAR_TOP so
			// that the screen that opened the chooser comes back with any activities above it
			// cleared.
			Intent callingIntent = intent
					.getParcelableExtra("com.talvovel.droid4me.callingIntent");
			if (callingIntent != null) {
				callingIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(callingIntent);
			}
	}
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // because this activity must hide the search view, we must store the query and use it when it is ready...
    if (Intent.ACTION_SEARCH.equals(intent.getAction()))
    {
      String tagsParameter = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
      // A tag starting with the prefix comes from a suggestion: for example "SUG_abc" gives the
      // query "abc". The tag is then dropped, so no UID filter applies.
      if ((tagsParameter != null) && (tagsParameter.startsWith(PROVIDER_SUGGESTION_PREFIX)))
      {
        searchQuery = tagsParameter.substring(PROVIDER_SUGGESTION_PREFIX.length());
        tagsParameter = null;
      }
      else if (tagsParameter == null)
      {
        // A typed query comes without any tag
        searchQuery = intent.getStringExtra(SearchManager.QUERY);
      }
      // Restores the header that onClick hid before the search UI opened.
      headerView.setVisibility(View.VISIBLE);
      // Any remaining tag is a space-separated list of store UIDs; for example "12 34" becomes
      // ["12", "34"], and searchQuery keeps its previous value. In both branches the location is
      // cleared, so a text or UID search replaces any distance ordering.
      if (tagsParameter == null)
      {
        storeUIDs = null;
        location = null;
      }
      else
      {
        storeUIDs = Arrays.asList(tagsParameter.split(" "));
        location = null;
      }
      refreshBusinessObjectsAndDisplay();
    }
  }

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // Listens for SELECTION_ACTION broadcasts sent by StoreChooserWrapper rows; the confirmation
    // dialog it opens is the only place in this class where a user choice is saved.
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        return new IntentFilter(AppPublics.MultiSelectionHandler.SELECTION_ACTION);
      }

      @Override
      public void onReceive(Intent intent)
      {
        if (AppPublics.MultiSelectionHandler.SELECTION_ACTION.equals(intent.getAction()))
        {
          // The store arrives serialized in the "businessObject" extra, as put there by
          // StoreChooserWrapper.onObjectEvent.
          final SrvStore store = (SrvStore) intent.getSerializableExtra("businessObject");
          new AlertDialog.Builder(StoreChooserActivity.this).setTitle(
              getString(R.string.StoreChooser_label)).setMessage(
              getString(R.string.StoreChooser_dialogMessage_validateStore, store.getName())).setNegativeButton(android.R.string.cancel,
              null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // The UID is saved with the default flag cleared, so getNonDefaultStoreUID will use
              // it from now on, and the personal list is forced to resynchronise for the new
              // store.
              getPreferences().edit().putString(STORE_UID_PREFERENCE_KEY, store.getUID()).putBoolean(DEFAULT_STORE_SET_PREFERENCE_KEY, false).commit();
              PersonalListGalleryActivity.setForcePersonalListSynchronization(getPreferences(), true);
              setResult(RESULT_OK);
              Intent intent = getIntent(); 
              // As on back, the screen that opened the chooser is restarted on top with CLEAR_TOP.
              Intent callingIntent = intent.getParcelableExtra("com.talvovel.droid4me.callingIntent");
              if (callingIntent != null) {      
                	callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	startActivity(callingIntent);
              }
       
      	       // Other components learn of the change through CHANGED_STORE_ACTION before the
      	       // chooser finishes.
      	       sendBroadcast(new Intent(CHANGED_STORE_ACTION));
      	        
              // this activity is done
              setResult(RESULT_OK);
              finish();
            }
          }).show();
        }
      }

    };
  }

  @Override
  protected int getEmptyViewLayoutResourceId()
  {
    return R.layout.store_chooser_empty;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();

    // The wait dialog cannot be cancelled by the user; it is handed to the guarded command
    // together with the failure message and the toast resource.
    final ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.working));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();

    // (WS call) light stores are called asynchronously to be ready for display
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand<StoreChooserActivity>(StoreChooserActivity.this, "Could not load Light stores from WS",
        R.string.toast_actionFailure, progressDialog)
    {
      @Override
      protected void runGuardedDialog() throws Exception
      {
        try
        {
          // Fetches light stores with argument false so they are ready before the list is built. A
          // CacheException here is only logged, because retrieveBusinessObjectsList makes its own
          // attempts.
          DraleraServices.getInstance().getLightStores(false);
        }
        catch (com.talvovel.droid4me.cache.Values.CacheException exception)
        {
          if (StoreChooserActivity.log.isWarnEnabled())
          {
            StoreChooserActivity.log.warn("Cannot retrieve light stores from WS", exception);
          }
        }
      }
    });

    getWrappedListView().getListView().setFastScrollEnabled(true);
    getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
    getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);
    // search bar is displayed in the header view
    headerView = getLayoutInflater().inflate(R.layout.store_chooser, null);
    locateButton = (ImageButton) headerView.findViewById(R.id.store_chooser_button_locate);
    searchText = (EditText) headerView.findViewById(R.id.store_chooser_button_edit);
    searchText.setOnClickListener(this);
    locateButton.setOnClickListener(this);
    // WARNING: we must offset the base index because of the header list view
    getWrappedListView().addHeaderFooterView(true, true, headerView);

  }

  /**
   * Builds the displayed rows. It first tries getLightStores(true), then falls back to false, and
   * throws BusinessObjectUnavailableException only when both calls fail.
   */
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException
  {
    List<SmartAdapters.BusinessViewWrapper<?>> stores = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();

    List<SrvLightStore> lightStores = null;
    try
    {
      lightStores = DraleraServices.getInstance().getLightStores(true);

    }
    // if the first call failed, we retry with the other retrieval mode
    catch (Values.CacheException exception)
    {
      try
      {
        lightStores = DraleraServices.getInstance().getLightStores(false);
      }
      catch (Values.CacheException newException)
      {
        throw new LifeCycle.BusinessObjectUnavailableException(newException);
      }
    }
    // Light stores are copied field by field into SrvStore objects, then filtered by the country
    // from preferences and by filterStoresDD.
    List<SrvStore> stores_tmp = convertLightStoresToStores(lightStores);
    // WARNING: the first step of the controller processing is the filter by country code.
    List<SrvStore> storesByCountry = new StoreLocatorController().getStoresByCountry(stores_tmp, DraleraApplication.getCountry(getPreferences()));
    List<SrvStore> storesDD = new StoreLocatorController().filterStoresDD(storesByCountry);
    List<SrvStore> storesResult = null;
    // the stores are filtered by the search query, if any
    if ((storeUIDs == null) && (location == null) && (searchQuery != null))
    {
      if (searchQuery.length() > 0)
      {
        storesResult = new StoreLocatorController().searchStores(storesDD, searchQuery);
      }
      else
      {
        storesResult = storesDD;
      }
    }
    else if (location != null)
    {
      // With a location, sorting happens on a fresh copy rather than on the list the controller
      // returned.
      storesResult = new ArrayList<SrvStore>(storesDD);
    }
    else
    {
      storesResult = storesDD;
    }

    // if the user did not initialize the search, no need to display stores
    if ((initStoreList == true) || (location != null))
    {
      // if the user is aware of its geolocation, we order the list from the closest to the farthest.
      if (location != null)
      {
        Collections.sort(storesResult, new Comparator<SrvStore>()
        {
          public int compare(SrvStore object1, SrvStore object2)
          {
            // A store without coordinates has no distance, so it goes after those that have one
            final boolean placed1 = object1.getLatitude() != null && object1.getLongitude() != null;
            final boolean placed2 = object2.getLatitude() != null && object2.getLongitude() != null;
            // Stores lacking a latitude or longitude cannot be measured. Boolean.compare(placed2,
            // placed1) returns -1 when only object1 is placed, +1 when only object2 is placed and
            // 0 when neither is, so unplaced stores end up last.
            if (placed1 == false || placed2 == false)
            {
              return Boolean.compare(placed2, placed1);
            }
            Location locationObject1 = new Location("");
            locationObject1.setLatitude(object1.getLatitude());
            locationObject1.setLongitude(object1.getLongitude());
            Location locationObject2 = new Location("");
            locationObject2.setLatitude(object2.getLatitude());
            locationObject2.setLongitude(object2.getLongitude());
            // Distances are in metres from the device location; for example, 800 against 2300
            // returns -1, so the nearer store comes first.
            float distance1 = StoreChooserActivity.this.location.distanceTo(locationObject1);
            float distance2 = StoreChooserActivity.this.location.distanceTo(locationObject2);
            if (distance1 < distance2)
            {
              return -1;
            }
            else if (distance1 > distance2)
            {
              return +1;
            }
            return 0;
          }
        });
      }
      else
      {
        // we sort the store list.
        final Collator collator = Collator.getInstance();
        // PRIMARY strength ignores case and accent differences, so names differing only in those
        // ways compare as equal.
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(storesResult, new Comparator<SrvStore>()
        {

          @Override
          public int compare(SrvStore object1, SrvStore object2)
          {
            return collator.compare(object1.getName(), object2.getName());
          }
        });
      }

      for (SrvStore store : storesResult)
      {
        // we add the stores in the list
        if (location != null)
        {
          // Only in location mode does the wrapper receive the device coordinates; the other
          // branches pass null.
          stores.add(new StoreChooserWrapper(store, location.getLatitude(), location.getLongitude(), null));
        }
        else
        {
          // With UIDs from a search tag, only stores whose UID is in that list are kept; an empty
          // or absent list keeps every store.
          if ((storeUIDs != null) && (storeUIDs.size() > 0))
          {
            if (storeUIDs.contains(store.getUID()) == true)
            {
              stores.add(new StoreChooserWrapper(store, null, null, null));
            }
          }
          else
          {
            stores.add(new StoreChooserWrapper(store, null, null, null));
          }
        }
      }
    }
    // the user did not start the search yet, no list is displayed
    else
    {
      stores = null;
    }

    return stores;
  }

  static public List<SrvStore> convertLightStoresToStores(List<SrvLightStore> storesLight)
  {
    // Copies each field set below from the light store to the full store; any other SrvStore field
    // keeps the value a new SrvStore has. An empty input gives an empty list.
    List<SrvStore> storesFull = new ArrayList<SrvStore>();
    SrvStore store_tmp;
    for (SrvLightStore storeLight : storesLight)
    {
      store_tmp = new SrvStore();
      store_tmp.setUID(storeLight.getUID());
      store_tmp.setID(storeLight.getID());
      store_tmp.setVersionTag(storeLight.getVersionTag());
      store_tmp.setVersion(storeLight.getVersion());
      store_tmp.setName(storeLight.getName());
      store_tmp.setType(storeLight.getType());
      store_tmp.setIsTakeGo(storeLight.getIsTakeGo());
      store_tmp.setStreet(storeLight.getStreet());
      store_tmp.setPostCode(storeLight.getPostCode());
      store_tmp.setCity(storeLight.getCity());
      store_tmp.setCountry(storeLight.getCountry());
      store_tmp.setCountryISO(storeLight.getCountryISO());
      store_tmp.setSearchTags(storeLight.getSearchTags());
      store_tmp.setLongitude(storeLight.getLongitude());
      store_tmp.setLatitude(storeLight.getLatitude());
      store_tmp.setCatalogName(storeLight.getCatalogName());
      storesFull.add(store_tmp);
    }

    return storesFull;
  }

  public void onClick(View v)
  {
    if (v == searchText)
    {
      // The header is hidden while the system search UI is shown. initStoreList is set before the
      // refresh so that the full sorted list is built behind the search.
      headerView.setVisibility(View.GONE);
      initStoreList = true;
      refreshBusinessObjectsAndDisplay();
      // Opens this activity's search with an empty initial query; the chosen query or suggestion
      // comes back through onNewIntent.
      startSearch("", false, null, false);
    }
    else if (v == locateButton)
    {
      final ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.working));
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(true);
      progressDialog.show();
      final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
      // locations older than 15 minutes or less accurate than 500 meters are ignored
      final Location lastKnownLocation = getLastBestLocation(locationManager, System.currentTimeMillis() - 900000L,
          500.0F);
      // A cached fix within both limits is applied at once; live network updates may still be
      // requested below.
      if (lastKnownLocation != null)
      {
        if (log.isInfoEnabled())
        {
          log.info("Found the last best location");
        }
        updateLocation(progressDialog, lastKnownLocation);
      }
      // Only when the network provider is off and no cached fix exists is the user offered the
      // location settings; in every other case network updates are requested.
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false && lastKnownLocation == null)
      {
        if (isFinishing() == false)
        {
          if (progressDialog.isShowing())
          {
            progressDialog.dismiss();
          }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.StoreChooser_toast_noGeoLocationProvider).setCancelable(false).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
              }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
          }
        });
        AlertDialog alert = builder.create();
        alert.show();
      }
      else
      {
        // We attach a listener which will be called as soon as the network provider locates the device.
        final AtomicBoolean locationFound = new AtomicBoolean();
        // locationFound records a fix that arrived in time, and abortGeolocation is set by the
        // timeout so that a later fix is ignored.
        final AtomicBoolean abortGeolocation = new AtomicBoolean();
        final LocationListener locationListener = new LocationListener()
        {
          public void onStatusChanged(String provider, int status, Bundle extras)
          {
          }

          public void onProviderEnabled(String provider)
          {
          }

          public void onProviderDisabled(String provider)
          {
          }

          public void onLocationChanged(Location location)
          {
            // Let's stop requesting location updates since we have already got one
            locationManager.removeUpdates(this);
            if (abortGeolocation.get() == false)
            {
              // Well, the location has been found in time: good!
              locationFound.set(true);
              if (log.isInfoEnabled())
              {
                log.info("Received a device location update at position (" + location.getLatitude() + "," + location.getLongitude() + ")");
              }
              updateLocation(progressDialog, location);
            }
          }
        };
        // Let's request network location updates
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        // After some delay, we cannot wait more for a result
        getHandler().postDelayed(new Runnable()
        {
          public void run()
          {
            // So let's stop waiting for the location
            abortGeolocation.set(true);
            locationManager.removeUpdates(locationListener);
            if (isFinishing() == false)
            {
              if (progressDialog.isShowing())
              {
                progressDialog.dismiss();
              }
              // A recent cached fix has already been applied
              if (locationFound.get() == false && lastKnownLocation == null)
              {
                Toast.makeText(StoreChooserActivity.this, R.string.StoreChooser_toast_geoLocationTimedOut, Toast.LENGTH_SHORT).show();
              }
            }
          }
        }, 10000L);
      }
    }
  }

  /**
   * Dismisses the wait dialog and stores the location; the refresh then takes the distance-sorting
   * path in retrieveBusinessObjectsList. Nothing is changed once the activity is finishing.
   */
  private void updateLocation(final ProgressDialog progressDialog, Location location)
  {
    // Let's stop the wait wheel
    if (progressDialog.isShowing() && isFinishing() == false)
    {
      progressDialog.dismiss();
    }
    // We update the location which will trigger new stores sorted
    if (isFinishing() == false)
    {
      this.location = location;
      refreshBusinessObjectsAndDisplay();
    }
  }

  /**
   * Will extract from all the available location providers the last best location available.
   */
  private Location getLastBestLocation(LocationManager locationManager, long minimumTimestamp, float minimumAccuracy)
  {
    // A provider's fix qualifies only if it has an accuracy, is not older than minimumTimestamp
    // and is within minimumAccuracy metres. It must also be no older and strictly more accurate
    // than the current best.
    Location bestResult = null;
    float bestAccuracy = Float.MAX_VALUE;
    long bestTime = Long.MIN_VALUE;

    List<String> matchingProviders = locationManager.getAllProviders();
    for (String provider : matchingProviders)
    {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null)
      {
        boolean locationHasAccuracy = location.hasAccuracy();
        float accuracy = location.getAccuracy();
        long time = location.getTime();

        // Example with the caller's limits: a 30 m fix from five minutes ago is kept; a later 200
        // m fix then fails accuracy < 30 and is skipped, and a 600 m fix fails the 500 m limit
        // outright. If no provider qualifies, null is returned.
        if (time >= minimumTimestamp && locationHasAccuracy == true && accuracy <= minimumAccuracy && time >= bestTime && accuracy < bestAccuracy)
        {
          bestResult = location;
          bestAccuracy = accuracy;
          bestTime = time;
        }
      }
    }
    return bestResult;
  }

}
