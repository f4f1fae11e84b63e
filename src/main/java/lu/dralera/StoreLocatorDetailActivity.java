/*
 * Shows the full details of one store: its name, address, picture, phone and navigation buttons,
 * an opening-hours table, and a favorite action in the title bar. onRetrieveDisplayObjects binds
 * the layout views to fields. onRetrieveBusinessObjects sets the store, the controller and the
 * optional locator context, taking them from intent extras or from the web service.
 * onFulfillDisplayObjects and onSynchronizeDisplayObjects read those fields, so they depend on
 * that step having succeeded first. A reload broadcast aimed at this class repeats the retrieval
 * and display through refreshBusinessObjectsAndDisplay.
 */
package lu.dralera;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.download.DownloadSpecs;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import dalvalix.dralera.mobile.service.contract.model.SrvDayOpeningTime;
import dalvalix.dralera.mobile.service.contract.model.SrvOpeningTime;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lu.dralera.maps.StoreLocatorContext;
import lu.dralera.maps.StoreLocatorController;
import lu.dralera.ws.DraleraServices;

/**
 * Activity that is in charge of displaying the full store information.
 * 
 */
public final class StoreLocatorDetailActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, View.OnClickListener, AppPublics.BroadcastListenerProvider
{

  /**
   * Intent extra key for the store identifier; when only this is present the store is fetched
   * again from the service, and the favorite screen receives the id under the same key.
   */
  public static final String STORE_ID = "storeId";

  /**
   * Intent extra key for a serialized SrvStore; when present it takes precedence over STORE_ID and
   * no network request is made.
   */
  public static final String STORE_OBJECT = "storeObj";

  /**
   * Displayed store
   */
  private SrvStore store;

  /**
   * Displayed store's name
   */
  private TextView storeName;

  /**
   * Displayed store's picture
   */
  private ImageView storePicture;

  /**
   * Displayed store's street address
   */
  private TextView storeAddressStreet;

  /**
   * Displayed store's zip code address
   */
  private TextView storeAddressZipCode;

  /**
   * Displayed store's city address
   */
  private TextView storeAddressCity;

  /**
   * Displayed store's opening time
   */
  private TableLayout storeOpeningTimeTable;

  /**
   * Button to trigger store's call
   */
  private Button storePhone;

  /**
   * Button to navigate to store
   */
  private Button storeNavigate;

  /**
   * Read from the "storeLocatorContext" extra and possibly null, in which case directions are
   * requested without a starting point.
   */
  private StoreLocatorContext storeLocatorContext;
  
  /**
   * Used for the connectivity check and to split each day's openings into the morning and
   * afternoon columns of the hours table.
   */
  private StoreLocatorController storeLocatorController;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
  }

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // The listener filters reload broadcasts by this activity's class and answers them by running
    // business-object retrieval and display again.
    return new AppPublics.ReloadBroadcastListener(getClass())
    {
      @Override
      protected void onReload()
      {
        refreshBusinessObjectsAndDisplay();
      }
    };
  }

  /*
   * (non-Javadoc)
   * @see com.talvovel.droid4me.LifeCycle.DisplayObjectsRetrieval#onRetrieveDisplayObjects()
   */
  @Override
  public void onRetrieveDisplayObjects()
  {
    // The layout must be set before the lookups below, since findViewById searches the current
    // content view.
    setContentView(R.layout.detail_store);
    storePicture = (ImageView) findViewById(R.id.detail_store_picture);
    storeName = (TextView) findViewById(R.id.detail_store_name);
    storeAddressStreet = (TextView) findViewById(R.id.detail_store_address_street);
    storeAddressZipCode = (TextView) findViewById(R.id.detail_store_address_zipcode);
    storeAddressCity = (TextView) findViewById(R.id.detail_store_address_city);
    storePhone = (Button) findViewById(R.id.detail_store_phone);
    storeNavigate = (Button) findViewById(R.id.detail_store_navigate);
    storeOpeningTimeTable = (TableLayout) findViewById(R.id.detail_store_opening_table);
  }

  /*
   * (non-Javadoc)
   * @see com.talvovel.droid4me.LifeCycle.BusinessObjectsRetrieval#onRetrieveBusinessObjects()
   */
  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    // Created before any early exit from this method, so createOpeningTimeTable can rely on it
    // whenever the store was loaded.
    storeLocatorController = new StoreLocatorController();
    // A full object in the extras wins; the id path is only tried when no serialized store was
    // sent.
    if (getIntent().hasExtra(StoreLocatorDetailActivity.STORE_OBJECT) == true)
    {
      // We have sent a complete store object without any processing
      store = (SrvStore) getIntent().getSerializableExtra(StoreLocatorDetailActivity.STORE_OBJECT);
    }
    else
    {
      // We have simply sent an id. Re-query the server.
      if (getIntent().hasExtra(StoreLocatorDetailActivity.STORE_ID) == true)
      {
        try
        {
          // Without a connection there is no store to display, so the business objects are unavailable.
          if(storeLocatorController.checkInternetConnection(this)){
            // The store is fetched synchronously here, since this activity declares the
            // asynchronous retrieval policy for business objects.
            store = DraleraServices.getInstance().getFullStore(getIntent().getStringExtra(StoreLocatorDetailActivity.STORE_ID));
          }
          else
          {
            throw new LifeCycle.BusinessObjectUnavailableException("No connection to get the store!");
          }
        }
        catch (Values.CacheException exception)
        {
          // Cache failures from the service are rethrown as unavailable business objects, so the
          // framework treats them like the missing-connection case.
          throw new LifeCycle.BusinessObjectUnavailableException(exception);
        }

      }
      else
      {
        // Without either extra there is nothing to identify the store, so retrieval fails
        // outright.
        throw new LifeCycle.BusinessObjectUnavailableException("Unexpected parameters!");
      }
    }
    // Read on both paths; it stays null when the caller sent no context.
    storeLocatorContext = (StoreLocatorContext) getIntent().getSerializableExtra("storeLocatorContext");
  }

  /*
   * (non-Javadoc)
   * @see com.talvovel.droid4me.LifeCycle.DisplayObjectsFulfillment#onFulfillDisplayObjects()
   */
  @Override
  public void onFulfillDisplayObjects()
  {
    // Retrieve favorite store information.
    getAggregate().getAttributes().setShowAction1(R.drawable.ic_favs, this);
    // A null default means no favorite is saved; equalsIgnoreCase(null) is false, so the action
    // stays clickable and unselected in that case.
    String favoriteStoreID = getPreferences().getString("favoriteStoreID", null);
    if (store.UID.equalsIgnoreCase(favoriteStoreID) == true)
    {
      getAggregate().getAttributes().action1.setClickable(false);
      getAggregate().getAttributes().action1.setSelected(true);
    }

    // Store picture
    final int storePictureEdge = storePicture.getResources().getDimensionPixelSize(R.dimen.storeLocator_SmallPictureEdge);
    // The icon URL is built from store.Type, e.g. Type 3 gives host +
    // "/data/images/icon_store_03.png"; the same pixel edge is passed for width and height.
    BitmapDownloader
        .getInstance(Constants.BMP_DL_INSTANCE_DEFAULT)
        .get(
            storePicture,
            Constants.WEBSERVICES_HOST_URL + "/data/images/" +
                "icon_store_0" + String.valueOf(store.Type) + ".png",
            new DownloadSpecs.SizedImageSpecs(R.drawable.icon, storePictureEdge, storePictureEdge), getHandler(),
            DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);

    storeName.setText(store.Name);
    storeAddressStreet.setText(store.Street);
    storeAddressZipCode.setText(store.PostCode);
    storeAddressCity.setText(store.City);
    // An empty phone shows the placeholder text and registers no listener, so tapping the button
    // does nothing.
    if (store.Phone.length() <= 0)
    {
      storePhone.setText(R.string.StoreLocator_detail_noPhone);
    }
    else
    {
      storePhone.setText(store.Phone);
      storePhone.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          try
          {
            // callStore throws for stores outside LU; the exception is dropped here, so for those
            // stores the tap opens no dialer.
            callStore(store);
          }
          catch (Exception e)
          {
          }
        }
      });
    }
    storeNavigate.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        String url = null;
        // Directions start from the user's location when it is known
        if (storeLocatorContext != null && storeLocatorContext.getUserLocationLatitude() != null && storeLocatorContext.getUserLocationLongitude() != null)
        {
          // E.g. a user at 49.6,6.1 and a store at 49.5,5.9 give saddr=49.6,6.1&daddr=49.5,5.9.
          url =
              "http://maps.google.com/maps?saddr=" + storeLocatorContext.getUserLocationLatitude().toString() + "," + storeLocatorContext.getUserLocationLongitude().toString()
                  + "&daddr=" + store.Latitude + "," + store.Longitude;
        }
        else
        {
          url = "http://maps.google.com/maps?daddr=" + store.Latitude + "," + store.Longitude;
        }
        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The explicit component sends the view intent straight to the maps activity instead of
        // letting the system choose a handler.
        mapsIntent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
        startActivity(mapsIntent);
      }
    });

    // An empty or missing hours list leaves the table without rows.
    if (store.OpeningTimes != null && store.OpeningTimes.isEmpty() == false)
    {
      createOpeningTimeTable(this.store);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.talvovel.droid4me.LifeCycle.DisplayObjectsSynchronization#onSynchronizeDisplayObjects()
   */
  @Override
  public void onSynchronizeDisplayObjects()
  {
    // Re-checked on synchronization so a favorite saved from the favorite screen shows as selected
    // when this activity is shown again; nothing here turns the selection back off.
    String favoriteStoreID = getPreferences().getString("favoriteStoreID", null);
    if (store.UID.equalsIgnoreCase(favoriteStoreID) == true)
    {
      getAggregate().getAttributes().action1.setClickable(false);
      getAggregate().getAttributes().action1.setSelected(true);
    }
  }

  @Override
  public void onClick(View v)
  {
    // Only the title-bar favorite action is routed here; the phone and navigate buttons have their
    // own listeners.
    if (v == getAggregate().getAttributes().action1)
    {
      Intent intent = new Intent(this, StoreAddMyFavoriteActivity.class);
      intent.putExtra(StoreLocatorDetailActivity.STORE_ID, store.UID);
      startActivity(intent);
    }

  }

  /**
   * Try to call the store passed in parameter
   * 
   * @param store
   * @throws Exception
   */
  private void callStore(SrvStore store) throws Exception
  {
    final String DIAL_THE_PHONE_NUMBER_PREFIX = "tel:";
    final String LU_PHONE_PREFIX = "+352";
    String phone = new String();

    // Normalization drops one leading zero, then removes '/', spaces and dots; e.g. "0 12/34.56"
    // becomes "123456" and is dialed as "tel:+352123456".
    if (store.Phone.startsWith("0"))
    {
      phone = store.Phone.substring(1);
      phone = phone.replace("/", "");
      phone = phone.replace(" ", "");
      phone = phone.replace(".", "");
    }
    else
    {
      phone = store.Phone.replace("/", "");
      phone = phone.replace(" ", "");
      phone = phone.replace(".", "");
    }

    // The country is checked after normalization, so a non-LU store throws before any intent is
    // built.
    if (!store.CountryISO.equalsIgnoreCase("LU"))
    {
      throw new Exception("Store country not recognized");
    }

    final String lineTel = String.format("%s%s%s", DIAL_THE_PHONE_NUMBER_PREFIX, LU_PHONE_PREFIX, phone);
    if (lineTel.length() > 0)
    {
      // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
      // user.
      Intent dialIntent = new Intent(Intent.ACTION_DIAL);
      dialIntent.setData(Uri.parse(lineTel));
      startActivity(dialIntent);
    }
  }

  /**
   * Create the opening time table of the store.
   * @param store 
   */
  private void createOpeningTimeTable(SrvStore store)
  {
    TextView day, am, pm;
    List<SrvOpeningTime> currentDayTimes;
    // The current time is read once, so every row is compared with the same weekday.
    Time now = new Time();
    now.setToNow();

    // Repeats the caller's null check so the method does not depend on it.
    if (store.OpeningTimes == null)
    {
      return;
    }
    for (SrvDayOpeningTime weekDayTime : store.OpeningTimes)
    {
      currentDayTimes = weekDayTime.getOpeningTimes();

      // Each row is inflated without a parent and attached to the table only after it is filled
      // in.
      View view = LayoutInflater.from(this).inflate(R.layout.store_locator_detail_openingtime_row, null);
      day = (TextView) view.findViewById(R.id.store_openingtime_day);
      am = (TextView) view.findViewById(R.id.store_openingtime_am);
      pm = (TextView) view.findViewById(R.id.store_openingtime_pm);

      // Day names are lowercased using the device's default locale.
      day.setText(weekDayTime.Day.toLowerCase(Locale.getDefault()));
      // Key 0 fills the am column and key 1 the pm column; a missing key leaves that column with
      // the layout's default text.
      Map<Integer, SrvOpeningTime> hours = storeLocatorController.getOpeningTimeWindow(currentDayTimes);
      if (hours.containsKey(0))
      {
        am.setText(hours.get(0).Begin + " - " + hours.get(0).End);
      }
      if (hours.containsKey(1))
      {
        pm.setText(hours.get(1).Begin + " - " + hours.get(1).End);
      }

      // DayOfWeek counts Sunday as 7 and Time.weekDay as 0; the matching row is highlighted as
      // today.
      if (weekDayTime.DayOfWeek % 7 == now.weekDay)
      {
        // Higlight this row in table
        view.setBackgroundColor(getResources().getColor(R.color.storelocator_detail_highlight));
      }

      // Rows are appended in the order of OpeningTimes, so the table follows the service's day
      // order; e.g. DayOfWeek 3 matches weekDay 3 and is highlighted.
      storeOpeningTimeTable.addView(view);
    }
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    // Only a home command is offered, and it needs no network.
    List<StaticMenuCommand> menus = new ArrayList<StaticMenuCommand>();
    // Off line functions
    menus.add(new StaticMenuCommand(R.string.menu_home, '1', 'h', R.drawable.ic_menu_home, new Commands.StaticEnabledExecutable()
    {
      @Override
      public void run()
      {
        // The title-bar aggregate handles navigation back to the home activity.
        getAggregate().goToHomeActivity();
      }
    }));

    return menus;
  }

}
