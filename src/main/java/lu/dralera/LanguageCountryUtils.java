/*
 * Switches the app to French and, when no country has been chosen yet, to Luxembourg, then
 * rebuilds everything that depends on language and country. A new web-service session is opened
 * and, if an email is stored, re-authenticated. The locale and country are stored and applied,
 * both local databases and the value caches are emptied, the embedded database is reinstalled and
 * stores and contents are fetched again. Finally the chosen store is reset, the loaded actions are
 * broadcast, provider keys are reset and the calling activity's result is set to OK.
 */
package lu.dralera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WebServiceClient;

import java.util.Locale;

import lu.dralera.provider.SearchKeywordsProvider;
import lu.dralera.provider.StoreProvider;
import lu.dralera.ws.DraleraServices;

import org.acra.ErrorReporter;

/**
 * This class was created to encapsulate the functionnalities used while the first launching of the application that link to
 * choice of the language and/or the country.
 * @see DraleraApplication.BelongsToFirstTime
 */
public final class LanguageCountryUtils implements DraleraApplication.BelongsToFirstTime
{

   /**
    * Broadcast once the language switch completes; MenuActivity restarts itself when it receives
    * it.
    */
   public static final String LANGUAGE_LOADED_ACTION = "languageLoadedAction";

   public static final String COUNTRY_LOADED_ACTION = "countryLoadedAction";

   /**
    * The locale always ends up French. The country becomes "LU" only when none is set yet and the
    * stored value differs, so an explicitly chosen country such as "BE" is kept.
    */
   public static void setDefaultLanguageAndCountry(final SmartActivity<?> smartActivity)
       throws WebServiceClient.CallException
   {
      final String locale = DraleraApplication.getLocale(smartActivity.getPreferences());
      final String country = DraleraApplication.getCountry(smartActivity.getPreferences());

      String localeToSet = locale;
      String countryToSet = country;

      if (Locale.FRENCH.getLanguage().equals(locale) == false)
      {
         localeToSet = Locale.FRENCH.getLanguage();
      }

      if (DraleraApplication.isCountrySet(smartActivity.getPreferences()) == false && "LU".equals(country) == false)
      {
         countryToSet = "LU";
      }

      rememberLocaleAndCountry(countryToSet, localeToSet, smartActivity);
   }

   /**
    * The new session is opened before the locale is stored, so its language tag is built from the
    * argument, for example "fr" gives "fr-BE".
    */
   private static void rememberLocaleAndCountry(final String country, final String locale, final SmartActivity<?> smartActivity)
       throws WebServiceClient.CallException
   {
      String sessionId = DraleraServices.getInstance().openSession("deviceID", "1,0", locale + "-BE", true).getSession();
      // The old session is discarded first so that only the new anonymous session id remains
      // stored.
      DraleraSplashScreenActivity.discardSession(smartActivity.getPreferences());
      DraleraSplashScreenActivity.rememberSession(smartActivity.getPreferences(), sessionId);
      // The service email is reset, so a stale address from an earlier sign-in never reaches the
      // new session when no credentials are stored.
      DraleraServices.getInstance().setEmail(null);
      final String email = SigninActivity.getEmail(smartActivity.getPreferences());
      if (email != null)
      {
         DraleraServices.getInstance().setEmail(email);
         // The authenticated session id replaces the anonymous one stored just above.
         sessionId = DraleraServices.getInstance().authenticate(email, SigninActivity.getPassword(smartActivity.getPreferences()));
         DraleraSplashScreenActivity.rememberSession(smartActivity.getPreferences(), sessionId);
      }

      // We force the locale, in order to retreive the exact stuff
      DraleraApplication.rememberLocale(smartActivity.getPreferences(), locale);
      // The locale was stored just before, so the preferences handed to forceLocale already hold
      // the new value.
      final Configuration configuration = smartActivity.getBaseContext().getResources().getConfiguration();
      DraleraApplication.forceLocale(smartActivity, smartActivity.getPreferences(), configuration);

      DraleraApplication.rememberCountry(smartActivity.getPreferences(), country);
      // The environment is set only after the country is stored, since it reads it from the same
      // preferences.
      DraleraApplication.setWebServiceEnvironment(smartActivity.getPreferences());

      // Any failure while rebuilding data is reported silently and swallowed, so the broadcasts
      // and the OK result below still happen.
      try
      {
         // We ensure the DB is deleted
         if (Persistence.getInstance(Constants.DB_INSTANCE_DRALERA).isInitialized() == true)
         {
            Persistence.getInstance(Constants.DB_INSTANCE_DRALERA).clear();
            Persistence.getInstance(Constants.DB_INSTANCE_DRALERA).close();
         }
         if (Persistence.getInstance(Constants.DB_INSTANCE_FILTERS).isInitialized() == true)
         {
            Persistence.getInstance(Constants.DB_INSTANCE_FILTERS).clear();
            Persistence.getInstance(Constants.DB_INSTANCE_FILTERS).close();
         }
         Values.Caching.emptyAll();
         DraleraApplication.ensureEmbeddedDatabase(smartActivity, locale, country, true);
         DraleraApplication.rememberIsEmbeddedDbUpdated(smartActivity.getPreferences(), true);

         Persistence.getInstance(Constants.DB_INSTANCE_DRALERA).initialize();
         Persistence.getInstance(Constants.DB_INSTANCE_FILTERS).initialize();

         // Stores and contents are loaded again under the new locale and country.
         DraleraServices.getInstance().getStores(false);
         DraleraServices.getInstance().getLightStores(false);
         DraleraServices.getInstance().getContents(false);
      }
      catch (Exception exception)
      {
         ErrorReporter.getInstance().handleSilentException(exception);
      }
      // We need to reset the store chosen
      StoreChooserActivity.setDefaultStoreIfNecessary(smartActivity.getPreferences(), true);

      smartActivity.sendBroadcast(new Intent(LANGUAGE_LOADED_ACTION));

      smartActivity.sendBroadcast(new Intent(COUNTRY_LOADED_ACTION));

      SearchKeywordsProvider.initializeKeys();

      StoreProvider.initializeKeys();

      // Set regardless of whether the database rebuild succeeded.
      smartActivity.setResult(Activity.RESULT_OK);
   }
}
