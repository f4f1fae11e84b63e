/*
 * Drives FavoriteProducts.addLineItem and addVirtualLineItem, which put an item both in a
 * PersonalList and among the favourites. It checks the list's merging, capping and indexing, and
 * the struck-state bookkeeping across a refresh and a move. It also checks the favourites' cap of
 * fifty and their three orders. A listener field records each list reported dirty, so tests count
 * changes from its size. Items are built with random line identifiers and index 0, leaving the
 * list to assign indexes.
 */
package lu.dralera.bo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvPersonalList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lu.dralera.bo.AbstractPersonalList;
import lu.dralera.bo.LineItem;

import org.junit.Test;

/**
 * The rules of the lists and favourites that the list screens rest on: quantities, indexes, moves and copies, struck items,
 * favourites' cap and orders.
 */
public final class PersonalListRulesTest
{

  /**
   * Gets one entry per onDirty call, repeats included, so its size is the number of notifications.
   */
  private final List<AbstractPersonalList> dirtied = new ArrayList<AbstractPersonalList>();

  private final AbstractPersonalList.OnDirtyListener listener = new AbstractPersonalList.OnDirtyListener()
  {

    public void onDirty(AbstractPersonalList personalList)
    {
      dirtied.add(personalList);
    }

  };

  /**
   * The variant identifier is the product identifier plus the suffix, so "-U" and "-DAG" give two
   * variants of one product.
   */
  private static SrvLineItem item(String productId, String suffix, double quantity, String name, String comment)
  {
    final SrvLineItem item = new SrvLineItem();
    item.setProductID(productId);
    item.setVariantID(productId + suffix);
    item.setQuantity(quantity);
    item.setDisplayName(name);
    item.setComment(comment);
    item.setLineItemId(UUID.randomUUID().toString());
    item.setLineItemIndex(0);
    item.setAnyCategory("W99");
    item.setDepartmentID("1");
    return item;
  }

  /**
   * Registers the listener before any item goes in, so every add through the favourites is
   * counted; each named product joins with quantity 1.
   */
  private PersonalList list(String name, FavoriteProducts favorites, String... products)
  {
    final PersonalList list = new PersonalList(name);
    list.setOnDirtyListener(listener);
    for (String product : products)
    {
      favorites.addLineItem(list, item(product, "-U", 1, "Produit " + product, ""), false);
    }
    return list;
  }

  private static List<String> names(List<LineItem> lineItems)
  {
    final List<String> names = new ArrayList<String>();
    for (LineItem lineItem : lineItems)
    {
      names.add(lineItem.getDisplayName());
    }
    return names;
  }

  private static List<Integer> indexes(PersonalList list)
  {
    final List<Integer> indexes = new ArrayList<Integer>();
    for (LineItem lineItem : list.getLineItems())
    {
      indexes.add(lineItem.getLineItemIndex());
    }
    return indexes;
  }

  private static List<String> ids(List<LineItem> lineItems)
  {
    final List<String> ids = new ArrayList<String>();
    for (LineItem lineItem : lineItems)
    {
      ids.add(lineItem.getLineItemId());
    }
    return ids;
  }

  @Test
  public void anItemAlreadyInTheListAddsItsQuantityUpToTheLimit()
  {
    final FavoriteProducts favorites = new FavoriteProducts();
    final PersonalList list = list("Courses", favorites);
    // Seven adds follow, each reporting the list dirty once, which the final count of seven
    // checks.
    favorites.addLineItem(list, item("1013", "-U", 60, "Yaourt", "nature"), false);
    // Same product and variant: 60 + 50 = 110 is held to 99.
    favorites.addLineItem(list, item("1013", "-U", 50, "Yaourt", ""), false);
    // Same product, "-DAG" variant: a separate line that keeps its 150, since only a merge is held
    // to the limit here.
    favorites.addLineItem(list, item("1013", "-DAG", 150, "Yaourt", ""), false);
    favorites.addLineItem(list, item("", "-U", 2, "Bougies", ""), false);
    // Both candles have an empty product identifier and match on name: 2 + 3 = 5, and the
    // non-empty "blanches" replaces the empty comment.
    favorites.addLineItem(list, item("", "-U", 3, "Bougies", "blanches"), false);
    favorites.addVirtualLineItem(list, "Pain gris");
    favorites.addVirtualLineItem(list, "Pain gris");

    final List<LineItem> lineItems = list.getLineItems();
    assertEquals(Arrays.asList("Yaourt", "Yaourt", "Bougies", "Pain gris"), names(lineItems));
    // Same product and variant: the quantities add up, at most PRODUCTS_LIMIT_QUANTITY, and an empty comment keeps the former one
    assertEquals(99d, lineItems.get(0).getQuantity(), 0);
    assertEquals("nature", lineItems.get(0).getComment());
    // Another variant is another line; a product without identifier is matched on its name
    assertEquals(150d, lineItems.get(1).getQuantity(), 0);
    assertEquals(5d, lineItems.get(2).getQuantity(), 0);
    assertEquals("blanches", lineItems.get(2).getComment());
    // A free-text item is virtual, of the unit variant, and merged with the one of the same name
    assertTrue(lineItems.get(3).isVirtual);
    assertEquals("-U", lineItems.get(3).getVariantID());
    assertEquals(2d, lineItems.get(3).getQuantity(), 0);
    // Four lines survive the merges and are indexed in insertion order.
    assertEquals(Arrays.asList(0, 1, 2, 3), indexes(list));
    assertEquals(7, dirtied.size());
  }

  @Test
  public void struckItemsAreKeptByIdentifierAndLeaveWithTheirItems()
  {
    final FavoriteProducts favorites = new FavoriteProducts();
    final PersonalList list = list("Courses", favorites, "1", "2", "3");
    final List<LineItem> lineItems = list.getLineItems();
    dirtied.clear();
    // switchStruckState returns the new state: true after striking, false after striking again;
    // each switch reports the list dirty, three in all.
    assertTrue(lineItems.get(1).switchStruckState());
    assertTrue(lineItems.get(2).switchStruckState());
    assertFalse(lineItems.get(2).switchStruckState());
    assertEquals(3, dirtied.size());

    // Refreshed from the service, a list keeps its local name and the struck items that are still in it
    lineItems.get(0).switchStruckState();
    final SrvPersonalList fromService = new SrvPersonalList();
    fromService.setName("Ancien nom");
    // The reply keeps only items 1 and 2, dropping item 0, and carries another name.
    fromService.setItems(new ArrayList<SrvLineItem>(list.getPersonalList().getItems().subList(1, 3)));
    fromService.setFakeItems(list.getPersonalList().getFakeItems());
    list.replaceRealLineItems(fromService);
    assertEquals("Courses", list.getName());
    // Item 0's struck identifier leaves with it, item 1's stays, and item 2 was unstruck above.
    assertEquals(Collections.singleton(lineItems.get(1).getLineItemId()), list.getStruckLineItemIds());

    // A moved item leaves its struck state behind
    list.moveLineItemsTo(new PersonalList("Apéro"), ids(list.getLineItems().subList(0, 1)));
    assertTrue(list.getStruckLineItemIds().isEmpty());
  }

  @Test
  public void favoritesKeepTheFiftyMostUsedProductsWithAQuantityOfOne()
      throws Exception
  {
    final FavoriteProducts favorites = new FavoriteProducts();
    final PersonalList list = new PersonalList("Courses");
    // The sleeps separate the add times so the Recent order is fixed.
    favorites.addLineItem(list, item("A", "-DAG", 250, "Zeste", ""), false);
    Thread.sleep(5);
    favorites.addLineItem(list, item("B", "-U", 4, "avocat", ""), false);
    Thread.sleep(5);
    // Adding B again merges in the list (4 + 1 = 5) while its favourite stays at quantity 1; B,
    // added twice, leads the Popular order.
    favorites.addLineItem(list, item("B", "-U", 1, "avocat", ""), false);
    Thread.sleep(5);
    favorites.addLineItem(list, item("C", "-U", 1, "Citron", ""), false);
    // The alphabetical order ignores case: "avocat" comes before "Citron" and "Zeste".
    assertEquals(Arrays.asList("avocat", "Citron", "Zeste"), names(favorites.getLineItems(FavoriteProducts.FavoriteSortingMethod.Alphabetically)));
    assertEquals(Arrays.asList("avocat", "Citron", "Zeste"), names(favorites.getLineItems(FavoriteProducts.FavoriteSortingMethod.Popular)));
    // The last added comes first: Citron, then avocat, re-added after Zeste, then Zeste.
    assertEquals(Arrays.asList("Citron", "avocat", "Zeste"), names(favorites.getLineItems(FavoriteProducts.FavoriteSortingMethod.Recent)));
    assertEquals(1d, favorites.getLineItemByProductUID("B").getQuantity(), 0);
    // A, added with 250 of its "-DAG" variant, is held at 100 among the favourites, while B's list
    // line keeps the summed 5.
    assertEquals(100d, favorites.getLineItemByProductUID("A").getQuantity(), 0);
    assertEquals(5d, list.getLineItemByProductUID("B").getQuantity(), 0);

    // 48 more products bring the distinct favourites to 3 + 48 = 51, one over the cap of fifty.
    for (int index = 0; index < 48; index++)
    {
      Thread.sleep(1);
      favorites.addLineItem(list, item("P" + index, "-U", 1, "Produit " + index, ""), false);
    }
    assertEquals(50, favorites.getLineItemsCount());
    // Above fifty, the least used and, among those, the least recent go
    assertNull(favorites.getLineItemByProductUID("A"));
    assertEquals("B", favorites.getLineItems(FavoriteProducts.FavoriteSortingMethod.Popular).get(0).getProductID());
    // The list itself has no such cap: 3 + 48 = 51 lines.
    assertEquals(51, list.getLineItemsCount());
  }

}
