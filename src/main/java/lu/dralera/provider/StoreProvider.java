package lu.dralera.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import dalvalix.dralera.mobile.service.contract.model.SrvLightStore;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import lu.dralera.DraleraApplication;
import lu.dralera.StoreChooserActivity;
import lu.dralera.ws.DraleraServices;

/**
 * The search suggestions of the stores (R.xml.store_searchable and R.xml.store_chooser_searchable). For a typed text, the first
 * suggestion is the text itself, whose data is the text behind {@link StoreChooserActivity#PROVIDER_SUGGESTION_PREFIX}; then come
 * the keys of the stores of the chosen country (name, city, post code, search tags) which contain the text, each with the UIDs of
 * its stores, separated by spaces, as data.
 */
public final class StoreProvider
    extends ContentProvider
{

  private static final Logger log = LoggerFactory.getInstance(StoreProvider.class);

  private static final String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };

  /**
   * Each key, whatever its case, with the UIDs of its stores; {@code null} until the next query builds them.
   */
  private static volatile Map<String, String> keys;

  /**
   * Drops the keys, so that the next query builds them from the stores of the country currently chosen.
   */
  public static void initializeKeys()
  {
    keys = null;
  }

  @Override
  public boolean onCreate()
  {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // The searchables give the typed text as the selection argument
    final String query = (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0] != null) ? selectionArgs[0].trim() : "";
    final MatrixCursor cursor = new MatrixCursor(COLUMNS);
    if (query.length() > 0)
    {
      cursor.addRow(new Object[] { 0, query, StoreChooserActivity.PROVIDER_SUGGESTION_PREFIX + query });
    }
    Map<String, String> currentKeys = keys;
    if (currentKeys == null)
    {
      try
      {
        currentKeys = computeKeys();
      }
      catch (Values.CacheException exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Cannot retrieve the stores for the suggestions", exception);
        }
        return cursor;
      }
      keys = currentKeys;
    }
    final String lowerCaseQuery = query.toLowerCase(Locale.getDefault());
    for (Map.Entry<String, String> entry : currentKeys.entrySet())
    {
      if (entry.getKey().toLowerCase(Locale.getDefault()).contains(lowerCaseQuery) == true)
      {
        cursor.addRow(new Object[] { cursor.getCount(), entry.getKey(), entry.getValue() });
      }
    }
    return cursor;
  }

  private Map<String, String> computeKeys()
      throws Values.CacheException
  {
    final String chosenCountry = DraleraApplication.getCountry(PreferenceManager.getDefaultSharedPreferences(getContext()));
    // As StoreLocatorController.getStoresByCountry does, no country stands for LU
    final String country = chosenCountry == null ? "LU" : chosenCountry;
    final Map<String, String> storeKeys = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    for (SrvLightStore store : DraleraServices.getInstance().getLightStores(true))
    {
      if (store.CountryISO != null && store.CountryISO.equalsIgnoreCase(country) == true)
      {
        addKey(storeKeys, store.Name, store.UID);
        addKey(storeKeys, store.City, store.UID);
        addKey(storeKeys, store.PostCode, store.UID);
        if (store.SearchTags != null)
        {
          for (String tag : store.SearchTags.split(" "))
          {
            addKey(storeKeys, tag, store.UID);
          }
        }
      }
    }
    return storeKeys;
  }

  private static void addKey(Map<String, String> storeKeys, String key, String storeUID)
  {
    if (key == null || key.length() <= 0)
    {
      return;
    }
    final String storeUIDs = storeKeys.get(key);
    if (storeUIDs == null)
    {
      storeKeys.put(key, storeUID);
    }
    else if ((" " + storeUIDs + " ").contains(" " + storeUID + " ") == false)
    {
      storeKeys.put(key, storeUIDs + " " + storeUID);
    }
  }

  @Override
  public String getType(Uri uri)
  {
    return SearchManager.SUGGEST_MIME_TYPE;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    throw new UnsupportedOperationException();
  }

}
