package lu.dralera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Singleton class that reports the connectivity status of the application.
 * 
 */
public final class Connectivity {

  // ////////////////////////////////////
  // PRIVATE ATTRIBUTES
  // ////////////////////////////////////

  private static volatile Connectivity instance = null;

  /**
   * The current activity
   */
  private Activity activity = null;

  /**
   * The connectivity to the server
   */
  private volatile boolean online = true;

  // ////////////////////////////////////
  // PRIVATE METHODS
  // ////////////////////////////////////

  private Connectivity() {
    // Do nothing
  }

  // ////////////////////////////////////
  // PUBLIC METHODS
  // ////////////////////////////////////

  /**
   * Returns the unique instance of this class.
   * 
   * @return the unique instance of this class
   */
  public static final Connectivity getInstance() {
    // Double-checked locking; the volatile field makes the published instance visible to all
    // threads.
    if (instance == null) {
      synchronized (Connectivity.class) {
        if (instance == null) {
          instance = new Connectivity();
        }
      }
    }
    return (instance);
  }

  /**
   * Sets the current instance of the currently running activity of the application.
   * 
   * @param aActivity
   *          the current activity which is currently running.
   */
  public void setActivity(Activity aActivity) {
    // We only define the current activity once
    if (this.activity == null && !(aActivity instanceof DraleraSplashScreenActivity)) {
      this.activity = aActivity;
    }
  }

  /**
   * Sets the "online" state, and pop a "Toast" if there is a connectivity change, i.e., if the new state is different from the current one.
   * 
   * @param anOnline
   *          the new state; <code>true</code> if there is an active Internet connection, <code>false</code> otherwise.
   */
  public synchronized void setOnline(final boolean anOnline) {
    // A change occured
    if (activity != null && (online != anOnline)) {
      String displayText;

      if (!anOnline) {
        displayText = activity.getResources().getString(R.string.lostConnectivity);
      }
      else {
        displayText = activity.getResources().getString(R.string.getConnectivity);
      }

      activity.sendBroadcast(new Intent("connectivityChangedAction"));
      final String toastText = displayText;
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show();
        }
      });
    }

    online = anOnline;
  }

  /**
   * Calls the Dralera WebService in order to assess the connectivity to the Internet.
   */
  public void pingServer() {
    pingServer(activity);
  }

  /**
   * Calls the Dralera WebService in order to assess the connectivity to the Internet.
   */
  public void pingServer(Activity currentActivity) {
    if (currentActivity != null) {
      ConnectivityManager cm = (ConnectivityManager) currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isConnected()) {
        try {
          URL url = new URL(Constants.WEBSERVICES_BASE_URL + "/V3/DeviceConnexionService.svc/cnx/ping/");
          // Only the connect timeout is bounded at 3000 ms, not the read.
          HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
          urlc.setConnectTimeout(3000);
          urlc.connect();
          // A non-200 response leaves the state unchanged, and any exception marks the application
          // offline.
          if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
            setOnline(true);
          }
        }
        catch (Exception e) {
          setOnline(false);
        }
      }
      else {
        setOnline(false);
      }
    }

  }

  /**
   * This method does not check the availability of the server. It just provides the already assessed connectivity status.
   * 
   * @return <code>true</code> if there is an active Internet connection, <code>false</code> otherwise.
   */
  public boolean isOnline() {
    // Starts true, so the application counts as online until a ping or setOnline says otherwise.
    return (online);
  }

}
