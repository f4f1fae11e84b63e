/*
 * Robolectric tests of the app's start. Before each test, the service is started and external
 * storage mounted; after it, the service is stopped. Most tests start the splash screen or a
 * screen through AppDriver. They then check what it leaves behind: locale, country, store and
 * session in the preferences, the database file, a dialog, and the next screen started.
 * assertRedirected checks that a screen finishes at once in favour of another screen, and that it
 * passes itself along as the calling intent so it can be started again. Tests that skip the
 * tutorial call setFirstRunOver first.
 */
package lu.dralera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import lu.dralera.bo.FavoriteProducts;
import lu.dralera.bo.PersonalList;
import lu.dralera.ws.DraleraServices;
import stubs.mws.MobileServiceStub;

/**
 * The start of the app: the splash screen's jobs, the first launch, the redirections and the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{

  /**
   * The start writes its choices to these preferences, and the assertions read them here.
   */
  private final SharedPreferences preferences = AppDriver.getPreferences();

  @Before
  public void startService()
      throws Exception
  {
    AppDriver.startService();
    AppDriver.mountExternalStorage();
  }

  @After
  public void stopService()
  {
    AppDriver.stopService();
  }

  private static Intent intent(Class<? extends Activity> activityClass)
  {
    return new Intent(RuntimeEnvironment.getApplication(), activityClass);
  }

  /**
   * Takes the next recorded start and fails unless it targets the given class; it returns the
   * intent so it can be started in turn.
   */
  private static Intent nextStartedActivity(Class<? extends Activity> activityClass)
  {
    final Intent intent = AppDriver.nextStartedActivity();
    assertEquals(activityClass.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /**
   * @return the intent of the screen which the screen of the given intent gives way to, with the given intent to start again once done
   */
  private static Intent assertRedirected(Intent intent, Class<? extends Activity> redirectionClass)
      throws Exception
  {
    // The screen must finish as soon as it starts, in favour of the redirection.
    assertTrue(AppDriver.start(intent).isFinishing());
    final Intent redirection = nextStartedActivity(redirectionClass);
    // The redirection holds the original intent under CALLING_INTENT; matching components shows it
    // can start that screen again.
    assertEquals(intent.getComponent(), ((Intent) redirection.getParcelableExtra(ActivityController.CALLING_INTENT)).getComponent());
    return redirection;
  }

  private String getSessionId()
  {
    // Null as long as no session has been opened and saved.
    return preferences.getString(DraleraSplashScreenActivity.SESSION_ID_KEY, null);
  }

  @Test
  public void firstLaunch()
      throws Exception
  {
    // With no setFirstRunOver, this counts as the first launch: locale, country, default store and
    // session are all set, and the database is written.
    AppDriver.start(intent(DraleraSplashScreenActivity.class));
    assertEquals("fr", DraleraApplication.getLocale(preferences));
    assertEquals("LU", DraleraApplication.getCountry(preferences));
    assertEquals("24064704", StoreChooserActivity.getStoreUID(preferences));
    assertNotNull(getSessionId());
    // A non-empty file shows that the database was actually written, not just created.
    assertTrue(new File(Persistence.getInstance(Constants.DB_INSTANCE_DRALERA).getStorageDirectoryPath(), "dralera.db").length() > 0);

    // The home screen gives way to the tutorial, which starts it again once over
    assertRedirected(nextStartedActivity(MenuActivity.class), FirstTimeActivity.class);
  }

  @Test
  public void firstLaunchWithoutTheService()
      throws Exception
  {
    // With the service down, the splash offers a retry; the positive button here ends the start,
    // and no screen is launched.
    AppDriver.stopService();
    final Activity splash = AppDriver.start(intent(DraleraSplashScreenActivity.class));
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(splash.getString(R.string.connectivityProblemRetry), shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
    assertTrue(splash.isFinishing());
    assertNull(AppDriver.nextStartedActivity());
  }

  @Test
  public void rememberedThenExpiredSession()
      throws Exception
  {
    // With the first run over, the splash skips the tutorial and goes straight to the home screen.
    AppDriver.setFirstRunOver();
    AppDriver.start(intent(DraleraSplashScreenActivity.class));
    final String sessionId = getSessionId();
    AppDriver.start(intent(DraleraSplashScreenActivity.class));
    // A second start keeps the saved session instead of opening a new one.
    assertEquals(sessionId, getSessionId());
    nextStartedActivity(MenuActivity.class);

    // Once the service has expired its sessions, the next start must open a new session that can
    // still fetch contents.
    MobileServiceStub.expireSessions();
    AppDriver.start(intent(DraleraSplashScreenActivity.class));
    assertNotEquals(sessionId, getSessionId());
    assertNotNull(DraleraServices.getInstance().getContents(false));
    nextStartedActivity(MenuActivity.class);
  }

  @Test
  public void newerVersionNamed()
      throws Exception
  {
    // With the installed version name set to 0.9, the splash shows the new-version dialog instead
    // of moving on.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("lu.dralera").versionName = "0.9";
    AppDriver.start(intent(DraleraSplashScreenActivity.class));
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Une nouvelle version de l'application est disponible.", shadowOf(dialog).getMessage().toString());
    assertNull(AppDriver.nextStartedActivity());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void migrationOfTheFirstVersionLists()
      throws Exception
  {
    final ArrayList<PersonalList> oldLists = new ArrayList<PersonalList>();
    oldLists.add(new PersonalList("Courses de la semaine"));
    final Persistence cache = Persistence.getInstance(Constants.DB_INSTANCE_CACHE);
    // Writes a serialized list of old-format lists and a FavoriteProducts into the cache, under
    // the keys where the first version kept them.
    for (Object old : new Object[] { oldLists, new FavoriteProducts() })
    {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new ObjectOutputStream(bytes).writeObject(old);
      // The identity test old == oldLists picks the key for each object.
      cache.writeInputStream(old == oldLists ? "local://shoppingLists" : "local://favorites", new Values.Info<InputStream>(new ByteArrayInputStream(
          bytes.toByteArray()), new Date(), Business.Source.IOStreamer));
    }
    AppDriver.setFirstRunOver();

    AppDriver.start(intent(DraleraSplashScreenActivity.class));
    // The migration leaves a flag in the preferences and the list in the local lists of the new
    // model.
    assertTrue(preferences.getBoolean("databaseMigrationRun", false));
    boolean migrated = false;
    for (lu.dralera.bo.v2.PersonalList list : DraleraServices.getInstance().getUnsafeLocalPersonalLists())
    {
      migrated |= "Courses de la semaine".equals(list.getName());
    }
    assertTrue(migrated);
    // The old lists are emptied, so that they are not migrated again
    assertTrue(((List<PersonalList>) new ObjectInputStream(cache.readInputStream("local://shoppingLists").value).readObject()).isEmpty());
  }

  @Test
  public void redirections()
      throws Exception
  {
    // While no store is chosen, the store chooser comes first
    AppDriver.setFirstRunOver();
    // commit writes the removal at once, so the start that follows already sees no store.
    preferences.edit().remove("storeUID").commit();
    assertRedirected(intent(MenuActivity.class), StoreChooserActivity.class);
    // A screen which requires a signed-in user gives way to the sign-in
    StoreChooserActivity.setDefaultStoreIfNecessary(preferences, true);
    assertRedirected(intent(MyOrdersActivity.class), SigninActivity.class);
  }

  @Test
  public void homeScreenReachesEachArea()
      throws Exception
  {
    AppDriver.setFirstRunOver();
    final MenuActivity home = (MenuActivity) AppDriver.start(intent(MenuActivity.class));
    // Parallel arrays: the button at index i must start areas[i]. Only the promotions button
    // (index 0) sets fromPromo, and only the info icon and the logo (indexes 6 and 7) carry the
    // contents prefix.
    final int[] buttons = { R.id.home_button_promo, R.id.home_button_store, R.id.home_button_lists, R.id.home_button_products,
        R.id.home_button_basket, R.id.home_button_orders, R.id.icon_info, R.id.logo_home };
    final Class<?>[] areas = { ProductListActivity.class, StoreLocatorGroupActivity.class, PersonalListGalleryActivity.class,
        HomeCatalogActivity.class, BasketActivity.class, MyOrdersActivity.class, ContentsActivity.class, ContentsActivity.class };
    for (int index = 0; index < buttons.length; index++)
    {
      home.findViewById(buttons[index]).performClick();
      final Intent intent = AppDriver.nextStartedActivity();
      assertEquals(areas[index].getName(), intent.getComponent().getClassName());
      assertEquals(index == 0, intent.getBooleanExtra("fromPromo", false));
      assertEquals(index >= 6 ? "android-mws-FAQ-DD-01" : null, intent.getStringExtra("contentPrefix"));
    }
    // The second title bar action starts the scanner for a result, so it is found among the starts
    // for a result.
    home.getAggregate().getAttributes().action2.performClick();
    assertEquals(ScanActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    // The menu commands are run directly, with no options menu built.
    home.getMenuCommands().get(0).executable.run();
    nextStartedActivity(InfoActivity.class);
    home.getMenuCommands().get(1).executable.run();
    nextStartedActivity(SettingsActivity.class);
  }

  @Test
  public void withoutExternalStorageTheStartStops()
      throws Exception
  {
    // With the storage removed, the splash stops on a dialog before any session is opened or any
    // screen started.
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
    final Activity splash = AppDriver.start(intent(DraleraSplashScreenActivity.class));
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(splash.getString(R.string.DraleraSplashScreen_dialogMessage_noSdCard), shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
    assertTrue(splash.isFinishing());
    assertNull(getSessionId());
    assertNull(AppDriver.nextStartedActivity());
  }
}
