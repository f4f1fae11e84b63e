/*
 * Hosts the store locator screen, which embeds either a map or a list child activity and drives
 * them through broadcast intents. The header holds a search box and buttons for the store-type
 * filter, geolocation and the favourite store. The footer holds three mutually exclusive
 * opening-time filters. One StoreLocatorContext holds search text, filters and the user position;
 * getStoreLocatorContext creates it lazily. Each user action updates the context and broadcasts it
 * in a package-restricted intent whose action names the change, while an incoming UPDATE_CONTEXT
 * broadcast replaces it. Connectivity decides between map and list, both at start and when the
 * user toggles views.
 */
package lu.dralera;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.SmartGroupActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lu.dralera.maps.StoreLocatorContext;
import lu.dralera.maps.StoreLocatorController;
import lu.dralera.ws.DraleraServices;

public final class StoreLocatorGroupActivity
    extends SmartGroupActivity<TitleBar.TitleBarAggregate>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, View.OnClickListener, AppPublics.BroadcastListenerProvider
{

  /**
   * Extra key under which every intent here carries the StoreLocatorContext, both to the child
   * activities and in each broadcast.
   */
  public static final String STORELOCATOR_CONTEXT = "storeLocatorContext";

  /**
   * Each opening-time name is used both as a broadcast action and as the value stored in
   * selectedFilterByOpeningTime; getSelectedFilterByOpeningTime maps the selected footer view back
   * to one of them.
   */
  public static final String FILTER_OPEN_ALL_ACTION = "filterOpenAll";
  public static final String FILTER_OPEN_NOW_ACTION = "filterOpenNow";
  public static final String FILTER_OPEN_SUNDAY_ACTION = "filterOpenSunday";

  public static final String SORT_AZ = "sortByAz";
  public static final String SORT_DISTANCE = "sortByDistance";
  /**
   * Broadcast actions sent after store-type, geolocation and search changes; each intent carries
   * the current context under STORELOCATOR_CONTEXT.
   */
  public static final String FILTER_STORETYPE_MODIFIED_ACTION = "filterStoreTypeModified";
  public static final String GEOLOCATION_ACTIVATED_ACTION = "geolocationActivated";
  public static final String SEARCH_TEXT_EXECUTED_ACTION = "searchTextExecuted";
  public static final String SEARCH_TEXT_CANCELED_ACTION = "searchTextCanceled";
  /**
   * The only action this activity listens for; its context extra replaces the local context.
   */
  public static final String UPDATE_CONTEXT = "updateContext";

  /**
   * The StoreLocatorController instance which handles context information
   */
  public static StoreLocatorController storeLocatorController = new StoreLocatorController();

  /**
   * Stores all StoreLocator relevant states and paramaters
   */
  public StoreLocatorContext storeLocatorContext;

  private View headerView;
  private View footerView;

  private LocationManager locationManager;
  private TextView searchBox;
  private View filterStoreType;
  private View userGeoPosition;
  private View myFavorite;
  /**
   * There is one listener per provider, so a GPS fix can cancel the network request on its own and
   * onPause can stop each request separately.
   */
  private GeoUpdateHandler geoUpdateHandlerGPS;
  private GeoUpdateHandler geoUpdateHandlerNetwork;
  private View filterOpenAll;
  private View filterOpenNow;
  private View filterOpenSunday;

  private SearchManager searchManager;

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // A new listener object is built on every call, and its filter matches UPDATE_CONTEXT only.
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_CONTEXT);
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        // The whole context object is replaced, with no merge, so local changes made since that
        // intent was built are lost.
        if (UPDATE_CONTEXT.equals(intent.getAction()))
        {
          storeLocatorContext = (StoreLocatorContext) intent.getSerializableExtra(STORELOCATOR_CONTEXT);
        }
      }
    };
  }

  @Override
  protected void onPause()
  {
    // Stops any pending one-shot location request so no listener stays registered while paused;
    // both handlers stay null until onRetrieveBusinessObjects has run.
    if (geoUpdateHandlerGPS != null)
    {
      if (geoUpdateHandlerGPS.isLocating())
      {
        geoUpdateHandlerGPS.cancelLocation();
      }
    }
    if (geoUpdateHandlerNetwork != null)
    {
      if (geoUpdateHandlerNetwork.isLocating())
      {
        geoUpdateHandlerNetwork.cancelLocation();
      }
    }
    super.onPause();
  }

  @Override
  protected Intent getSubIntent(String activityId)
  {

    if (storeLocatorContext == null)
    {
      // get the provided context and build the list and map intents with that info
      storeLocatorContext = getStoreLocatorContext();
    }

    Intent activityIntent = null;
    // clean implementation: if not internet connectivity, switch back to listview

    if (activityId.equals(StoreLocatorMapActivity.class.getName()) && checkInternetConnection())
    {
      activityIntent = new Intent(this, StoreLocatorMapActivity.class);
      if (storeLocatorContext != null)
      {
        activityIntent.putExtra(STORELOCATOR_CONTEXT, storeLocatorContext);
      }
    }
    else
    {
      activityIntent = new Intent(this, StoreLocatorListActivity.class);
      if (storeLocatorContext != null)
      {
        activityIntent.putExtra(STORELOCATOR_CONTEXT, storeLocatorContext);
      }
    }
    return activityIntent;
  }

  @Override
  protected View getHeaderView()
  {
    // Views found here are kept in fields because onClick compares the clicked view against them.
    headerView = getLayoutInflater().inflate(R.layout.store_locator_header, null);
    searchBox = (TextView) headerView.findViewById(R.id.header_search_area);
    searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {

      // Gaining focus hides the header and footer and opens the search UI prefilled with the last
      // search; handleIntent or onWindowFocusChanged make the bars visible again.
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        // Losing the focus opens nothing
        if (hasFocus == false)
        {
          return;
        }
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        String searchString = "";
        if (getStoreLocatorContext().getLastSearch() != null)
        {
          searchString = getStoreLocatorContext().getLastSearch();
        }
        startSearch(searchString, false, null, false);
      }
    });
    // These views get their click listener only in onFulfillDisplayObjects.
    filterStoreType = headerView.findViewById(R.id.filterStoreType);
    userGeoPosition = headerView.findViewById(R.id.userGeoPosition);
    myFavorite = headerView.findViewById(R.id.myFavorite);
    return headerView;
  }

  @Override
  protected View getFooterView()
  {
    footerView = getLayoutInflater().inflate(R.layout.store_locator_footer, null);
    filterOpenAll = footerView.findViewById(R.id.openingAll);
    // Open-all starts selected, so getSelectedFilterByOpeningTime returns FILTER_OPEN_ALL_ACTION
    // until the user picks another filter, and a freshly created context gets that value.
    filterOpenAll.setSelected(true);
    filterOpenNow = footerView.findViewById(R.id.openingNow);
    filterOpenSunday = footerView.findViewById(R.id.openingSunday);
    return footerView;
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    // when searching by name
    setIntent(intent);
    // setIntent must come first because handleIntent reads getIntent() rather than its argument.
    handleIntent(intent);
  }

  private void handleIntent(Intent intent)
  {
    // Only search results are handled; other actions leave the screen unchanged.
    if (Intent.ACTION_SEARCH.equals(intent.getAction()))
    {
      headerView.setVisibility(View.VISIBLE);
      footerView.setVisibility(View.VISIBLE);

      // Both names point at the same object, because getStoreLocatorContext returns the field, so
      // currentSearch and lastSearch end up equal.
      StoreLocatorContext slcontext = getStoreLocatorContext();
      StoreLocatorContext mSLCContext = getStoreLocatorContext();

      String searchText;
      // The text comes from EXTRA_DATA_KEY when present and from USER_QUERY otherwise; for
      // example, a typed query "abc" with no extra data gives "abc".
      if (getIntent().getStringExtra(SearchManager.EXTRA_DATA_KEY) == null)
      {
        searchText = getIntent().getStringExtra(SearchManager.USER_QUERY);
      }
      else if (getIntent().getStringExtra(SearchManager.EXTRA_DATA_KEY) == null)
      {
        searchText = "";
      }
      else
      {
        searchText = getIntent().getStringExtra(SearchManager.EXTRA_DATA_KEY);
      }

      slcontext.currentSearch = searchText;
      mSLCContext.lastSearch = searchText;

      Intent updateIntent = new Intent(SEARCH_TEXT_EXECUTED_ACTION);
      // setPackage limits delivery to receivers inside this application's package.
      updateIntent.setPackage(getPackageName());
      updateIntent.putExtra(STORELOCATOR_CONTEXT, getStoreLocatorContext());
      // The search box echoes the executed text so the header matches the active search.
      searchBox.setText(getStoreLocatorContext().lastSearch);
      sendBroadcast(updateIntent);

    }
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    // Picks the first child after the superclass step: the map when online, the list otherwise.
    super.onRetrieveDisplayObjects();
    // show the map when online, the list otherwise
    if (checkInternetConnection())
    {
      switchToActivity(StoreLocatorMapActivity.class.getName());
    }
    else
    {
      switchToActivity(StoreLocatorListActivity.class.getName());
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // The action1 icon always shows the view the button would switch to, so it shows the list icon
    // while the map is shown; onClick keeps this by swapping the icon on each switch.
    if (checkInternetConnection())
    {
      getAggregate().getAttributes().setShowAction1(R.drawable.btn_mapstore, this);
      getAggregate().getAttributes().action1.setImageResource(R.drawable.btn_liststore);
    }
    else
    {
      getAggregate().getAttributes().setShowAction1(R.drawable.btn_liststore, this);
      getAggregate().getAttributes().action1.setImageResource(R.drawable.btn_mapstore);
    }

    // start listening to the various filter/sort options!
    filterStoreType.setOnClickListener(this);
    myFavorite.setOnClickListener(this);
    userGeoPosition.setOnClickListener(this);

    filterOpenAll.setOnClickListener(this);
    filterOpenNow.setOnClickListener(this);
    filterOpenSunday.setOnClickListener(this);

  }

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // The result is discarded here; a cache failure is rethrown as
      // BusinessObjectUnavailableException so the lifecycle treats the data as unavailable.
      DraleraServices.getInstance().getStores(false);
    }
    catch (Values.CacheException ex)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(ex);
    }

    // Forces the lazy creation of the context; this reads the footer views through
    // getSelectedFilterByOpeningTime, so the footer must already be inflated.
    getStoreLocatorContext();
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    geoUpdateHandlerNetwork = new GeoUpdateHandler();
    geoUpdateHandlerGPS = new GeoUpdateHandler();

    searchManager = (SearchManager) getBaseContext().getSystemService(SEARCH_SERVICE);
    // On cancel, the box is cleared, currentSearch and the filter mode are reset to none, and
    // SEARCH_TEXT_CANCELED_ACTION is broadcast with the reset context.
    searchManager.setOnCancelListener(new SearchManager.OnCancelListener()
    {

      @Override
      public void onCancel()
      {
        searchBox.setText("");

        // reset the context
        getStoreLocatorContext().setCurrentSearch("");
        getStoreLocatorContext().setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_NONE);

        Intent cancelIntent = new Intent(SEARCH_TEXT_CANCELED_ACTION).putExtra(STORELOCATOR_CONTEXT, getStoreLocatorContext());
        cancelIntent.setPackage(getPackageName());
        sendBroadcast(cancelIntent);
      }
    });
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    // Restores the bars hidden when the search UI opened, once the window regains focus.
    if (hasFocus)
    {
      // When the window has focus again, enable these
      headerView.setVisibility(View.VISIBLE);
      footerView.setVisibility(View.VISIBLE);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  public void onClick(View v)
  {
    // From the map the button always switches to the list; from the list it switches to the map
    // only when online, and otherwise shows a toast and stays.
    if (v == getAggregate().getAttributes().action1)
    {
      if (getCurrentActivityId().equals(StoreLocatorMapActivity.class.getName()))
      {
        getAggregate().getAttributes().action1.setImageResource(R.drawable.btn_mapstore);
        switchToActivity(StoreLocatorListActivity.class.getName());
      }
      else
      {
        if (!checkInternetConnection())
        {
          Toast.makeText(getApplicationContext(), getString(R.string.connectivityProblem), Toast.LENGTH_SHORT).show();
        }
        else
        {
          getAggregate().getAttributes().action1.setImageResource(R.drawable.btn_liststore);
          switchToActivity(StoreLocatorMapActivity.class.getName());
        }
      }
    }

    if (v == this.userGeoPosition)
    {
      // check if the user has either GPS or Network location provider enabled. Otherwise offer to open the settings
      if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
          && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.StoreChooser_toast_noGeoLocationProvider))
            .setCancelable(false)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
              {
                public void onClick(final DialogInterface dialog, final int id)
                {
                  // Opens the system location settings screen; nothing here reacts when the user
                  // comes back.
                  Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                  StoreLocatorGroupActivity.this.startActivity(settingsIntent);
                }
              })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
              {
                public void onClick(final DialogInterface dialog, final int id)
                {
                  dialog.cancel();
                }
              });
        AlertDialog alert = builder.create();
        alert.show();
      }
      else
      {
        // reset the search string in the store context
        storeLocatorContext.currentSearch = "";

        // A cached fix is accepted if it is at most 15 minutes old (1000 * 60 * 15 = 900000 ms
        // before now) and accurate to 500 m or better, which gives a position at once before live
        // updates arrive.
        Location loc = this.getLastBestLocation(locationManager, System.currentTimeMillis() - (1000 * 60 * 15), 500);
        if (loc != null)
        {
          getStoreLocatorContext().setUserLocationLatitude(loc.getLatitude());
          getStoreLocatorContext().setUserLocationLongitude(loc.getLongitude());
          sendBroadcast(new Intent(GEOLOCATION_ACTIVATED_ACTION).putExtra(STORELOCATOR_CONTEXT, getStoreLocatorContext()).setPackage(getPackageName()));
        }
        // The geolocation mode is set even when no cached fix was found.
        getStoreLocatorContext().setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_GEOLOCATION);
        // Updates are requested with 0 ms minimum time and 0 m minimum distance so the first fix
        // arrives as soon as possible; each handler unregisters itself after that first fix.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
          geoUpdateHandlerNetwork.setLocating(true);
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, geoUpdateHandlerNetwork);
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
          geoUpdateHandlerGPS.setLocating(true);
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, geoUpdateHandlerGPS);
        }
      }
    }

    if (v == this.filterStoreType)
    {
      // Open dialog box
      final boolean[] selectedStoreType = getSelectedStoreType();
      AlertDialog dialog = new AlertDialog.Builder(this).setMultiChoiceItems(
          getStoreTypeLabels(),
          selectedStoreType,
          new DialogInterface.OnMultiChoiceClickListener()
          {
            public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked)
            {
              selectedStoreType[indexSelected] = isChecked;
              // Each tick is written straight into the context map, so Cancel only skips the
              // broadcast and does not undo the choices.
              getStoreLocatorContext().getSelectedFilterByStoreType().put(indexSelected, isChecked);
            }
          })
          // Set the action buttons
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
              // do nothing and dim dialog
              dialog.cancel();
            }
          }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
              dialog.dismiss();
              // Runs the broadcast in a guarded command, so an exception is handled with the given
              // message and toast resource instead of propagating.
              SmartCommands.execute(new SmartCommands.SimpleGuardedCommand(StoreLocatorGroupActivity.this, "Broadcast message for store type filtering has failed",
                  R.string.toast_actionFailure) {

                @Override
                protected void runGuarded() throws Exception
                {
                  // Broadcast the updated store type filter
                  sendBroadcast(new Intent(FILTER_STORETYPE_MODIFIED_ACTION).putExtra(STORELOCATOR_CONTEXT, getStoreLocatorContext()).setPackage(
                      StoreLocatorGroupActivity.this.getPackageName()));
                }
              });
            }
          })
          .create();

      // This extra view holds the select-all and deselect-all buttons and is placed into the
      // dialog through setView below.
      View viewAdditionalButtons = getLayoutInflater().inflate(R.layout.store_locator_filter_selectors_view, null);
      Button selectAllButton = (Button) viewAdditionalButtons.findViewById(R.id.store_filter_selectall);
      Button deselectAllButton = (Button) viewAdditionalButtons.findViewById(R.id.store_filter_deselectall);
      selectAllButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // The loop runs up to Constants.STORE_TYPE_COUNT, so that count must not exceed the
          // array length or the number of dialog rows; array, map and list row are updated
          // together.
          for (int i = 0; i < Constants.STORE_TYPE_COUNT; i++)
          {
            selectedStoreType[i] = true;
            getStoreLocatorContext().getSelectedFilterByStoreType().put(i, true);
            dialog.getListView().setItemChecked(i, true);
          }
        }
      });
      deselectAllButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          for (int i = 0; i < Constants.STORE_TYPE_COUNT; i++)
          {
            selectedStoreType[i] = false;
            getStoreLocatorContext().getSelectedFilterByStoreType().put(i, false);
            dialog.getListView().setItemChecked(i, false);
          }
        }
      });
      dialog.setView(viewAdditionalButtons);
      dialog.show();
    }

    if (v == this.myFavorite)
    {
      // The favourite id comes from preferences; a null or empty id, or being offline, does
      // nothing and shows no message.
      String favStoreID = getPreferences().getString("favoriteStoreID", null);
      if (favStoreID != null && favStoreID.length() > 0)
      {
        if (checkInternetConnection())
        {
          Intent favIntent = new Intent(this, StoreLocatorDetailActivity.class).putExtra("storeId", favStoreID).putExtra(STORELOCATOR_CONTEXT,
              storeLocatorContext);
          startActivity(favIntent);
        }
      }
    }

    if (v == this.filterOpenAll)
    {
      // return all open stores regardless of their opening hours
      Intent openAllIntent = new Intent(FILTER_OPEN_ALL_ACTION);
      // Each opening-time branch stores its action in the context, broadcasts it, then marks only
      // its own footer view, so exactly one of the three stays selected.
      getStoreLocatorContext().selectedFilterByOpeningTime = FILTER_OPEN_ALL_ACTION;
      openAllIntent.putExtra(STORELOCATOR_CONTEXT, getStoreLocatorContext());
      openAllIntent.setPackage(getPackageName());
      sendBroadcast(openAllIntent);
      filterOpenAll.setSelected(true);
      filterOpenNow.setSelected(false);
      filterOpenSunday.setSelected(false);
    }
    if (v == this.filterOpenNow)
    {
      // return only open stores according to now
      Intent openNowIntent = new Intent(FILTER_OPEN_NOW_ACTION);
      // set selection in the context
      getStoreLocatorContext().selectedFilterByOpeningTime = FILTER_OPEN_NOW_ACTION;
      openNowIntent.putExtra(STORELOCATOR_CONTEXT, getStoreLocatorContext());
      openNowIntent.setPackage(getPackageName());
      sendBroadcast(openNowIntent);
      filterOpenAll.setSelected(false);
      filterOpenNow.setSelected(true);
      filterOpenSunday.setSelected(false);
    }
    if (v == this.filterOpenSunday)
    {
      // return only open stores on Sundays
      Intent openSundayIntent = new Intent(FILTER_OPEN_SUNDAY_ACTION);
      // set selection in context
      getStoreLocatorContext().selectedFilterByOpeningTime = FILTER_OPEN_SUNDAY_ACTION;
      openSundayIntent.putExtra(STORELOCATOR_CONTEXT, getStoreLocatorContext());
      openSundayIntent.setPackage(getPackageName());
      sendBroadcast(openSundayIntent);
      filterOpenAll.setSelected(false);
      filterOpenNow.setSelected(false);
      filterOpenSunday.setSelected(true);
    }
  }

  public String getSelectedFilterByOpeningTime()
  {
    // Returns open-all when no footer view is selected; it reads view state, so getFooterView must
    // have run first.
    String retStr = FILTER_OPEN_ALL_ACTION;
    if (filterOpenAll.isSelected())
    {
      retStr = FILTER_OPEN_ALL_ACTION;
    }
    else if (filterOpenNow.isSelected())
    {
      retStr = FILTER_OPEN_NOW_ACTION;
    }
    else if (filterOpenSunday.isSelected())
    {
      retStr = FILTER_OPEN_SUNDAY_ACTION;
    }
    return retStr;
  }

  public Map<Integer, Boolean> getSelectedFilterByStoreType()
  {
    // Requires storeLocatorContext to be set, since the field is dereferenced directly rather than
    // through getStoreLocatorContext.
    return storeLocatorContext.getSelectedFilterByStoreType() != null ? storeLocatorContext.getSelectedFilterByStoreType() : null;
  }

  private String[] getStoreTypeLabels()
  {
    // List order defines the index: label i names store-type key i in the selected-filter map and
    // row i of the dialog, for eight labels in all.
    ArrayList<String> filterLabels = new ArrayList<String>();
    filterLabels.add(this.getString(R.string.StoreLocator_filter_DraleraDirectKey));
    filterLabels.add(this.getString(R.string.StoreLocator_filter_SupermarketDraleraKey));
    filterLabels.add(this.getString(R.string.StoreLocator_filter_ADDraleraKey));
    filterLabels.add(this.getString(R.string.StoreLocator_filter_ProxyDraleraKey));
    filterLabels.add(this.getString(R.string.StoreLocator_filter_CityDraleraKey));
    filterLabels.add(this.getString(R.string.StoreLocator_filter_ShopnGoKey));
    filterLabels.add(this.getString(R.string.StoreLocator_filter_TomCoKey));
    filterLabels.add(this.getString(R.string.StoreLocator_filter_TomCoAnimalCenterKey));

    return filterLabels.toArray(new String[filterLabels.size()]);
  }

  private boolean[] getSelectedStoreType()
  {
    // An empty map is refilled with the controller's defaults; the loop then needs keys 0 to
    // size-1 with non-null values, because each get(i) is unboxed.
    if (getStoreLocatorContext().getSelectedFilterByStoreType().size() == 0)
    {
      getStoreLocatorContext().setSelectedFilterByStoreType(storeLocatorController.initSortStoresHashMap());
    }
    final Integer typesCount = getStoreLocatorContext().getSelectedFilterByStoreType().values().size();
    boolean[] selectedStoreType = new boolean[typesCount];
    for (int i = 0; i < typesCount; i++)
    {
      selectedStoreType[i] = getStoreLocatorContext().getSelectedFilterByStoreType().get(i);
    }
    return selectedStoreType;
  }

  private StoreLocatorContext getStoreLocatorContext()
  {
    // The first call builds the context from the current opening-time selection and a default
    // store-type map; later calls return the same object until an UPDATE_CONTEXT broadcast
    // replaces it.
    if (storeLocatorContext == null)
    {
      storeLocatorContext = new StoreLocatorContext(getSelectedFilterByOpeningTime(), storeLocatorController.initSortStoresHashMap());
    }
    return storeLocatorContext;
  }

  private Location getLastBestLocation(LocationManager locationManager, long minimumTimestamp, float minimumAccuracy)
  {
    Location bestResult = null;
    // A fix replaces the best one only if it is recent enough, has an accuracy within
    // minimumAccuracy, is at least as new as the best so far and is strictly more accurate. For
    // example, best 120 m at time 1000: 80 m at 900 is rejected as older, while 80 m at 1100 is
    // taken. The outcome can depend on provider order, and the method returns null if no fix
    // qualifies.
    float bestAccuracy = Float.MAX_VALUE;
    long bestTime = Long.MIN_VALUE;

    List<String> matchingProviders = locationManager.getAllProviders();
    for (String provider : matchingProviders)
    {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null)
      {
        final boolean hasAccuracy = location.hasAccuracy();
        final float accuracy = location.getAccuracy();
        final long time = location.getTime();

        if (time >= minimumTimestamp && hasAccuracy && accuracy <= minimumAccuracy && time >= bestTime && accuracy < bestAccuracy)
        {
          bestResult = location;
          bestAccuracy = accuracy;
          bestTime = time;
        }
      }
    }
    return bestResult;
  }

  protected boolean checkInternetConnection()
  {
    // This single check decides map versus list at startup, in getSubIntent and on the toggle
    // button.
    return Connectivity.getInstance().isOnline();
  }

  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();

    // One Home entry with shortcut keys '1' and 'h', which leaves through the aggregate's home
    // navigation.
    commands.add(new StaticMenuCommand(R.string.menu_home, '1', 'h', R.drawable.ic_menu_home, new Commands.StaticEnabledExecutable() {
      public void run()
      {
        getAggregate().goToHomeActivity();
      }
    }));
    return commands;
  }

  /**
   * One-shot location listener: isLocating is true from the request until the first fix or a
   * cancel, and onPause reads it to decide whether to unregister.
   */
  public class GeoUpdateHandler implements LocationListener
  {
    private boolean isLocating;

    public boolean isLocating()
    {
      return isLocating;
    }

    public void setLocating(boolean isLocating)
    {
      this.isLocating = isLocating;
    }

    @Override
    public void onLocationChanged(Location location)
    {
      // Unregisters on the first fix; a GPS fix also cancels a pending network request, but a
      // network fix leaves GPS running, so a later GPS fix can overwrite the position and
      // broadcast again.
      locationManager.removeUpdates(this);
      if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && geoUpdateHandlerNetwork.isLocating)
      {
        geoUpdateHandlerNetwork.cancelLocation();
      }
      if (log.isInfoEnabled())
      {
        log.info("Received a terminal location update at position (" + location.getLatitude() + "," + location.getLongitude()
            + ") from provider '" + location.getProvider() + "'");
      }

      // Stores the fix in the shared context and broadcasts GEOLOCATION_ACTIVATED_ACTION with it.
      getStoreLocatorContext().setUserLocationLatitude(location.getLatitude());
      getStoreLocatorContext().setUserLocationLongitude(location.getLongitude());

      sendBroadcast(new Intent(GEOLOCATION_ACTIVATED_ACTION).putExtra(STORELOCATOR_CONTEXT, getStoreLocatorContext()).setPackage(getPackageName()));
      isLocating = false;
    }

    public void cancelLocation()
    {
      // Unregisters this listener and clears the flag, so onPause will not cancel it again.
      locationManager.removeUpdates(this);
      isLocating = false;
    }

    /**
     * Provider state changes are ignored; only location fixes matter to this listener.
     */
    public void onProviderDisabled(String provider)
    {
    }

    public void onProviderEnabled(String provider)
    {
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
  }

}
