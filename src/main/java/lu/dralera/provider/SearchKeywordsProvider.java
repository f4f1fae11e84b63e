package lu.dralera.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import lu.dralera.StoreChooserActivity;
import lu.dralera.ws.DraleraServices;

/**
 * The search suggestions of the products (R.xml.search_keyword_searchable): the keys are the labels of the catalogue's hierarchies of
 * the chosen store, and those which contain the typed text are suggested, each with itself as data, which ProductListActivity takes as
 * the search word.
 */
public final class SearchKeywordsProvider
    extends ContentProvider
{

  private static final Logger log = LoggerFactory.getInstance(SearchKeywordsProvider.class);

  private static final String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };

  /**
   * The keys, whatever their case; {@code null} until the next query builds them.
   */
  private static volatile Set<String> keys;

  /**
   * Drops the keys, so that the next query builds them from the catalogue in the language and for the store currently chosen.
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
    // The searchable gives the typed text as the selection argument
    final String query = (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0] != null) ? selectionArgs[0].trim() : "";
    final MatrixCursor cursor = new MatrixCursor(COLUMNS);
    Set<String> currentKeys = keys;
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
          log.warn("Cannot retrieve the catalogue for the suggestions", exception);
        }
        return cursor;
      }
      keys = currentKeys;
    }
    final String lowerCaseQuery = query.toLowerCase(Locale.getDefault());
    for (String key : currentKeys)
    {
      if (key.toLowerCase(Locale.getDefault()).contains(lowerCaseQuery) == true)
      {
        cursor.addRow(new Object[] { cursor.getCount(), key, key });
      }
    }
    return cursor;
  }

  private Set<String> computeKeys()
      throws Values.CacheException
  {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    final String storeUID = StoreChooserActivity.getStoreUID(preferences);
    final Set<String> hierarchyKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    addKeys(hierarchyKeys, storeUID, DraleraServices.getInstance().getRootHierarchies(true, storeUID), null);
    return hierarchyKeys;
  }

  /**
   * Adds the labels of the given hierarchies and of their sub-hierarchies; the promotion hierarchies are not products' kinds, and are
   * left out.
   */
  private static void addKeys(Set<String> hierarchyKeys, String storeUID, List<SrvHierarchy> hierarchies, Integer parentId)
      throws Values.CacheException
  {
    for (SrvHierarchy hierarchy : hierarchies)
    {
      // The hierarchies read under a parent include the parent itself
      if (hierarchy.getId().equals(parentId) == true || Boolean.TRUE.equals(hierarchy.IsPromo) == true)
      {
        continue;
      }
      if (hierarchy.getLabel() != null && hierarchy.getLabel().length() > 0)
      {
        hierarchyKeys.add(hierarchy.getLabel());
      }
      if (hierarchy.getNbHierarchies() > 0)
      {
        addKeys(hierarchyKeys, storeUID, DraleraServices.getInstance().getHierarchies(true, storeUID, hierarchy.getId(), 1), hierarchy.getId());
      }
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
