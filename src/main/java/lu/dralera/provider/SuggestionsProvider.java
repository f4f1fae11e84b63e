package lu.dralera.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A read-only provider of search suggestions: a query gives the keys which contain the typed text, each with its data. The keys are
 * built at the first query and kept until they are dropped.
 */
abstract class SuggestionsProvider
    extends ContentProvider
{

  /**
   * Column order is _ID, shown text, data. StoreProvider's locator rewrite reads them by index.
   */
  private static final String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };

  /**
   * The keys of each provider, whatever their case, with the data of each; a provider has none until its next query builds them.
   */
  private static final Map<Class<?>, Map<String, String>> keys = new ConcurrentHashMap<Class<?>, Map<String, String>>();

  /**
   * Drops the keys of the provider, so that its next query builds them again.
   */
  static void initializeKeys(Class<? extends SuggestionsProvider> providerClass)
  {
    keys.remove(providerClass);
  }

  private final Logger log = LoggerFactory.getInstance(getClass());

  /**
   * What the keys are built from, as the warning names it when it cannot be retrieved.
   */
  private final String source;

  SuggestionsProvider(String source)
  {
    this.source = source;
  }

  /**
   * @return the keys, whatever their case, each with its data
   */
  protected abstract Map<String, String> computeKeys()
      throws Values.CacheException;

  /**
   * Adds the rows which come before the keys; none by default.
   */
  protected void addFirstRows(MatrixCursor cursor, String query)
  {
  }

  @Override
  public boolean onCreate()
  {
    // Nothing to set up here; the keys are built at the first query.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // The searchables give the typed text as the selection argument
    final String query = (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0] != null) ? selectionArgs[0].trim() : "";
    final MatrixCursor cursor = new MatrixCursor(COLUMNS);
    // The first rows come before the keys, so the key rows' _IDs continue after them: with one
    // first row, the keys get 1, 2, and so on.
    addFirstRows(cursor, query);
    Map<String, String> currentKeys = keys.get(getClass());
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
          log.warn("Cannot retrieve the " + source + " for the suggestions", exception);
        }
        // On failure nothing is cached, so the next query tries again. The first rows are still
        // returned.
        return cursor;
      }
      keys.put(getClass(), currentKeys);
    }
    // Both sides are lowercased in the default locale, and the match is by substring, not prefix:
    // "ux" matches "Luxembourg".
    final String lowerCaseQuery = query.toLowerCase(Locale.getDefault());
    for (Map.Entry<String, String> entry : currentKeys.entrySet())
    {
      if (entry.getKey().toLowerCase(Locale.getDefault()).contains(lowerCaseQuery) == true)
      {
        // _ID is the row's index in this cursor, which keeps it unique within the cursor.
        cursor.addRow(new Object[] { cursor.getCount(), entry.getKey(), entry.getValue() });
      }
    }
    return cursor;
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
