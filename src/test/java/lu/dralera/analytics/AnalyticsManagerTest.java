/*
 * Starts the home screen three times and reads the lines logged under the analytics tag: each
 * display logs one view carrying the home page name, the channel and the French prop10, until
 * analytics are switched off in the preferences, after which a further start logs nothing.
 */
package lu.dralera.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import lu.dralera.AppDriver;
import lu.dralera.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The page views sent to the analytics stand-in, which logs each one under the tag "AppMeasurement".
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest
{

  @Before
  public void startService()
      throws Exception
  {
    AppDriver.startService();
    AppDriver.setFirstRunOver();
  }

  @After
  public void stopService()
  {
    AppDriver.stopService();
  }

  @Test
  public void theHomePageIsViewedOnEachDisplayUnlessAnalyticsAreOff()
      throws Exception
  {
    final Intent home = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class);
    AppDriver.start(home);
    AppDriver.start(home);
    final List<ShadowLog.LogItem> views = ShadowLog.getLogsForTag("AppMeasurement");
    // Two starts give two entries, so the view is logged on each display and not only the first.
    assertEquals(2, views.size());
    final String view = views.get(1).msg;
    assertTrue(view, view.contains(": pageName=FR:HomePage, ")
        && view.contains(", channel=HomePage, events=null, products=null, ") && view.contains(", prop10=FR, "));

    // Switching analytics off goes through the app's preferences, so the third start leaves the
    // count at two.
    AnalyticsManager.setAnalyticsActivated(AppDriver.getPreferences(), false);
    AppDriver.start(home);
    assertEquals(2, ShadowLog.getLogsForTag("AppMeasurement").size());
  }

}
