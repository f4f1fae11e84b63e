package lu.dralera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The ping of the service stand-in, the online state it leaves, and how a change is told.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest
{

  /**
   * This counts the connectivity change broadcasts, and each test instance starts at 0.
   */
  private int changes;

  @Before
  public void startService()
      throws Exception
  {
    // The instance is forgotten before the service starts, so none from an earlier test carries
    // its online state in.
    forgetConnectivity();
    AppDriver.startService();
    RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        changes++;
      }
    }, new IntentFilter("connectivityChangedAction"), Context.RECEIVER_NOT_EXPORTED);
  }

  @After
  public void stopService()
      throws Exception
  {
    AppDriver.stopService();
    // This undoes the test that points the service URL elsewhere, restoring the URL from the saved
    // preferences before the next test.
    DraleraApplication.setWebServiceEnvironment(AppDriver.getPreferences());
    forgetConnectivity();
  }

  @Test
  public void pingFollowsTheServiceAndEachChangeIsToldToTheScreens()
      throws Exception
  {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Connectivity connectivity = Connectivity.getInstance();
    connectivity.setActivity(activity);
    connectivity.pingServer();
    ShadowLooper.idleMainLooper();
    assertTrue(connectivity.isOnline());
    assertNull(ShadowToast.getLatestToast());

    AppDriver.stopService();
    connectivity.pingServer();
    ShadowLooper.idleMainLooper();
    assertFalse(connectivity.isOnline());
    assertEquals(activity.getString(R.string.lostConnectivity), ShadowToast.getTextOfLatestToast());
    // Only the change from online to offline is counted here, since the first ping told nothing.
    assertEquals(1, changes);

    AppDriver.startService();
    connectivity.pingServer();
    ShadowLooper.idleMainLooper();
    assertTrue(connectivity.isOnline());
    assertEquals(activity.getString(R.string.getConnectivity), ShadowToast.getTextOfLatestToast());
    assertEquals(2, changes);
  }

  @Test
  public void pingStatesWhereTheyBranch()
      throws Exception
  {
    final Connectivity connectivity = Connectivity.getInstance();
    // The splash screen pings before any screen is registered, and is never registered itself: nothing is told
    final Activity splash = Robolectric.buildActivity(DraleraSplashScreenActivity.class).get();
    connectivity.setActivity(splash);
    AppDriver.stopService();
    connectivity.pingServer(splash);
    ShadowLooper.idleMainLooper();
    assertFalse(connectivity.isOnline());
    assertNull(ShadowToast.getLatestToast());
    assertEquals(0, changes);

    // A reply other than 200 leaves the state as it is, offline or online
    AppDriver.startService();
    // (the ping's path becomes a query, and the service has nothing at that path)
    Constants.WEBSERVICES_BASE_URL = Constants.WEBSERVICES_HOST_URL + "/Elsewhere?";
    connectivity.pingServer(splash);
    assertFalse(connectivity.isOnline());
    connectivity.setOnline(true);
    connectivity.pingServer(splash);
    assertTrue(connectivity.isOnline());

    // Without a network, the service is not even tried
    DraleraApplication.setWebServiceEnvironment(AppDriver.getPreferences());
    // A null active network stands for no network at all.
    shadowOf((ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    connectivity.pingServer(splash);
    assertFalse(connectivity.isOnline());
  }

  /**
   * The connectivity is the application's singleton: each test starts with a new one.
   */
  private static void forgetConnectivity()
      throws Exception
  {
    // This reset works only while the static field is named "instance".
    final Field instance = Connectivity.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

}
