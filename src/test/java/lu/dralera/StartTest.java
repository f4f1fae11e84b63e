package lu.dralera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.Serializable;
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

  private static Activity start(Class<? extends Activity> activityClass)
      throws Exception
  {
    return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), activityClass));
  }

  private static Intent nextStartedActivity(Class<? extends Activity> activityClass)
  {
    final Intent intent = AppDriver.nextStartedActivity();
    assertEquals(activityClass.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test
  public void firstLaunch()
      throws Exception
  {
    start(DraleraSplashScreenActivity.class);
    assertEquals("fr", DraleraApplication.getLocale(preferences));
    assertEquals("LU", DraleraApplication.getCountry(preferences));
    assertEquals("24064704", StoreChooserActivity.getStoreUID(preferences));
    assertNotNull(preferences.getString(DraleraSplashScreenActivity.SESSION_ID_KEY, null));
    assertTrue(new File(Persistence.getInstance(Constants.DB_INSTANCE_DRALERA).getStorageDirectoryPath(), "dralera.db").length() > 0);

    // The home screen gives way to the tutorial, which starts it again once over
    assertTrue(AppDriver.start(nextStartedActivity(MenuActivity.class)).isFinishing());
    final Intent firstTimeIntent = nextStartedActivity(FirstTimeActivity.class);
    assertEquals(MenuActivity.class.getName(), ((Intent) firstTimeIntent.getParcelableExtra(ActivityController.CALLING_INTENT)).getComponent().getClassName());
    final Activity firstTime = AppDriver.start(firstTimeIntent);
    for (int panel = 0; panel < 5; panel++)
    {
      assertFalse(FirstTimeActivity.isFirstTimeOver(preferences));
      firstTime.findViewById(R.id.button).performClick();
      AppDriver.settle();
    }
    assertTrue(FirstTimeActivity.isFirstTimeOver(preferences));
    final Activity home = AppDriver.start(nextStartedActivity(MenuActivity.class));
    assertFalse(home.isFinishing());
    assertTrue(((MenuActivity) home).getAggregate().getAttributes().action1.isShown());
  }

  @Test
  public void rememberedAndExpiredSessions()
      throws Exception
  {
    AppDriver.setFirstRunOver();
    start(DraleraSplashScreenActivity.class);
    nextStartedActivity(MenuActivity.class);
    final String sessionId = preferences.getString(DraleraSplashScreenActivity.SESSION_ID_KEY, null);

    start(DraleraSplashScreenActivity.class);
    nextStartedActivity(MenuActivity.class);
    assertEquals(sessionId, preferences.getString(DraleraSplashScreenActivity.SESSION_ID_KEY, null));

    MobileServiceStub.expireSessions();
    start(DraleraSplashScreenActivity.class);
    nextStartedActivity(MenuActivity.class);
    assertNotEquals(sessionId, preferences.getString(DraleraSplashScreenActivity.SESSION_ID_KEY, null));
    assertNotNull(DraleraServices.getInstance().getContents(false));
  }

  @Test
  public void newerVersionNamed()
      throws Exception
  {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
        RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
    start(DraleraSplashScreenActivity.class);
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
    cache.writeInputStream("local://shoppingLists", new Values.Info<InputStream>(serialize(oldLists), new Date(), Business.Source.IOStreamer));
    cache.writeInputStream("local://favorites", new Values.Info<InputStream>(serialize(new FavoriteProducts()), new Date(), Business.Source.IOStreamer));
    AppDriver.setFirstRunOver();

    start(DraleraSplashScreenActivity.class);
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

  private static InputStream serialize(Serializable object)
      throws Exception
  {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final ObjectOutputStream outputStream = new ObjectOutputStream(bytes);
    outputStream.writeObject(object);
    outputStream.close();
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  @Test
  public void redirections()
      throws Exception
  {
    // While no store is chosen, the store chooser comes first, then starts the screen again
    AppDriver.setFirstRunOver();
    assertTrue(start(MenuActivity.class).isFinishing());
    assertEquals(MenuActivity.class.getName(), ((Intent) nextStartedActivity(StoreChooserActivity.class).getParcelableExtra(
        ActivityController.CALLING_INTENT)).getComponent().getClassName());

    // A screen which requires a signed-in user gives way to the sign-in
    StoreChooserActivity.setDefaultStoreIfNecessary(preferences, true);
    assertTrue(start(MyOrdersActivity.class).isFinishing());
    assertEquals(MyOrdersActivity.class.getName(), ((Intent) nextStartedActivity(SigninActivity.class).getParcelableExtra(
        ActivityController.CALLING_INTENT)).getComponent().getClassName());
  }

  @Test
  public void homeScreenReachesEachArea()
      throws Exception
  {
    AppDriver.setFirstRunOver();
    StoreChooserActivity.setDefaultStoreIfNecessary(preferences, true);
    final MenuActivity home = (MenuActivity) start(MenuActivity.class);
    final int[] buttons = { R.id.home_button_promo, R.id.home_button_store, R.id.home_button_lists, R.id.home_button_products,
        R.id.home_button_basket, R.id.home_button_orders, R.id.icon_info, R.id.logo_home };
    final Class<?>[] areas = { ProductListActivity.class, StoreLocatorGroupActivity.class, PersonalListGalleryActivity.class,
        HomeCatalogActivity.class, BasketActivity.class, MyOrdersActivity.class, ContentsActivity.class, ContentsActivity.class };
    for (int index = 0; index < buttons.length; index++)
    {
      home.findViewById(buttons[index]).performClick();
      final Intent intent = AppDriver.nextStartedActivity();
      assertEquals(areas[index].getName(), intent.getComponent().getClassName());
      if (index == 0)
      {
        assertTrue(intent.getBooleanExtra("fromPromo", false));
      }
      else if (areas[index] == ContentsActivity.class)
      {
        assertEquals("android-mws-FAQ-DD-01", intent.getStringExtra("contentPrefix"));
      }
    }
    home.getAggregate().getAttributes().action2.performClick();
    assertEquals(ScanActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    for (Class<?> area : new Class<?>[] { InfoActivity.class, SettingsActivity.class })
    {
      home.getMenuCommands().get(area == InfoActivity.class ? 0 : 1).executable.run();
      assertEquals(area.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }
  }

}
