/*
 * Builds four products whose initial indexes differ from their list order, sorts a copy with each
 * SortingComparators constant and compares the resulting index order.
 */
package lu.dralera.bo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import lu.dralera.bo.enums.ComparioProperties;

import org.junit.Test;

public class SortingComparatorsTest
{

  /**
   * A null price leaves its key out of the properties map, which is the missing-price case the
   * price assertions use.
   */
  private static ComparioProduct product(int index, String brand, String name, String unitPrice, String dagPrice)
  {
    final ComparioProduct product = new ComparioProduct();
    product.setInitialIndex(index);
    product.Properties = new HashMap<String, String>();
    product.Properties.put(ComparioProperties.BRAND.getKey(), brand);
    product.Properties.put(ComparioProperties.PRODUCT_NAME.getKey(), name);
    if (unitPrice != null)
    {
      product.Properties.put(ComparioProperties.OFFR_UNIT_PRICE.getKey(), unitPrice);
    }
    if (dagPrice != null)
    {
      product.Properties.put(ComparioProperties.OFFR_DAG_PRICE.getKey(), dagPrice);
    }
    return product;
  }

  private static List<Integer> sortedIndexes(List<ComparioProduct> products, java.util.Comparator<ComparioProduct> comparator)
  {
    // Sorts a copy, since the same input list is reused by every assertion and each comparator
    // must see it unchanged.
    final List<ComparioProduct> sorted = new ArrayList<ComparioProduct>(products);
    Collections.sort(sorted, comparator);
    final List<Integer> indexes = new ArrayList<Integer>();
    for (ComparioProduct product : sorted)
    {
      indexes.add(product.getInitialIndex());
    }
    return indexes;
  }

  @Test
  public void offlineSortingsOrderTheProductList()
  {
    final List<ComparioProduct> products = Arrays.asList(product(2, "Zeta", "Yaourt", "2.5", null), product(0, "Alpha", "Lait", null, "1.2"),
        product(1, "Dralera", "Sucre", "3.1", null), product(3, "Alpha", "Farine", "0.9", "4.0"));

    // The default sort restores initial index order: 0, 1, 2, 3.
    assertEquals(Arrays.asList(0, 1, 2, 3), sortedIndexes(products, SortingComparators.SORTING_DEFAULT));
    // By name: Farine (3), Lait (0), Sucre (1), Yaourt (2).
    assertEquals(Arrays.asList(3, 0, 1, 2), sortedIndexes(products, SortingComparators.SORTING_NAME));
    // The shop's own brand leads, then brands alphabetically, names breaking ties
    assertEquals(Arrays.asList(1, 3, 0, 2), sortedIndexes(products, SortingComparators.SORTING_BRAND));
    // The DAG price stands in for a missing unit price
    assertEquals(Arrays.asList(3, 0, 2, 1), sortedIndexes(products, SortingComparators.SORTING_PRICE));
    // A product with no price comes last
    assertEquals(Arrays.asList(3, 0, 4), sortedIndexes(Arrays.asList(product(4, "Zeta", "Sel", null, null), products.get(1), products.get(3)),
        SortingComparators.SORTING_PRICE));
  }

}
