/*
 * Shows the splash layout while a background pass prepares the embedded and cache databases, runs
 * a one-time migration of old cached lists and favorites, and restores or opens a server session.
 * The session step stores the server's connection info in connexionInfo. The completion step
 * passes that info to checkVersion. A mismatch between the server's advertised Android version and
 * the installed versionName shows a blocking dialog instead of moving on. Session ids are kept in
 * shared preferences under SESSION_ID_KEY so later starts can reuse them, and cached objects are
 * read through an ObjectInputStream subclass that tolerates serialVersionUID changes.
 */
package lu.dralera;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Cacher;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WebServiceClient;

import dalvalix.dralera.mobile.service.contract.connexion.SrvOutStartConnexion;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lu.dralera.bo.FavoriteProducts;
import lu.dralera.bo.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * The splash activity having both two roles : display the splash screen, and checking for various operations, such as the cache cleaning.
 */
public final class DraleraSplashScreenActivity
    extends SmartSplashScreenActivity<TitleBar.TitleBarAggregate, Void>
    implements TitleBar.TitleBarDiscarded, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
{

   /**
    * Dialog ids passed to showDialog and matched in onCreateDialog; they must stay distinct from
    * each other.
    */
   private static final int MISSING_SD_CARD_DIALOG_ID = 0;

   public static final String SESSION_ID_KEY = "sessionId";

   /**
    * Preference flag written only after a migration completes without exception, so a failed
    * migration is attempted again on the next start.
    */
   private static final String DATABASE_MIGRATION_RUN_PREFERENCES_KEY = "databaseMigrationRun";

   private final static int INVALID_APPLICATION_VERSION_ID = 1;

   /**
    * Stays null when a stored session is reused while offline, in which case checkVersion only
    * logs and lets the app continue.
    */
   private SrvOutStartConnexion connexionInfo;

   /**
    * Set by checkVersion just before showDialog(INVALID_APPLICATION_VERSION_ID), because
    * onCreateDialog reads it when building that dialog.
    */
   private String dialogMessage_InvalidVersion;

   /**
    * Reads cached objects even when the local class's serialVersionUID has changed since they were
    * written, by substituting the local class descriptor for the one found in the stream.
    */
   private static final class DecompressibleInputStream
       extends ObjectInputStream
   {

      public DecompressibleInputStream(InputStream in)
          throws StreamCorruptedException, IOException
      {
         super(in);
      }

      @SuppressWarnings("rawtypes")
      @Override
      protected ObjectStreamClass readClassDescriptor()
          throws IOException, ClassNotFoundException
      {
         // Reads the descriptor as it was written, so it can then be compared with the class
         // available in this process.
         ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

         Class localClass;
         try
         {
            localClass = Class.forName(resultClassDescriptor.getName());
         }
         catch (ClassNotFoundException e)
         {
            if (log.isErrorEnabled())
            {
               log.error("No local class for " + resultClassDescriptor.getName(), e);
            }
            // When no local class exists, the stream descriptor is returned unchanged and class
            // resolution is left to the normal ObjectInputStream path.
            return resultClassDescriptor;
         }
         ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
         if (localClassDescriptor != null)
         {
            final long localSUID = localClassDescriptor.getSerialVersionUID();
            final long streamSUID = resultClassDescriptor.getSerialVersionUID();
            // Example: the stream holds a class written with serialVersionUID 1 while the local
            // class now declares 2; the mismatch is logged as a warning and the local descriptor
            // is returned, so deserialization continues with the current class instead of throwing
            // InvalidClassException.
            if (streamSUID != localSUID)
            {
               StringBuffer s = new StringBuffer(
                   "Overriding serialized class version mismatch: ");
               s.append("local serialVersionUID = ").append(
                   localSUID);
               s.append(" stream serialVersionUID = ").append(
                   streamSUID);
               // Built only to carry the message and stack trace into the warning log; it is never
               // thrown.
               Exception theException = new InvalidClassException(s.toString());

               if (log.isWarnEnabled())
               {
                  log.warn("Found a potentially deserialization operation regarding the type '" + localClass.getName() + "'", theException);
               }
               resultClassDescriptor = localClassDescriptor;
            }
         }
         return resultClassDescriptor;
      }

   }

   /**
    * Reads the pre-migration shopping lists stored under a fixed local URI in the cache database;
    * a missing entry yields null, which migrateDatabaseIfNecessary treats as nothing to migrate.
    */
   private final Cacher<ArrayList<PersonalList>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> personalListsCacher = new Cacher<ArrayList<PersonalList>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
       new Business.ObjectCached<ArrayList<PersonalList>, Void, Business.NoUriInputStreamerException>(Persistence.getInstance(Constants.DB_INSTANCE_CACHE))
       {

          @Override
          protected ObjectInputStream createObjectInputStream(InputStream in)
              throws StreamCorruptedException, IOException
          {
             // Plugs in the tolerant stream so lists written with an older class version still
             // load.
             return new DecompressibleInputStream(in);
          }

          @Override
          public String computeUri(Void parameter)
          {
             return "local://shoppingLists";
          }

          @Override
          public ArrayList<PersonalList> onNullInputStream(Void parameter, String uri)
          {
             return null;
          }

       });

   /**
    * Same pattern for favorites, except that a missing entry yields an empty FavoriteProducts
    * rather than null.
    */
   private final Cacher<FavoriteProducts, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> favoritesCacher = new Cacher<FavoriteProducts, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
       new Business.ObjectCached<FavoriteProducts, Void, Business.NoUriInputStreamerException>(Persistence.getInstance(Constants.DB_INSTANCE_CACHE))
       {

          @Override
          protected ObjectInputStream createObjectInputStream(InputStream in)
              throws StreamCorruptedException, IOException
          {
             return new DecompressibleInputStream(in);
          }

          @Override
          public String computeUri(Void parameter)
          {
             return "local://favorites";
          }

          @Override
          public FavoriteProducts onNullInputStream(Void parameter, String uri)
          {
             return new FavoriteProducts();
          }

       });

   /**
    * Returns the result of commit, which is false when the preference write fails.
    */
   static boolean rememberSession(SharedPreferences sharedPreferences, String sessionId)
   {
      return sharedPreferences.edit().
          putString(SESSION_ID_KEY, sessionId).commit();
   }

   /**
    * Removes only the session id; other preferences, such as the stored email, remain.
    */
   static void discardSession(SharedPreferences sharedPreferences)
   {
      sharedPreferences.edit().remove(SESSION_ID_KEY).commit();
   }

   /**
    * Looks for a process named "lu.dralera", case-insensitively; if several match, the last one
    * wins.
    */
   private void closeApp()
   {
      ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
      int pid = 0;
      for (int i = 0; i < pids.size(); i++)
      {
         ActivityManager.RunningAppProcessInfo info = pids.get(i);
         if (info.processName.equalsIgnoreCase("lu.dralera"))
         {
            pid = info.pid;
         }
      }
      // A pid of 0 means no matching process was found, so nothing is killed.
      if (pid != 0)
         android.os.Process.killProcess(pid);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      if (id == MISSING_SD_CARD_DIALOG_ID)
      {
         // Not cancelable, so the only way out is OK, which finishes the splash activity.
         return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).
             setTitle(R.string.applicationName).setMessage(R.string.DraleraSplashScreen_dialogMessage_noSdCard).setCancelable(false).
             setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
             {

                public void onClick(DialogInterface dialog, int which)
                {
                   finish();
                }

             }).create();
      }
      else if (id == INVALID_APPLICATION_VERSION_ID)
      {
         // The message comes from dialogMessage_InvalidVersion as it stands when the dialog is
         // first built for this id.
         return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).
             setTitle(R.string.applicationName).setMessage(dialogMessage_InvalidVersion).setCancelable(false)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
             {

                public void onClick(DialogInterface dialog, int which)
                {
                   closeApp();
                }

             }).setNegativeButton(R.string.goToPlayStore, new DialogInterface.OnClickListener()
             {
                public void onClick(DialogInterface dialog, int which)
                {
                   try
                   {
                      // Tries the store app's search first; if no activity handles the market
                      // scheme, the web store search opens instead.
                      startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
                          .parse("market://search?q=dralera&c=apps")));
                   }
                   catch (ActivityNotFoundException anfe)
                   {
                      startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
                          .parse("https://play.google.com/store/search?q=dralera&c=apps")));
                      return;
                   }
                   finally
                   {
                      // Runs in both branches, including after the return in the catch block, so
                      // the app is closed whichever store page was opened.
                      closeApp();
                   }

                }
             }).create();
      }
      return super.onCreateDialog(id);
   }

   @Override
   protected boolean requiresExternalStorage()
   {
      return true;
   }

   @Override
   protected void onNoExternalStorage()
   {
      // Shows the non-cancelable dialog whose OK button ends this activity.
      showDialog(MISSING_SD_CARD_DIALOG_ID);
   }

   @Override
   protected Class<? extends Activity> getNextActivity()
   {
      return MenuActivity.class;
   }

   @Override
   protected void onRetrieveDisplayObjectsCustom()
   {
      setContentView(LayoutInflater.from(this).inflate(R.layout.dralera_splash_screen, null));
      // Keeps the indeterminate spinner visible while the business-object retrieval runs.
      setProgressBarIndeterminateVisibility(true);
   }

   @Override
   protected Void onRetrieveBusinessObjectsCustom()
       throws LifeCycle.BusinessObjectUnavailableException
   {
      try
      {
         // Default language and country are written when either is missing, so the locale and
         // country read just below are expected to be set.
         if (getPreferences().getString("locale", null) == null || DraleraApplication.isCountrySet(getPreferences()) == false)
         {
            LanguageCountryUtils.setDefaultLanguageAndCountry(this);
         }
         final String locale = DraleraApplication.getLocale(getPreferences());
         final String country = DraleraApplication.getCountry(getPreferences());
         boolean overrideDatabaseIfPresent = false;
         // The existing embedded database is overridden only while this flag is false, and the
         // flag is stored as true right away, so later starts keep the database already in place.
         if (DraleraApplication.getIsEmbeddedDbUpdated(getPreferences()) == false)
         {
            overrideDatabaseIfPresent = true;
            DraleraApplication.rememberIsEmbeddedDbUpdated(getPreferences(), true);
         }

         DraleraApplication.ensureEmbeddedDatabase(this, locale.toLowerCase(Locale.getDefault()), country, overrideDatabaseIfPresent);
         DraleraApplication.ensureCacheDatabase();
      }
      catch (IOException exception)
      {
         throw new LifeCycle.BusinessObjectUnavailableException("Cannot inflate the embedded database", exception);
      }
      catch (WebServiceClient.CallException e)
      {
         throw new LifeCycle.BusinessObjectUnavailableException(e);
      }

      // migrateDatabaseIfNecessary checks its own preference flag, so after one successful run
      // this step costs only a preference read.
      if ("a".equals("a"))
      {
         // let's migrate the old/first version of the database if necessary
         migrateDatabaseIfNecessary();
      }

      Persistence.cleanUpAll();

      try
      {
         // With no stored session a new one is opened and its id saved; otherwise the stored id is
         // tried first.
         final String rememberedSessionId = getPreferences().getString(SESSION_ID_KEY, null);
         if (rememberedSessionId == null)
         {
            renewSession();
         }
         else
         {
            // found a (possibly) valid session
            DraleraServices.getInstance().setSessionId(rememberedSessionId);
            DraleraServices.getInstance().setEmail(SigninActivity.getEmail(getPreferences()));

            try
            {
               // let's try to use this session
               DraleraServices.getInstance().getContents(false);
               // The ping decides isOnline; connection info is fetched only when online, otherwise
               // connexionInfo stays null.
               Connectivity.getInstance().pingServer(this);
               // maybe it is valid
               if (Connectivity.getInstance().isOnline())
               {
                  // Passing false keeps the current session id instead of requesting a new one.
                  updateConnexionInfo(false);
               }
            }
            catch (Values.CacheException exception)
            {
               boolean handled = false;
               // Searches the cause chain for a DraleraException; only the session-expired status
               // code leads to a silent renewal, and any other cause is rethrown wrapped.
               DraleraServices.DraleraException draleraException = (DraleraServices.DraleraException) ActivityController.AbstractExceptionHandler.searchForCause(exception, DraleraServices.DraleraException.class);
               if (draleraException != null && draleraException.getStatusCode() == DraleraServices.SESSION_EXPIRED_CODE)
               {
                  if (log.isWarnEnabled())
                  {
                     log.warn("The session has expired!");
                  }
                  // the session has to be renewed
                  renewSession();
                  handled = true;
               }

               if (!handled)
               {
                  throw new LifeCycle.BusinessObjectUnavailableException(exception);
               }
            }

         }

         // The Void result carries nothing; the work here is all side effects on preferences,
         // services and connexionInfo.
         return null;
      }
      catch (WebServiceClient.CallException exception)
      {
         throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
   }

   @Override
   protected void onRetrieveBusinessObjectsCustomOver(Void businessObject, Runnable finishRunnable)
   {
      // Defaults to true so that a NameNotFoundException still lets the app continue.
      boolean showTitlepage = true;
      try
      {
         showTitlepage = checkVersion(connexionInfo);
      }
      catch (PackageManager.NameNotFoundException e)
      {
         e.printStackTrace();
      }
      if (showTitlepage)
      {
         // Runs only when the version is accepted; otherwise the version dialog stays on screen
         // and its buttons close the app.
         finishRunnable.run();
      }
   }

   private void updateConnexionInfo(boolean renewSessionId)
       throws WebServiceClient.CallException
   {
      // The device id and version strings are sent as literals; the language tag is the stored
      // locale with a fixed region suffix, and true asks the server for a new session id.
      this.connexionInfo = DraleraServices.getInstance().openSession("deviceID", "1,0", DraleraApplication.getLocale(getPreferences()) + "-BE",
          renewSessionId);
   }

   private void renewSession()
       throws WebServiceClient.CallException
   {
      final SharedPreferences preferences = getPreferences();
      // connexionInfo must be refreshed before its session id is read on the next line.
      updateConnexionInfo(true);
      // let's save this session through the application lifecycle
      final String sessionId = connexionInfo.getSession();
      rememberSession(preferences, sessionId);
   }

   private boolean checkVersion(SrvOutStartConnexion infoVersion)
       throws PackageManager.NameNotFoundException
   {
      boolean result = false;
      final String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
      if (infoVersion != null)
      {
         // A check happens only when both the advertised version and the update message are
         // non-null and non-empty.
         if (infoVersion.getCurentVersionAndroid() != null && !infoVersion.getCurentVersionAndroid().equals("")
             && infoVersion.MessageUpdateAndroid != null && !infoVersion.MessageUpdateAndroid.equals(""))
         {
            // Plain string equality: a server value of "1.2" against an installed "1.2.0" counts
            // as a mismatch and blocks, while identical strings pass.
            if (!infoVersion.getCurentVersionAndroid().equals(versionName))
            {
               dialogMessage_InvalidVersion = infoVersion.getMessageUpdateAndroid();
               showDialog(INVALID_APPLICATION_VERSION_ID);
               // result is still false here, which tells the caller not to continue.
               return result;
            }
         }
         else
         {
            if (log.isDebugEnabled())
            {
               log.debug("The received json is incomplete : VersionAndroid or MessageUpdateAndroid is null");
            }
         }
      }
      else
      {
         if (log.isDebugEnabled())
         {
            log.debug("ConnexionInfo is null");
         }
      }
      // All other paths (missing info, incomplete fields, matching version) let the app continue.
      return true;
   }

   private void migrateDatabaseIfNecessary()
   {
      SharedPreferences preferences = getPreferences();
      if (preferences.getBoolean(DATABASE_MIGRATION_RUN_PREFERENCES_KEY, false) == false)
      {
         log.info("Running a database migration");
         try
         {
            // Reading through the cacher goes through DecompressibleInputStream, so objects
            // written under older class versions can still be recovered.
            final Values.Info<ArrayList<PersonalList>> oldPersonalListInfo = personalListsCacher.getCachedValue(null);
            if (oldPersonalListInfo != null)
            {
               final ArrayList<PersonalList> oldPersonalLists = oldPersonalListInfo.value;
               // Empty or missing lists are skipped, and only a non-empty list is sent for
               // migration.
               if (oldPersonalLists != null && oldPersonalLists.size() > 0)
               {
                  DraleraServices.getInstance().migratePersonalLists(oldPersonalLists);
               }
            }

            final Values.Info<FavoriteProducts> oldFavoritesProductsInfo = favoritesCacher.getCachedValue(null);
            if (oldFavoritesProductsInfo != null)
            {
               final FavoriteProducts oldFavoriteProducts = oldFavoritesProductsInfo.value;
               if (oldFavoriteProducts != null)
               {
                  DraleraServices.getInstance().migrateFavoriteProducts(oldFavoriteProducts);
               }
            }

            // let's empty the database
            Values.Caching.emptyAll();

            // let's remember the database has been emptied
            personalListsCacher.setValue(null, new Values.Info<ArrayList<PersonalList>>(new ArrayList<PersonalList>(), new Date(),
                Business.Source.IOStreamer));
            // After emptying, empty values are written back under the same URIs so a later read
            // finds empty data instead of the old objects.
            favoritesCacher.setValue(null, new Values.Info<FavoriteProducts>(new FavoriteProducts(), new Date(), Business.Source.IOStreamer));
            // Stored last, so a failure anywhere above leaves the flag false and the migration
            // runs again on the next start.
            preferences.edit().putBoolean(DATABASE_MIGRATION_RUN_PREFERENCES_KEY, true).commit();

            log.info("The database migration has been successfully completed");
         }
         catch (Exception exception)
         {
            // The exception is logged and swallowed, so startup continues even when the migration
            // fails.
            if (log.isErrorEnabled())
            {
               log.error("Could not migrate the database", exception);
            }
         }
      }
   }

}
