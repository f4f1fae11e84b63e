package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.cache.DbPersistence;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.download.DownloadSpecs;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.ws.WebServiceClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: it keeps the language and country preferences, configures the persistence and the bitmap downloads, and registers
 * the title bar, the redirections and the exception handler of the screens. Crash reports are collected but sent nowhere.
 */
@ReportsCrashes(formKey = "")
public final class DraleraApplication
    extends Application
{

  /**
   * Marks the screens of the first launch, which are never redirected to the first launch screens.
   */
  public static interface BelongsToFirstTime
  {
  }

  /**
   * Marks the screens of the sign-in.
   */
  public static interface BelongsToSignin
  {
  }

  /**
   * Marks the screens which need a signed-in user.
   */
  public static interface RequiresAuthentication
  {
  }

  /**
   * A product picture, of the given size.
   */
  public static class ProductImageSpecs
      extends DownloadSpecs.SizedImageSpecs
  {

    public static enum ImageSize
    {
      Medium, Large
    }

    public final ImageSize imageSize;

    public ProductImageSpecs(int defaultImageResourceId, int width, int height, ImageSize imageSize)
    {
      super(defaultImageResourceId, width, height);
      this.imageSize = imageSize;
    }

  }

  /**
   * A store icon: the bitmap UID is the store type.
   */
  public static class StoreImageSpecs
      extends DownloadSpecs.SizedImageSpecs
  {

    public StoreImageSpecs(int defaultImageResourceId, int width, int height)
    {
      super(defaultImageResourceId, width, height);
    }

  }

  /**
   * A product category picture.
   */
  public static class HierarchyImageSpecs
      extends DownloadSpecs.SizedImageSpecs
  {

    public HierarchyImageSpecs(int defaultImageResourceId, int width, int height)
    {
      super(defaultImageResourceId, width, height);
    }

  }

  /**
   * The persistence instance which keeps the downloaded bitmaps.
   */
  private static final int DB_INSTANCE_IMAGES = 2;

  /**
   * Keeps every downloaded bitmap in the images persistence; a store icon is found from the store type.
   */
  public static final BitmapDownloader.Instructions CACHE_IMAGE_INSTRUCTIONS = new BitmapDownloader.Instructions()
  {

    @Override
    public String computeUrl(String bitmapUid, DownloadSpecs.SizedImageSpecs imageSpecs)
    {
      if (imageSpecs instanceof StoreImageSpecs)
      {
        // Store icons are built from the store type, with a fixed "0" before it. For example,
        // store type "3" gives the host followed by "/data/images/icon_store_03.png". The host
        // must already be set by setWebServiceEnvironment(), which onCreate() calls.
        return Constants.WEBSERVICES_HOST_URL + "/data/images/icon_store_0" + bitmapUid + ".png";
      }
      // For every other kind of picture, the bitmap UID is already the full URL.
      return bitmapUid;
    }

    @Override
    public Persistence getPersistence()
    {
      // Instance 2 is the "images" table of "cache.db", as configured in onCreate().
      return Persistence.getInstance(DraleraApplication.DB_INSTANCE_IMAGES);
    }

  };

  /**
   * The handwritten font of the personal lists.
   */
  public static Typeface markerFeltFont;

  private static final String LOCALE_PREFERENCE_KEY = "locale";

  private static final String COUNTRY_PREFERENCE_KEY = "country";

  private static final String EMBEDDED_DB_UPDATED_PREFERENCE_KEY = "embeddedDbUpdated";

  private static final String CACHE_DATABASE_NAME = "cache.db";

  private static final String DRALERA_DATABASE_NAME = "dralera.db";

  private static final Logger log = LoggerFactory.getInstance(DraleraApplication.class);

  private static DraleraApplication instance;

  public static SharedPreferences getDraleraApplicationPreferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(instance);
  }

  /**
   * @return the language of the application, {@code null} until one is remembered
   */
  public static String getLocale(SharedPreferences preferences)
  {
    return preferences.getString(DraleraApplication.LOCALE_PREFERENCE_KEY, null);
  }

  public static void rememberLocale(SharedPreferences preferences, String locale)
  {
    preferences.edit().putString(DraleraApplication.LOCALE_PREFERENCE_KEY, locale).commit();
  }

  /**
   * @return the country code of the application, such as "LU", {@code null} until one is remembered
   */
  public static String getCountry(SharedPreferences preferences)
  {
    return preferences.getString(DraleraApplication.COUNTRY_PREFERENCE_KEY, null);
  }

  public static boolean isCountrySet(SharedPreferences preferences)
  {
    return preferences.contains(DraleraApplication.COUNTRY_PREFERENCE_KEY);
  }

  public static void rememberCountry(SharedPreferences preferences, String country)
  {
    preferences.edit().putString(DraleraApplication.COUNTRY_PREFERENCE_KEY, country).commit();
  }

  /**
   * @return whether the embedded database has already been installed over a previous one
   */
  public static boolean getIsEmbeddedDbUpdated(SharedPreferences preferences)
  {
    return preferences.getBoolean(DraleraApplication.EMBEDDED_DB_UPDATED_PREFERENCE_KEY, false);
  }

  public static void rememberIsEmbeddedDbUpdated(SharedPreferences preferences, boolean updated)
  {
    preferences.edit().putBoolean(DraleraApplication.EMBEDDED_DB_UPDATED_PREFERENCE_KEY, updated).commit();
  }

  /**
   * Shows the dialog that the screens show while a command is working, which cannot be cancelled.
   */
  public static ProgressDialog showProgressDialog(Context context)
  {
    final ProgressDialog progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.working));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();
    return progressDialog;
  }

  /**
   * Applies the remembered language, if any, to the configuration and to the resources of the context.
   */
  @SuppressWarnings("deprecation")
  public static void forceLocale(Context context, SharedPreferences preferences, Configuration configuration)
  {
    final String language = DraleraApplication.getLocale(preferences);
    if (language != null)
    {
      final Locale locale = new Locale(language);
      Locale.setDefault(locale);
      configuration.locale = locale;
      context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
  }

  /**
   * Points the web services to the host which serves the remembered country; the same host serves every country.
   */
  public static void setWebServiceEnvironment(SharedPreferences preferences)
  {
    Constants.WEBSERVICES_HOST_URL = "http://mws.grocer.example";
    Constants.WEBSERVICES_BASE_URL = Constants.WEBSERVICES_HOST_URL + "/" + "Services";
  }

  /**
   * Installs the embedded database of the given language and country, shipped as the gzip parts {@code db/cache_<country>_<locale>.db.001},
   * {@code .002}, ... of the assets (as {@link lu.dralera.script.Import} splits it), as the database file of the
   * {@link Constants#DB_INSTANCE_DRALERA} persistence instance; a present file is kept, unless it must be overridden.
   * 
   * @throws IOException
   *           when there are no parts for that language and country, or they cannot be read
   */
  public static void ensureEmbeddedDatabase(Context context, String locale, String country, boolean overrideIfPresent)
      throws IOException
  {
    final File databaseFile = new File(Persistence.getInstance(Constants.DB_INSTANCE_DRALERA).getStorageDirectoryPath(),
        DbPersistence.FILE_NAMES[Constants.DB_INSTANCE_DRALERA]);
    // A present file with no override is left as it is: nothing is read and no instance is closed.
    if (databaseFile.exists() == true && overrideIfPresent == false)
    {
      return;
    }
    // For example, country "LU" and locale "fr" give "db/cache_lu_fr.db.00", so the first part
    // read is "db/cache_lu_fr.db.001".
    final String partPrefix = "db/cache_" + country.toLowerCase(Locale.ENGLISH) + "_" + locale.toLowerCase(Locale.ENGLISH) + ".db.00";
    log.info("Installing the embedded database '" + partPrefix + "*' into '" + databaseFile.getPath() + "'");
    // The instances which use that file must not hold it open while it is replaced
    for (int index = 0; index < Persistence.INSTANCES_COUNT; index++)
    {
      // Instances are matched by file name, so every initialized instance sharing the "dralera.db"
      // file is closed, not only the one owning it.
      if (DbPersistence.FILE_NAMES[index].equals(databaseFile.getName()) == true && Persistence.getInstance(index).isInitialized() == true)
      {
        Persistence.getInstance(index).close();
      }
    }
    databaseFile.getParentFile().mkdirs();
    // The parts are written to a ".tmp" file first, so a failure while copying leaves the present
    // database file untouched.
    final File temporaryFile = new File(databaseFile.getPath() + ".tmp");
    final OutputStream outputStream = new FileOutputStream(temporaryFile);
    try
    {
      final byte[] buffer = new byte[8192];
      for (int part = 1;; part++)
      {
        final InputStream inputStream;
        try
        {
          inputStream = context.getAssets().open(partPrefix + part);
        }
        catch (FileNotFoundException exception)
        {
          // A missing first part means no database is shipped for that language and country, so
          // the exception is thrown. A missing later part ends the sequence.
          if (part == 1)
          {
            throw exception;
          }
          break;
        }
        // Each part is a gzip stream of its own; their decompressed contents are appended in part
        // order.
        final InputStream partInputStream = new GZIPInputStream(inputStream);
        try
        {
          int count;
          while ((count = partInputStream.read(buffer)) != -1)
          {
            outputStream.write(buffer, 0, count);
          }
        }
        finally
        {
          // Closing the gzip stream also closes the asset stream under it.
          partInputStream.close();
        }
      }
    }
    finally
    {
      outputStream.close();
    }
    // When the rename fails, the exception is thrown and the ".tmp" file is left behind.
    if (temporaryFile.renameTo(databaseFile) == false)
    {
      throw new IOException("Cannot move the embedded database to '" + databaseFile.getPath() + "'");
    }
  }

  /**
   * Opens every persistence instance, which creates the cache databases and their tables when they are missing.
   */
  public static void ensureCacheDatabase()
  {
    for (int index = 0; index < Persistence.INSTANCES_COUNT; index++)
    {
      // This relies on the arrays set in onCreate(), so it must not run before the application is
      // created.
      Persistence.getInstance(index).initialize();
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The instance must be set before getDraleraApplicationPreferences() is called, which happens
    // just below.
    instance = this;
    // Crash reporting starts before the rest of the setup, so failures in that setup are collected
    // too.
    ACRA.init(this);

    // The databases live on the external storage, which the splash screen requires
    final String directoryPath = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/cache").getAbsolutePath();
    // The four arrays are indexed by persistence instance and must all have INSTANCES_COUNT
    // entries. Instances 0 and 2 share "cache.db", and instances 1 and 3 share "dralera.db".
    Persistence.CACHE_DIRECTORY_PATHS = new String[] { directoryPath, directoryPath, directoryPath, directoryPath };
    DbPersistence.FILE_NAMES = new String[] { DraleraApplication.CACHE_DATABASE_NAME, DraleraApplication.DRALERA_DATABASE_NAME,
        DraleraApplication.CACHE_DATABASE_NAME, DraleraApplication.DRALERA_DATABASE_NAME };
    DbPersistence.TABLE_NAMES = new String[] { "data", "data", "images", "filters" };
    Persistence.INSTANCES_COUNT = 4;
    Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();

    final SharedPreferences preferences = getDraleraApplicationPreferences();
    // Locale.setDefault() inside forceLocale() changes the formatting locale of the whole process,
    // not just of the resources.
    DraleraApplication.forceLocale(this, preferences, getResources().getConfiguration());
    DraleraApplication.setWebServiceEnvironment(preferences);
    markerFeltFont = Typeface.create("casual", Typeface.NORMAL);

    ActivityController.getInstance().registerInterceptor(new DraleraTitleBar());
    ActivityController.getInstance().registerRedirector(new DraleraRedirector());
    ActivityController.getInstance().registerExceptionHandler(new DraleraExceptionHandler());
  }

  /**
   * Sends a screen to the first launch tutorial until it is over, then to the store chooser while no store is chosen, unless it belongs
   * to the first launch, and to the sign-in when it requires a signed-in user. The splash screen, which sets the first launch defaults,
   * is never redirected. The redirected screen is started again by the screen it was sent to, once done.
   */
  private static final class DraleraRedirector
      implements ActivityController.Redirector
  {

    public Intent getRedirection(Activity activity)
    {
      final SharedPreferences preferences = getDraleraApplicationPreferences();
      // The checks run in this order: first launch, then store, then sign-in. A first-launch
      // screen skips the first two checks but can still be sent to the sign-in.
      if (activity instanceof SmartSplashScreenActivity<?, ?> == true)
      {
        return null;
      }
      if (activity instanceof BelongsToFirstTime == false)
      {
        if (FirstTimeActivity.isFirstTimeOver(preferences) == false)
        {
          return new Intent(activity, FirstTimeActivity.class);
        }
        if (StoreChooserActivity.getStoreUID(preferences) == null)
        {
          return new Intent(activity, StoreChooserActivity.class);
        }
      }
      if (activity instanceof RequiresAuthentication == true && SigninActivity.getEmail(preferences) == null)
      {
        return new Intent(activity, SigninActivity.class);
      }
      return null;
    }

  }

  /**
   * Tells the user, in a dialog, what went wrong with a screen, which is closed afterwards: the service could not be reached, or it
   * answered with an error, or another problem, which is reported.
   */
  private static final class DraleraExceptionHandler
      extends ActivityController.AbstractExceptionHandler
  {

    public boolean onException(final Activity activity, Throwable throwable)
    {
      // A screen that is already closing gets no dialog, and this handler reports the exception as
      // not handled.
      if (activity.isFinishing() == true)
      {
        return false;
      }
      final WebServiceClient.CallException callException = (WebServiceClient.CallException) searchForCause(throwable,
          WebServiceClient.CallException.class);
      final int messageId;
      // A call that failed on I/O is a connectivity problem, and any other call failure is a
      // service error. Only the remaining exceptions are reported to the crash reports.
      if (callException != null && callException.getCause() instanceof IOException)
      {
        messageId = R.string.connectivityProblemRetry;
      }
      else if (callException != null)
      {
        messageId = R.string.unavailableService;
      }
      else
      {
        ErrorReporter.getInstance().handleSilentException(throwable);
        messageId = R.string.unhandledProblem;
      }
      // The dialog cannot be cancelled, so the screen is always closed through its button.
      new AlertDialog.Builder(activity).setTitle(R.string.problem).setIcon(android.R.drawable.ic_dialog_alert).setMessage(messageId).setCancelable(
          false).setPositiveButton(messageId == R.string.unhandledProblem ? R.string.dialogButton_unhandledProblem : android.R.string.ok,
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              activity.finish();
            }
          }).show();
      return true;
    }

  }

}
