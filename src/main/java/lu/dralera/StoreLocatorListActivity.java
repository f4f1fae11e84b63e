/*
 * Shows a scrollable list of stores and narrows it by store type, opening time, search text and
 * distance to either the user or a geocoded search query. Retrieval loads every store from
 * DraleraServices once and keeps it in allStores. Each later pass rebuilds the shown list from
 * allStores through the StoreLocatorController steps: type, then opening time, then text search,
 * then sorting. Broadcasts from the filter and search controls bring a new StoreLocatorContext,
 * rerun that chain and ask for a refresh. Both paths share the list fields and the context, and
 * each shown store becomes a StoreWrapper row that opens the detail screen when tapped.
 */
package lu.dralera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.framework.SmartAdapters;

import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.util.ArrayList;
import java.util.List;

import lu.dralera.maps.StoreLocatorContext;
import lu.dralera.maps.StoreLocatorController;
import lu.dralera.ws.DraleraServices;

/**
 * Filter and search changes come in through getBroadcastListener, and the rows for the list go out
 * through retrieveBusinessObjectsList.
 */
public final class StoreLocatorListActivity extends DraleraListActivity implements TitleBar.TitleBarDiscarded,
    AppPublics.BroadcastListenerProvider, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent
{

  /**
   * The one object that does all the filtering, text search, sorting and geocoding, for both the
   * broadcast listener and retrieval.
   */
  private final StoreLocatorController storeLocatorController = new StoreLocatorController();

  /**
   * Stages of one chain: allStores is the full service list, then filteredStoresByType,
   * filteredStores, searchResultStores, and listStores is what gets displayed. A null listStores
   * is how retrieval knows the stores have not been loaded yet.
   */
  private List<SrvStore> listStores, allStores, searchResultStores, filteredStores, filteredStoresByType;

  /**
   * Comes from the latest broadcast, or else from the launching intent. While it is null the list
   * is only sorted A-Z and rows show no distance.
   */
  private StoreLocatorContext storeLocatorContext;

  protected ProgressDialog progressDialog;

  /**
   * Copied from the context on each retrieval that has a context. The user pair is handed to every
   * row to compute its distance.
   */
  private Double queryLatitude, queryLongitude, userLatitude, userLongitude;

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // A new listener object is built on each call. Its onReceive replaces the shared context and
    // list fields.
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        // Seven actions are registered. The four named ones have their own branches in onReceive.
        // The three filterOpen actions fall into the final branch, where the action string itself
        // is used as the opening-time filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("filterOpenAll");
        intentFilter.addAction("filterOpenNow");
        intentFilter.addAction("filterOpenSunday");
        intentFilter.addAction("filterStoreTypeModified");
        intentFilter.addAction("searchTextExecuted");
        intentFilter.addAction("geolocationActivated");
        intentFilter.addAction("searchTextCanceled");
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        // Every action replaces the context with the intent's extra. The code below dereferences
        // it without a check, so each broadcast must carry "storeLocatorContext".
        storeLocatorContext = (StoreLocatorContext) intent.getSerializableExtra("storeLocatorContext");
        if ("geolocationActivated".equals(intent.getAction()))
        {
          // Geolocation keeps the current type, opening and search filters and then orders the
          // matches by distance. The context passed to sortStores is what supplies the position.
          storeLocatorContext.setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_GEOLOCATION);

          filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.selectedFilterByStoreType);
          filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);
          searchResultStores = storeLocatorController.searchStores(filteredStores, storeLocatorContext.currentSearch);
          listStores = storeLocatorController.sortStores(searchResultStores, "sortByDistance", storeLocatorContext);
          storeLocatorContext.setDisplayMapView(true);

        } else if ("searchTextCanceled".equals(intent.getAction()))
        {
          // Cancelling the search drops the text match. The list becomes the type and opening-time
          // result in allStores order.
          storeLocatorContext.setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_NONE);
          filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.getSelectedFilterByStoreType());
          filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);
          listStores = filteredStores;

        } else if ("searchTextExecuted".equals(intent.getAction()))
        {
          filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.getSelectedFilterByStoreType());
          filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);
          searchResultStores = storeLocatorController.searchStores(filteredStores, storeLocatorContext.currentSearch);
          listStores = searchResultStores;
          storeLocatorContext.setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_SEARCH);

          // The text search overrides any earlier position. Once retrieval copies these nulls into
          // userLatitude/userLongitude, rows show an empty distance.
          storeLocatorContext.setUserLocationLatitude(null);
          storeLocatorContext.setUserLocationLongitude(null);
          storeLocatorContext.setQueryLocationLatitude(null);
          storeLocatorContext.setQueryLocationLongitude(null);

          // Few matches (the count equal to MIN_NUMBER_RESULTS included) make the search text be
          // tried as an address. With zero matches, for example, geocoding is always attempted.
          if (listStores.size() <= Constants.MIN_NUMBER_RESULTS)
          {
            // The country from preferences is passed along with the text. A null result leaves the
            // plain text-search list and the ACTIVE_FILTER_SEARCH mode in place.
            GeoPoint geoCodedQueryPosition = storeLocatorController.getGeoCodeAddress(storeLocatorContext.currentSearch, getBaseContext(),
                DraleraApplication.getCountry(getPreferences()));
            if (null != geoCodedQueryPosition)
            {
              // GeoPoint holds microdegrees. Dividing by the double 1E6 gives degrees, so 49611500
              // becomes 49.6115 rather than an integer-truncated 49.
              storeLocatorContext.setQueryLocationLatitude(geoCodedQueryPosition.getLatitudeE6() / 1E6);
              storeLocatorContext.setQueryLocationLongitude(geoCodedQueryPosition.getLongitudeE6() / 1E6);
              storeLocatorContext.setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING);

              // Only the stores nearest the geocoded query point are kept, and the type and
              // opening-time filters run on that short list afterwards. The list can end up
              // shorter than LIMIT_NUMBER_RESULTS_GEOCODING, even empty, when few nearby stores
              // pass the filters. All the stores are kept when they are fewer than the limit
              // (sortStores sorts allStores in place and returns it).
              searchResultStores = storeLocatorController.sortStores(allStores, "sortByDistance", storeLocatorContext).subList(0,
                  Math.min(allStores.size(), Constants.LIMIT_NUMBER_RESULTS_GEOCODING));
              filteredStoresByType = storeLocatorController.filterStoresByType(searchResultStores, storeLocatorContext.getSelectedFilterByStoreType());
              filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);
              listStores = filteredStores;
            }
          }
          storeLocatorContext.setDisplayMapView(true);

        } else if ("filterStoreTypeModified".equals(intent.getAction()))
        {

          // While a search is active and has results, the new type filter is applied to those
          // results, so the search stays in effect. Otherwise it starts from all stores.
          // currentSearch must not be null here.
          if (searchResultStores != null && storeLocatorContext.currentSearch.length() > 0)
          {
            filteredStoresByType = storeLocatorController.filterStoresByType(searchResultStores, storeLocatorContext.getSelectedFilterByStoreType());
          } else
          {
            filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.getSelectedFilterByStoreType());
          }
          filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);
          listStores = filteredStores;
          // This branch and the search and geolocation branches set the map-view flag. The cancel
          // and opening-time branches leave it as the broadcast sent it.
          storeLocatorContext.setDisplayMapView(true);

        } else
        {

          // Same source choice as for a type change. The opening filter is then taken from the
          // action name, for example "filterOpenSunday", instead of from the context.
          if (searchResultStores != null && storeLocatorContext.currentSearch.length() > 0)
          {
            filteredStoresByType = storeLocatorController.filterStoresByType(searchResultStores, storeLocatorContext.getSelectedFilterByStoreType());
          } else
          {
            filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.getSelectedFilterByStoreType());
          }
          filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, intent.getAction());
          listStores = filteredStores;
        }
        // Runs after every action, whichever branch built listStores.
        refreshBusinessObjectsAndDisplay();
      }
    };
  }

  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException
  {
    // Only the first retrieval calls the service. A CacheException is rethrown as
    // BusinessObjectUnavailableException so the framework sees the list as unavailable.
    if (listStores == null)
    {
      try
      {
        // List from service
        allStores = DraleraServices.getInstance().getStores(true);

      } catch (Values.CacheException exception)
      {
        throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
      listStores = allStores;

    }
    // A context already set by a broadcast wins over the one in the launching intent.
    if (storeLocatorContext == null)
    {
      storeLocatorContext = (StoreLocatorContext) getIntent().getSerializableExtra("storeLocatorContext");
    }

    // With a context, the whole chain is rerun from allStores. Whatever listStores held before is
    // replaced, including a list built by the broadcast listener.
    if (storeLocatorContext != null)
    {
      filteredStoresByType = storeLocatorController.filterStoresByType(allStores, storeLocatorContext.selectedFilterByStoreType);
      filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);
      searchResultStores = storeLocatorController.searchStores(filteredStores, storeLocatorContext.currentSearch);

      // lookup geocoordinates of the search query, if the number of results found is insufficient
      storeLocatorContext.setQueryLocationLatitude(null);
      storeLocatorContext.setQueryLocationLongitude(null);

      // Unlike the broadcast path, a failed lookup here does not reset the mode. A geocoding mode
      // left over from earlier stays set, but its query coordinates were just cleared.
      if (searchResultStores.size() <= Constants.MIN_NUMBER_RESULTS)
      {
        GeoPoint geoCodedQueryPosition = storeLocatorController.getGeoCodeAddress(storeLocatorContext.currentSearch, getBaseContext(),
            DraleraApplication.getCountry(getPreferences()));
        if (null != geoCodedQueryPosition)
        {
          storeLocatorContext.setQueryLocationLatitude(geoCodedQueryPosition.getLatitudeE6() / 1E6);
          storeLocatorContext.setQueryLocationLongitude(geoCodedQueryPosition.getLongitudeE6() / 1E6);
          storeLocatorContext.setCurrentFilterMode(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING);
        }
      }

      // Read after the geocoding step, so the query pair is either the new lookup result or null.
      queryLatitude = storeLocatorContext.getQueryLocationLatitude();
      queryLongitude = storeLocatorContext.getQueryLocationLongitude();
      userLatitude = storeLocatorContext.getUserLocationLatitude();
      userLongitude = storeLocatorContext.getUserLocationLongitude();

      // The distance path needs both the mode and its matching coordinates. A leftover geocoding
      // mode whose query point was cleared falls through to the A-Z branch.
      if ((storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_GEOLOCATION) && userLatitude != null && userLongitude != null)
          || (storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING) && queryLatitude != null && queryLongitude != null))
      {

        // first sort all stores by distance and only then filter the stores by type and opening time
        searchResultStores = storeLocatorController.sortStores(allStores, "sortByDistance", storeLocatorContext).subList(
            0,
            Math.min(allStores.size(), storeLocatorContext.getCurrentFilterMode().equals(StoreLocatorContext.ACTIVE_FILTER_SEARCH_GEOCODING) ? Constants.LIMIT_NUMBER_RESULTS_GEOCODING
                : Constants.LIMIT_NUMBER_RESULTS));
        // searchResultStores now holds the nearest stores out of all stores, not the text matches.
        // The cap is LIMIT_NUMBER_RESULTS_GEOCODING for a geocoded query and LIMIT_NUMBER_RESULTS
        // for geolocation. Math.min keeps subList in bounds when there are fewer stores than the
        // cap.
        filteredStoresByType = storeLocatorController.filterStoresByType(searchResultStores, storeLocatorContext.getSelectedFilterByStoreType());
        filteredStores = storeLocatorController.filterStoresByOpening(filteredStoresByType, storeLocatorContext.selectedFilterByOpeningTime);
        listStores = filteredStores;
      } else
      {
        // sort the search results alphabetically
        listStores = storeLocatorController.sortStores(searchResultStores, "sortByAz", storeLocatorContext);
      }
    } else
    {
      // Without a context there are no filters. The loaded list is sorted A-Z, and the user
      // coordinates keep whatever value they had.
      listStores = storeLocatorController.sortStores(listStores, "sortByAz", null);
    }

    // One row per store. Every row gets the same user position and context.
    List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();

    for (SrvStore store : listStores)
    {
      wrappers.add(new StoreWrapper(store, userLatitude, userLongitude, storeLocatorContext));
    }

    return wrappers;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
    // A transparent cache colour hint keeps ListView from painting a solid colour over the custom
    // background while scrolling.
    getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);
  }

  /**
   * Looks up a row's six child views once, so later updates only set their contents.
   */
  private static final class StoreAttributes
  {

    private final ImageView picture;

    private final TextView name;

    private final TextView address;

    private final TextView postcode;

    private final TextView city;

    private final TextView distance;

    public StoreAttributes(View view)
    {
      picture = (ImageView) view.findViewById(R.id.store_picture);
      name = (TextView) view.findViewById(R.id.store_name);
      address = (TextView) view.findViewById(R.id.store_address);
      postcode = (TextView) view.findViewById(R.id.store_postcode);
      city = (TextView) view.findViewById(R.id.store_city);
      distance = (TextView) view.findViewById(R.id.store_distance);
    }

    public void update(Handler handler, SrvStore businessObject, Double uLatitude, Double uLongitude)
    {
      // The picture is requested by the store's Type, with a square edge taken from a dimension
      // resource in pixels.
      final int pictureEdge = picture.getResources().getDimensionPixelSize(R.dimen.storeLocator_SmallPictureEdge);
      BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_DEFAULT).get(picture, businessObject.Type,
          new DraleraApplication.StoreImageSpecs(R.drawable.icon, pictureEdge, pictureEdge), handler, DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);
      name.setText(businessObject.Name);
      address.setText(businessObject.Street);

      postcode.setText(businessObject.PostCode);
      city.setText(businessObject.City);
      // The distance needs the user's coordinates and the store's coordinates. In every other case
      // the field is set to empty text, so it never keeps an earlier value.
      if (uLatitude != null && uLongitude != null && businessObject.Latitude != null && businessObject.Longitude != null)
      {
        float[] distResults = new float[1];
        // Writes the distance in metres into distResults[0]. A one-element array is enough when
        // the bearings are not wanted.
        Location.distanceBetween(uLatitude, uLongitude, businessObject.Latitude, businessObject.Longitude, distResults);
        // Display distances in kilometres
        String distanceLabel = String.format("%.2f", distResults[0] * 0.001);
        // 1234.5 m times 0.001 formats as "1.23", shown as "1.23km". String.format uses the
        // default locale, so the separator may be a comma.
        distance.setText(distanceLabel + "km");

      } else
      {
        distance.setText("");
      }
    }

  }

  /**
   * Binds one store to the store_list_item layout. It carries the user position and context
   * captured when retrieval built it.
   */
  static class StoreWrapper extends SmartAdapters.SimpleBusinessViewWrapper<SrvStore>
  {

    private Double uLatitude, uLongitude;

    private StoreLocatorContext currentSlc;

    public StoreWrapper(SrvStore store, Double userLatitude, Double userLongitude, StoreLocatorContext slc)
    {
      super(store, 0, R.layout.store_list_item);
      uLatitude = userLatitude;
      uLongitude = userLongitude;
      currentSlc = slc;
    }

    /**
     * Creates the view holder for a new row view. updateView then fills it for each store shown in
     * that view.
     */
    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, SrvStore businessObject)
    {
      return new StoreAttributes(view);
    }

    /**
     * The cast requires the hosting activity to implement Smarted, whose handler goes to the image
     * download.
     */
    @Override
    protected void updateView(Activity activity, Object attribute, View view, SrvStore businessObject, int position)
    {
      ((StoreAttributes) attribute).update(((Smarted) activity).getHandler(), businessObject, uLatitude, uLongitude);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, SrvStore businessObject, SmartAdapters.ObjectEvent objectEvent, int position)
    {
      // A click opens StoreLocatorDetailActivity with the store, plus the context when one exists.
      // Every other event is left to the superclass.
      return objectEvent == SmartAdapters.ObjectEvent.Clicked ? (currentSlc != null ? new Intent(activity, StoreLocatorDetailActivity.class).putExtra(
          "storeObj", businessObject).putExtra("storeLocatorContext", currentSlc)
          : new Intent(activity, StoreLocatorDetailActivity.class).putExtra("storeObj", businessObject))
          : super.computeIntent(activity, viewAttributes, view, businessObject, objectEvent, position);
    }
  }

}
