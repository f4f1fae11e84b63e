package lu.dralera.provider;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvovel.droid4me.cache.Values;

import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lu.dralera.StoreChooserActivity;
import lu.dralera.ws.DraleraServices;

/**
 * The search suggestions of the products (R.xml.search_keyword_searchable): the keys are the labels of the catalogue's hierarchies of
 * the chosen store, and those which contain the typed text are suggested, each with itself as data, which ProductListActivity takes as
 * the search word.
 */
public final class SearchKeywordsProvider
    extends SuggestionsProvider
{

  /**
   * Drops the keys, so that the next query builds them from the catalogue in the language and for the store currently chosen.
   */
  public static void initializeKeys()
  {
    SuggestionsProvider.initializeKeys(SearchKeywordsProvider.class);
  }

  public SearchKeywordsProvider()
  {
    // "catalogue" only names the source in the warning logged when the keys cannot be built.
    super("catalogue");
  }

  @Override
  protected Map<String, String> computeKeys()
      throws Values.CacheException
  {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    // The keys are cached per provider class, not per store. After a store change they stay until
    // initializeKeys() drops them.
    final String storeUID = StoreChooserActivity.getStoreUID(preferences);
    // Case-insensitive, so labels that differ only by case make one key, spelled as the first one
    // met.
    final Map<String, String> hierarchyKeys = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    addKeys(hierarchyKeys, storeUID, DraleraServices.getInstance().getRootHierarchies(true, storeUID), null);
    return hierarchyKeys;
  }

  /**
   * Adds the labels of the given hierarchies and of their sub-hierarchies, each with itself as data; the promotion hierarchies are not
   * products' kinds, and are left out.
   */
  private static void addKeys(Map<String, String> hierarchyKeys, String storeUID, List<SrvHierarchy> hierarchies, Integer parentId)
      throws Values.CacheException
  {
    for (SrvHierarchy hierarchy : hierarchies)
    {
      // The hierarchies read under a parent include the parent itself
      if (hierarchy.getId().equals(parentId) == true || Boolean.TRUE.equals(hierarchy.IsPromo) == true)
      {
        continue;
      }
      // Null and empty labels give no key, and a label already present keeps its first spelling.
      if (hierarchy.getLabel() != null && hierarchy.getLabel().length() > 0 && hierarchyKeys.containsKey(hierarchy.getLabel()) == false)
      {
        hierarchyKeys.put(hierarchy.getLabel(), hierarchy.getLabel());
      }
      // Descends one level per call, and only into hierarchies that report sub-hierarchies. The
      // parent id is passed so that the parent is skipped in the result.
      if (hierarchy.getNbHierarchies() > 0)
      {
        addKeys(hierarchyKeys, storeUID, DraleraServices.getInstance().getHierarchies(true, storeUID, hierarchy.getId(), 1), hierarchy.getId());
      }
    }
  }

}
