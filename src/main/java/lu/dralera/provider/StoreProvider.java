package lu.dralera.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.talvovel.droid4me.cache.Values;

import dalvalix.dralera.mobile.service.contract.model.SrvLightStore;

import java.util.Map;
import java.util.TreeMap;

import lu.dralera.DraleraApplication;
import lu.dralera.StoreChooserActivity;
import lu.dralera.ws.DraleraServices;

/**
 * The search suggestions of the stores (R.xml.store_searchable and R.xml.store_chooser_searchable). For a typed text, the first
 * suggestion is the text itself, whose data is the text behind {@link StoreChooserActivity#PROVIDER_SUGGESTION_PREFIX}; then come
 * the keys of the stores of the chosen country (name, city, post code, search tags) which contain the text, each with the UIDs of
 * its stores, separated by spaces, as data. The store locator's suggestions (under the {@link #LOCATOR_PATH} path) have the text that
 * they show as data, which the locator searches by.
 */
public final class StoreProvider
    extends SuggestionsProvider
{

  /**
   * The suggestion path of R.xml.store_searchable.
   */
  private static final String LOCATOR_PATH = "locator";

  /**
   * Drops the keys, so that the next query builds them from the stores of the country currently chosen.
   */
  public static void initializeKeys()
  {
    SuggestionsProvider.initializeKeys(StoreProvider.class);
  }

  public StoreProvider()
  {
    super("stores");
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    final Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
    // Only the locator path rewrites the rows; every other path returns the base cursor as is.
    if (LOCATOR_PATH.equals(uri.getPathSegments().get(0)) == false)
    {
      return cursor;
    }
    final MatrixCursor locatorCursor = new MatrixCursor(cursor.getColumnNames());
    while (cursor.moveToNext() == true)
    {
      // The data column takes the shown text in place of the store UIDs, so the first row (0,
      // "Lux", prefix + "Lux") becomes (0, "Lux", "Lux").
      locatorCursor.addRow(new Object[] { cursor.getInt(0), cursor.getString(1), cursor.getString(1) });
    }
    // The base cursor is closed because its rows have all been copied.
    cursor.close();
    return locatorCursor;
  }

  @Override
  protected void addFirstRows(MatrixCursor cursor, String query)
  {
    // An empty query gets no first row. It lists every key instead, since every key contains "".
    if (query.length() > 0)
    {
      cursor.addRow(new Object[] { 0, query, StoreChooserActivity.PROVIDER_SUGGESTION_PREFIX + query });
    }
  }

  @Override
  protected Map<String, String> computeKeys()
      throws Values.CacheException
  {
    final String chosenCountry = DraleraApplication.getCountry(PreferenceManager.getDefaultSharedPreferences(getContext()));
    // As StoreLocatorController.getStoresByCountry does, no country stands for LU
    final String country = chosenCountry == null ? "LU" : chosenCountry;
    final Map<String, String> storeKeys = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    for (SrvLightStore store : DraleraServices.getInstance().getLightStores(true))
    {
      // Stores without a country are left out. The comparison ignores case, so "lu" matches "LU".
      if (store.CountryISO != null && store.CountryISO.equalsIgnoreCase(country) == true)
      {
        addKey(storeKeys, store.Name, store.UID);
        addKey(storeKeys, store.City, store.UID);
        addKey(storeKeys, store.PostCode, store.UID);
        if (store.SearchTags != null)
        {
          // Tags are split on single spaces; the empty pieces that double spaces give are dropped
          // by addKey().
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
    // Null and empty keys are ignored.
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

}
