package lu.dralera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.mws.MobileServiceStub;

/**
 * Drives the app in Robolectric for the tests and the launcher: the service stand-in, the state of a first run that is over, waiting
 * for the background work, and following the activities that are started.
 */
public final class AppDriver
{

  /**
   * The names of the threads on which the framework and Android run background work.
   */
  private static final String[] WORKER_THREADS = { "BusinessObjectsRetrieval", "SmartCommands", "BitmapDownloader", "AsyncTask" };

  /**
   * Starts the service stand-in on a free port and points the host that the code names at it.
   *
   * @return the port
   */
  public static int startService()
      throws Exception
  {
    // Port 0 lets the system pick a free port.
    final int port = MobileServiceStub.start(0);
    // The http proxy properties send the JDK's plain HTTP connections to the stub, whatever host
    // the code names.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(port));
    return port;
  }

  public static void stopService()
  {
    MobileServiceStub.stop();
  }

  /**
   * Mounts the external storage, which the splash screen requires.
   */
  public static void mountExternalStorage()
  {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  public static SharedPreferences getPreferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /**
   * Sets the preferences as a first run leaves them (French, Luxembourg, the default store, tutorial seen), so that no screen is
   * redirected to the first run screens.
   */
  public static void setFirstRunOver()
  {
    final SharedPreferences preferences = getPreferences();
    DraleraApplication.rememberLocale(preferences, "fr");
    DraleraApplication.rememberCountry(preferences, "LU");
    // These are the flags a finished first run leaves; without them, screens redirect to the first
    // run.
    preferences.edit().putString("storeUID", "24064704").putBoolean("defaultStoreSet", true).putBoolean("firstTimeOver", true).commit();
  }

  /**
   * Runs the main looper until it is idle and no background work is under way (60 s at most).
   */
  public static void settle()
  {
    final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    // The deadline keeps a thread that never ends from hanging the test.
    final long deadline = System.currentTimeMillis() + 60000;
    int quietRounds = 0;
    // Five quiet rounds in a row are needed, since a worker may post to the looper just after one
    // quiet check; any busy round starts the count again.
    while (quietRounds < 5 && System.currentTimeMillis() < deadline)
    {
      mainLooper.idle();
      quietRounds = (mainLooper.isIdle() == true && isWorking() == false) ? quietRounds + 1 : 0;
      try
      {
        // With this pause, settling takes at least about 50 ms (five rounds of 10 ms), giving the
        // workers time to run.
        Thread.sleep(10);
      }
      catch (InterruptedException exception)
      {
        // Restores the interrupt flag for the caller and stops waiting.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  private static boolean isWorking()
  {
    for (Thread thread : Thread.getAllStackTraces().keySet())
    {
      for (String name : WORKER_THREADS)
      {
        // Names are matched by prefix, since numbered threads share a base name. Waiting threads
        // count as quiet, so idle pool threads do not keep the loop going.
        if (thread.getName().startsWith(name) == true && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Creates, starts and resumes the activity of the intent, and lets it settle.
   */
  public static Activity start(Intent intent)
      throws ClassNotFoundException
  {
    return resumable(intent).get();
  }

  /**
   * Starts the activity of the intent as {@link #start(Intent)} does.
   *
   * @return its controller, which pauses and resumes it as going to another screen and back does
   */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> ActivityController<T> resumable(Intent intent)
      throws ClassNotFoundException
  {
    // The class is loaded from the intent's component name, so the intent must name its component.
    final ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    settle();
    return controller;
  }

  /**
   * @return the intent of the next activity that was started, {@code null} if none
   */
  public static Intent nextStartedActivity()
  {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  private AppDriver()
  {
  }

}
