/*
 * Drives the catalogue, the product lists, the promotions, the search and the scan under
 * Robolectric, against the service that AppDriver starts before each test and stops after it. Each
 * test starts a screen through AppDriver, reads what it shows by rendering adapter rows and
 * reading their TextViews, and follows navigation by taking the next started intent. The click,
 * scroll and slider helpers call AppDriver.settle, so the screen's loads have finished before a
 * test asserts. The Connectivity singleton is shared by all tests; the offline tests leave it
 * offline, and tearDown sets it back online.
 */
package lu.dralera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import dalvalix.dralera.mobile.service.contractv3.model.SrvFilter;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilterValue;
import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.FullComparioProductList;
import lu.dralera.bo.enums.ComparioProperties;
import lu.dralera.widget.coverflow.CoverFlowImageAdapter.CoverFlowItemWrapper;
import lu.dralera.widget.coverflow.CoverFlowView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The catalogue, the product lists, the promotions, the product search and the scan, driven through their screens against the
 * service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest
{

  @Before
  public void setUp()
      throws Exception
  {
    // Screens load their data from the service as they start, so it must run before any test
    // starts one.
    AppDriver.startService();
    AppDriver.setFirstRunOver();
  }

  @After
  public void tearDown()
  {
    AppDriver.stopService();
    // Connectivity is a singleton that outlives the test, and a test that pinged the stopped
    // service left it offline; without this line, the next test would start offline.
    Connectivity.getInstance().setOnline(true);
  }

  @Test
  public void browseTheCatalogueDownToAProduct()
      throws Exception
  {
    final HomeCatalogActivity home = (HomeCatalogActivity) start(new Intent(RuntimeEnvironment.getApplication(), HomeCatalogActivity.class));
    final GridView grid = home.getCatalogGridView();
    assertEquals(5, grid.getAdapter().getCount());
    // The grid's row 1 reads in capitals, while the catalogue it opens is titled "Épicerie".
    assertEquals("ÉPICERIE", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_item_text)).getText().toString());
    // The promotions open their products at once, the other hierarchies the catalogue
    grid.performItemClick(null, 0, 0);
    // The click on the promotions only records the started intent, so it is taken here before the
    // next click records another.
    final Intent promotions = next();
    assertEquals(ProductListActivity.class.getName(), promotions.getComponent().getClassName());
    assertEquals("Promotions", ((SrvHierarchy) promotions.getSerializableExtra("productHierarchy")).getLabel());
    grid.performItemClick(null, 1, 0);

    // The intent comes through next(), so the catalogue gets its extras as they would arrive from
    // another activity.
    final CatalogActivity catalog = (CatalogActivity) start(next());
    assertEquals("Épicerie", title(catalog));
    assertEquals(Arrays.asList("Épicerie sucrée", "Épicerie salée", "Promos Épicerie (3)"), texts(catalog, R.id.top_level_category_label));
    click(catalog, 0);
    final CatalogActivity subCatalog = (CatalogActivity) start(next());
    // The clicked category's ID goes in front of the stack it came from: the catalogue opened with
    // [10], and its row 0 gives [11, 10].
    assertEquals(Arrays.asList(11, 10), subCatalog.getmStackHierarchiesID());
    assertEquals(Arrays.asList("Biscuits (3)", "Confitures et pâtes à tartiner (3)"), texts(subCatalog, R.id.top_level_category_label));
    click(subCatalog, 0);

    final ProductListActivity products = (ProductListActivity) start(next());
    assertEquals("Biscuits (3)", title(products));
    assertEquals(Arrays.asList("Spéculoos", "Gaufres de Liège", "Petit-beurre"), texts(products, R.id.product_name));
    // Row 0 has a discount and shows its text, while row 2 has none and hides the view altogether
    // (GONE, not INVISIBLE).
    final TextView promotion = (TextView) row(products, 0).findViewById(R.id.product_promo);
    assertEquals(View.VISIBLE, promotion.getVisibility());
    assertEquals("0.50 € de remise dès 1 article acheté", promotion.getText().toString());
    assertEquals(View.GONE, row(products, 2).findViewById(R.id.product_promo).getVisibility());
    click(products, 0);
    final Intent detail = next();
    assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
    // A product opened from a full list says so through FROM_FULL and carries the whole product,
    // not just its key.
    assertEquals(ProductDetailActivity.FROM_FULL, detail.getIntExtra("productDetailFrom", -1));
    assertEquals("Spéculoos", ((ComparioProduct) detail.getSerializableExtra("productFullObject")).getProperty(ComparioProperties.PRODUCT_NAME));
  }

  /**
   * With the hdpi qualifier, the label size and the dimension it is compared with are both
   * resolved at that density.
   */
  @Test
  @Config(qualifiers = "hdpi")
  public void theCoverFlowChangesTheCategoryAndTheActionGoesBackToTheRoot()
      throws Exception
  {
    final CatalogActivity catalog = (CatalogActivity) start(new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class).putExtra(
        "productHierarchyStackID", new ArrayList<Integer>(Arrays.asList(10))).putExtra("productHierarchyName", "Épicerie"));
    final ListView listView = catalog.getWrappedListView().getListView();
    // Row 1 of the catalogue's list is the cover flow, and its selection starts at 1, the
    // catalogue's own hierarchy.
    final CoverFlowView coverFlow = (CoverFlowView) listView.getAdapter().getView(1, null, listView);
    assertEquals(1, coverFlow.getSelectedItemPosition());
    move(coverFlow, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("Frais", title(catalog));
    // The cover flow shows the image that the move refreshed, under a label sized as its dimension says
    coverFlow.getAdapter().getView(2, null, coverFlow);
    final CoverFlowItemWrapper selected = (CoverFlowItemWrapper) coverFlow.getAdapter().getItem(2);
    assertNotNull(selected.getIvCover().getParent());
    // getTextSize returns a float in pixels, and the dimension is a rounded integer, hence the
    // half-pixel tolerance.
    assertEquals(catalog.getResources().getDimensionPixelSize(R.dimen.coverFlowTextSize), selected.getCfTvLabel().getTextSize(), 0.5f);
    assertEquals(Arrays.asList("Crèmerie", "Fruits et légumes"), texts(catalog, R.id.top_level_category_label));
    // Two moves left from position 2 reach position 0, the promotions.
    move(coverFlow, KeyEvent.KEYCODE_DPAD_LEFT);
    move(coverFlow, KeyEvent.KEYCODE_DPAD_LEFT);
    // The promotions alone, as a row which opens their products
    assertEquals(Arrays.asList("Promotions (9)"), texts(catalog, R.id.top_level_category_label));

    final CatalogActivity subCatalog = (CatalogActivity) start(new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class).putExtra(
        "productHierarchyStackID", new ArrayList<Integer>(Arrays.asList(21, 20))).putExtra("productHierarchyName", "Crèmerie"));
    assertEquals(Arrays.asList("Lait (2)", "Yaourts (3)", "Fromages (3)"), texts(subCatalog, R.id.top_level_category_label));
    // The title bar's action leaves the sub-catalogue for the home screen with CLEAR_TOP and
    // finishes the screen, rather than going up one level.
    subCatalog.getAggregate().getAttributes().action1.performClick();
    final Intent root = next();
    assertEquals(HomeCatalogActivity.class.getName(), root.getComponent().getClassName());
    assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(subCatalog.isFinishing());
  }

  @Test
  public void backFromASubCategoryItsSiblingGetsItsOwnStack()
      throws Exception
  {
    // The controller is kept so that the test can pause and resume the screen, as happens when the
    // user comes back to it.
    final ActivityController<CatalogActivity> catalog = AppDriver.resumable(new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class).putExtra(
        "productHierarchyStackID", new ArrayList<Integer>(Arrays.asList(10))).putExtra("productHierarchyName", "Épicerie"));
    // Opening row 0 pushes 11 onto the stack; next() drops that intent, and the pause and resume
    // stand for coming back.
    click(catalog.get(), 0);
    next();
    catalog.pause().resume();
    click(catalog.get(), 1);
    // Row 1, clicked after coming back, must give [12, 10]: if the first click's 11 were still on
    // the stack it would read [12, 11, 10].
    assertEquals(Arrays.asList(12, 10), next().getSerializableExtra("productHierarchyStackID"));
  }

  @Test
  public void backToAListOnceOfflineItReloadsFromTheCache()
      throws Exception
  {
    // An empty query in a search lists every product, so the first page holds 20 rows.
    final ActivityController<ProductListActivity> products = AppDriver.resumable(new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)
        .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
    AppDriver.stopService();
    // The ping finds the service stopped and marks the application offline before the screen comes
    // back.
    Connectivity.getInstance().pingServer(products.get());
    products.pause().resume();
    AppDriver.settle();
    // On resume, the list is refilled from the page held in the cache, and no footer offers more
    // pages.
    assertEquals(20, texts(products.get(), R.id.product_name).size());
    assertEquals(0, products.get().getWrappedListView().getListView().getFooterViewsCount());
  }

  @Test
  public void pagesUntilTheEndAndPullsToRefresh()
      throws Exception
  {
    final ProductListActivity products = search(new Intent().putExtra(SearchManager.QUERY, ""));
    final ListView listView = products.getWrappedListView().getListView();
    // The title is the query, which is empty, followed by the total in brackets.
    assertEquals(" (41)", title(products));
    assertEquals(20, texts(products, R.id.product_name).size());
    // Pages hold 20 products: 41 products make 20, then 40 with the footer still there, then 41
    // without it.
    showMore(products);
    assertEquals(40, texts(products, R.id.product_name).size());
    assertEquals(1, listView.getFooterViewsCount());
    showMore(products);
    // The last page: no more "show more"
    assertEquals(41, texts(products, R.id.product_name).size());
    assertEquals(0, listView.getFooterViewsCount());

    // The list is brought back to its top before the pull-to-refresh header is used.
    listView.setSelection(0);
    AppDriver.settle();
    products.findViewById(R.id.pull_to_refresh_header).performClick();
    AppDriver.settle();
    // The refresh loads only the first page again, so the footer comes back.
    assertEquals(20, texts(products, R.id.product_name).size());
    assertEquals(1, listView.getFooterViewsCount());
  }

  @Test
  public void sortsAndFiltersOnTheServer()
      throws Exception
  {
    final ProductListActivity products = search(new Intent().putExtra(SearchManager.QUERY, ""));
    final AlertDialog sortings = menuSorting(products);
    // Online, the sort dialog offers five choices; choice 1 sorts by ascending price.
    assertEquals(5, sortings.getListView().getCount());
    choose(sortings, 1);
    assertSortedByPrice(texts(products, R.id.product_price));

    toggleSlider(products);
    final ListView filters = filters(products);
    final TextView total = (TextView) products.findViewById(R.id.tv_filters_header_title);
    // The slider's header counts the products that match the filters out of the total: 41 of 41
    // before any value is chosen.
    assertEquals("41 produits sur 41", total.getText().toString());
    click(filters, "Brasserie du Moulin (3) ");
    assertEquals("3 produits sur 41", total.getText().toString());
    toggleSlider(products);
    // Once filters apply, the title shows both counts, 3 out of 41.
    assertEquals(" (3/41)", title(products));
    assertEquals(Arrays.asList("Bière triple", "Bière blanche", "Bière blonde"), texts(products, R.id.product_name));

    toggleSlider(products);
    // The cross clears every filter, and the total goes back to 41 of 41.
    products.findViewById(R.id.iv_filters_header_cross).performClick();
    AppDriver.settle();
    assertEquals("41 produits sur 41", total.getText().toString());
  }

  @Test
  public void answersFromTheCacheOffline()
      throws Exception
  {
    // The home screen and the two search pages are loaded while online, so the cache holds them
    // when the ping later finds the service stopped.
    start(new Intent(RuntimeEnvironment.getApplication(), HomeCatalogActivity.class));
    final ProductListActivity online = search(new Intent().putExtra(SearchManager.QUERY, ""));
    showMore(online);
    AppDriver.stopService();
    Connectivity.getInstance().pingServer(online);
    assertFalse(Connectivity.getInstance().isOnline());

    final HomeCatalogActivity home = (HomeCatalogActivity) start(new Intent(RuntimeEnvironment.getApplication(), HomeCatalogActivity.class));
    assertEquals(5, home.getCatalogGridView().getAdapter().getCount());
    // The pages held in the cache, as many as the filters' total gives (41 products: 2 pages)
    final ProductListActivity products = search(new Intent().putExtra(SearchManager.QUERY, ""));
    // Offline, the list shows both cached pages at once, 40 rows with no footer, since there is no
    // service to fetch the 41st product from.
    assertEquals(40, texts(products, R.id.product_name).size());
    assertEquals(0, products.getWrappedListView().getListView().getFooterViewsCount());
    final AlertDialog sortings = menuSorting(products);
    // Offline, the sort dialog offers four choices instead of five, and price order is choice 3.
    assertEquals(4, sortings.getListView().getCount());
    choose(sortings, 3);
    assertSortedByPrice(texts(products, R.id.product_price));

    // The filters count the products held, and show only the values which match some
    toggleSlider(products);
    final ListView filters = filters(products);
    final List<String> values = texts(filters, R.id.title);
    assertTrue(values.contains("Brasserie du Moulin (3) "));
    assertFalse(values.toString().contains("(0)"));
    click(filters, "Brasserie du Moulin (3) ");
    // Choosing a brand narrows the other filters to the cached products of that brand: its three
    // products keep their category, and a category with none of them drops out.
    assertTrue(texts(filters, R.id.title).contains("Vins et bières (3) "));
    assertFalse(texts(filters, R.id.title).contains("Crèmerie (8) "));
    toggleSlider(products);
    assertEquals(Arrays.asList("Bière triple", "Bière blanche", "Bière blonde"), texts(products, R.id.product_name));
  }

  @Test
  public void offlineCountsKeepEachCategoryInPlaceForAProductLackingAValue()
  {
    // The activity is only built, not created; updateFilterCountOffline is called directly on
    // fields set by reflection.
    final ProductListActivity activity = Robolectric.buildActivity(ProductListActivity.class).get();
    // In a search, the second category applied: the third one counts both products
    FullComparioProductList list = offlineList();
    list.getFilters().get(1).FilterValues.get(0).IsApplied = true;
    ReflectionHelpers.setField(activity, "mFullComparioProductList", list);
    ReflectionHelpers.setField(activity, "fromSearch", true);
    // Products: the first has Rayon 1 and Origine 1, the second has all three values. With Rayon 1
    // applied both match, so Origine 1 counts 2.
    activity.updateFilterCountOffline();
    assertEquals(2, list.getFilters().get(2).FilterValues.get(0).ProductCount.intValue());
    // In a hierarchy, the first category applied: the product which has no value there counts in no other
    list = offlineList();
    list.getFilters().get(0).FilterValues.get(0).IsApplied = true;
    ReflectionHelpers.setField(activity, "mFullComparioProductList", list);
    ReflectionHelpers.setField(activity, "fromSearch", false);
    // With Marque 1 applied only the second product matches, so Rayon 1 counts 1; the first
    // product, which has no Marque, must not be counted under another category in its place.
    activity.updateFilterCountOffline();
    assertEquals(1, list.getFilters().get(1).FilterValues.get(0).ProductCount.intValue());
  }

  /**
   * @return three categories of one value each, and two products with those values, the first one with none in the first category
   */
  private static FullComparioProductList offlineList()
  {
    final FullComparioProductList list = new FullComparioProductList();
    // Each feature becomes a filter with a single value, labelled with the feature name followed
    // by " 1".
    for (String feature : new String[] { "Marque", "Rayon", "Origine" })
    {
      final SrvFilter filter = new SrvFilter();
      filter.FeatureName = feature;
      filter.FilterValues = new ArrayList<SrvFilterValue>(Arrays.asList(new SrvFilterValue()));
      filter.FilterValues.get(0).Label = feature + " 1";
      filter.FilterValues.get(0).IsApplied = false;
      list.getFilters().add(filter);
    }
    // With first = 1 the product takes the filters from index 1 to the end (Rayon, Origine); with
    // first = 0 it takes all three.
    for (int first = 1; first >= 0; first--)
    {
      final ComparioProduct product = new ComparioProduct();
      product.Properties = new HashMap<String, String>();
      for (SrvFilter filter : list.getFilters().subList(first, 3))
      {
        product.Properties.put(filter.FeatureName, filter.FilterValues.get(0).Label);
      }
      list.getComparioProducts().add(product);
    }
    return list;
  }

  @Test
  public void aDiscountWithoutATypeIsNoPromotion()
  {
    // The product has a discount period around the present and a custom text, but no discount
    // type.
    final ComparioProduct product = new ComparioProduct();
    product.Properties = new HashMap<String, String>();
    product.Properties.put(ComparioProperties.OFFR_DISCOUNT_START_DATE.getKey(), "2020-01-01T00:00:00");
    product.Properties.put(ComparioProperties.OFFR_DISCOUNT_END_DATE.getKey(), "2099-12-31T23:59:59");
    product.Properties.put(ComparioProperties.OFFR_DISCOUNT_CUSTOM_DISPLAY.getKey(), "Offre du mois");
    // Without a type, no promotion is built at all: the method returns null instead of a promotion
    // made from the rest.
    assertNull(ToolsClass.createPromotionFromProduct(product, RuntimeEnvironment.getApplication()));
  }

  @Test
  public void showsThePromotionsOfTheMenu()
      throws Exception
  {
    // FROM_PROMO opens the promotions themselves, titled with the discount category's string.
    final ProductListActivity products = (ProductListActivity) start(new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)
        .putExtra(ProductListActivity.FROM_PROMO, true));
    final TextView count = (TextView) products.findViewById(R.id.header_nbpromos_text);
    assertEquals(products.getString(R.string.Catalog_productCategoryDiscount), title(products));
    assertEquals("9 produits en promotion", count.getText().toString());
    assertEquals(9, texts(products, R.id.product_name).size());

    // The filters start from the promotions' URL, and clearing them goes back to it
    toggleSlider(products);
    final ListView filters = filters(products);
    // This brand value has three of the nine promotions.
    click(filters, "Dralera (3) ");
    toggleSlider(products);
    // The header counts the filtered promotions out of all nine.
    assertEquals("3 produits en promotion sur 9", count.getText().toString());
    toggleSlider(products);
    products.findViewById(R.id.iv_filters_header_cross).performClick();
    AppDriver.settle();
    toggleSlider(products);
    // Clearing the filters reloads the promotions' own list, nine products, and not the whole
    // catalogue's 41.
    assertEquals(9, texts(products, R.id.product_name).size());
  }

  @Test
  public void searchesWithTheSuggestedKeywordsAndFromAList()
      throws Exception
  {
    // The suggestion provider is queried with the typed text "fro" and returns one keyword, put in
    // the column that a chosen suggestion passes on as intent extra data.
    final Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(
        Uri.parse("content://lu.dralera.provider.SearchKeywordsProvider/search_suggest_query/fro"), null, " ?", new String[] { "fro" }, null);
    assertEquals(1, suggestions.getCount());
    suggestions.moveToFirst();
    assertEquals("Fromages", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
    suggestions.close();
    // The chosen suggestion comes before the typed text
    final ProductListActivity products = search(new Intent().putExtra(SearchManager.EXTRA_DATA_KEY, "Fromages").putExtra(SearchManager.QUERY, "fro"));
    assertEquals("Fromages (3)", title(products));
    // The search's title bar action sends a "finishAction" broadcast, and idling the main looper
    // delivers it, which finishes this screen.
    products.getAggregate().getAttributes().action1.performClick();
    assertEquals("finishAction", last(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).getAction());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(products.isFinishing());

    final Bundle list = new Bundle();
    list.putString("personalListName", "Courses");
    // A search carrying a list's name in APP_DATA is a search made to fill that list.
    final ProductListActivity fromList = search(new Intent().putExtra(SearchManager.QUERY, "lait").putExtra(SearchManager.APP_DATA, list));
    assertEquals("Ajouter « lait » à la liste", ((TextView) fromList.findViewById(R.id.search_result_header_button_add)).getText().toString());
    // Clicking a result opens the add-to-list screen, and the same bundle is passed on as
    // "contextBundle".
    click(fromList, 0);
    final Intent addToList = next();
    assertEquals(AddProductToPersonalListActivity.class.getName(), addToList.getComponent().getClassName());
    assertEquals("Courses", addToList.getBundleExtra("contextBundle").getString("personalListName"));
  }

  @Test
  public void scansAndLooksTheProductUp()
      throws Exception
  {
    final HomeCatalogActivity home = (HomeCatalogActivity) start(new Intent(RuntimeEnvironment.getApplication(), HomeCatalogActivity.class));
    // A 13-digit code comes back unchanged, and the product it finds opens with its full object.
    assertEquals("5412345010012", scan(home, 13, "5412345010012"));
    AppDriver.settle();
    assertEquals("Spéculoos", ((ComparioProduct) next().getSerializableExtra("productFullObject")).getProperty(ComparioProperties.PRODUCT_NAME));
    // Every code is padded to 13 digits, an EAN-8 with five zeros first; no product: status 301
    assertEquals("0412345010012", scan(home, 13, "412345010012"));
    // Type 4 pads the eight digits of "54123456" with five zeros to give 13 digits, and no product
    // has that code.
    assertEquals("0000054123456", scan(home, 4, "54123456"));
    AppDriver.settle();
    assertEquals(home.getString(R.string.scan_result_no_item_found), ShadowToast.getTextOfLatestToast());
  }

  private static String scan(Activity caller, int type, String code)
  {
    // The header's scan button starts the scanner for a result; the intent is taken back from the
    // caller's shadow.
    caller.findViewById(R.id.personal_list_header_scan_button).performClick();
    final ShadowActivity.IntentForResult scanIntent = shadowOf(caller).getNextStartedActivityForResult();
    final ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scanIntent.intent).setup().get();
    // Reading the code sets the scanner's result once the main looper has run what it posted.
    scanner.readBarcode(type, code);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    final Intent result = shadowOf(scanner).getResultIntent();
    // The result goes back to the caller as onActivityResult would give it, and its action carries
    // the padded code.
    shadowOf(caller).receiveResult(scanIntent.intent, Activity.RESULT_OK, result);
    return result.getAction();
  }

  private static Activity start(Intent intent)
      throws Exception
  {
    // All screens start through AppDriver, so that they are created, started and resumed the same
    // way in each test.
    return AppDriver.start(intent);
  }

  private static ProductListActivity search(Intent intent)
      throws Exception
  {
    // Callers pass only the extras; the target class and the search action are set here.
    return (ProductListActivity) start(intent.setClass(RuntimeEnvironment.getApplication(), ProductListActivity.class).setAction(Intent.ACTION_SEARCH));
  }

  /**
   * @return the next activity started, its extras parcelled as between two activities
   */
  private static Intent next()
  {
    final Parcel parcel = Parcel.obtain();
    // Writing and then reading the intent back makes its serializable extras new copies, as when
    // an intent goes from one activity to another.
    AppDriver.nextStartedActivity().writeToParcel(parcel, 0);
    // The read must start from the beginning of the parcel, where the write left the position at
    // its end.
    parcel.setDataPosition(0);
    final Intent intent = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    return intent;
  }

  private static String title(Activity activity)
  {
    return ((TextView) activity.findViewById(R.id.titleBarTitleText)).getText().toString();
  }

  private static View row(DraleraListActivity activity, int index)
  {
    final ListView listView = activity.getWrappedListView().getListView();
    // Header rows come first in the adapter, so the index is shifted past them; index 0 is the
    // first data row.
    return listView.getAdapter().getView(listView.getHeaderViewsCount() + index, null, listView);
  }

  private static void click(DraleraListActivity activity, int index)
  {
    final ListView listView = activity.getWrappedListView().getListView();
    // The click goes to the same shifted position, and settle lets the screen finish what the
    // click started.
    listView.performItemClick(row(activity, index), listView.getHeaderViewsCount() + index, 0);
    AppDriver.settle();
  }

  /**
   * Clicks the row which shows the given text.
   */
  private static void click(ListView listView, String text)
  {
    // Rows are built one by one from the adapter, so the search also reaches rows that are
    // scrolled out of view.
    for (int position = 0; position < listView.getCount(); position++)
    {
      final View row = listView.getAdapter().getView(position, null, listView);
      // A row that is a single TextView, such as a section header, is passed over; a row matches
      // only when its child with the title id has exactly the text.
      if (row instanceof TextView == false && row.findViewById(R.id.title) != null
          && ((TextView) row.findViewById(R.id.title)).getText().toString().equals(text))
      {
        listView.performItemClick(row, position, 0);
        AppDriver.settle();
        return;
      }
    }
    // No row with that text fails the test and names the missing text.
    throw new AssertionError("No row '" + text + "'");
  }

  private static Intent last(List<Intent> intents)
  {
    // The most recent intent is the last one in the list.
    return intents.get(intents.size() - 1);
  }

  private static List<String> texts(DraleraListActivity activity, int id)
  {
    return texts(activity.getWrappedListView().getListView(), id);
  }

  /**
   * @return the texts of the view with the given id in the rows, headers and footers left out
   */
  private static List<String> texts(ListView listView, int id)
  {
    final List<String> texts = new ArrayList<String>();
    // Positions run from after the headers up to before the footers, so the "show more" footer is
    // never read as a product.
    for (int position = listView.getHeaderViewsCount(); position < listView.getCount() - listView.getFooterViewsCount(); position++)
    {
      final TextView text = (TextView) listView.getAdapter().getView(position, null, listView).findViewById(id);
      // Rows without a view of that id, such as the cover flow row in a catalogue, are left out,
      // not counted as empty.
      if (text != null)
      {
        texts.add(text.getText().toString());
      }
    }
    return texts;
  }

  private static void move(CoverFlowView coverFlow, int keyCode)
  {
    coverFlow.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    // The gallery's scroll posts itself until its time is over: the time passes first
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    // Settle then runs what the new selection started, such as reloading the categories under the
    // new title.
    AppDriver.settle();
  }

  private static void showMore(ProductListActivity activity)
  {
    ((View) activity.findViewById(R.id.tv_show_more).getParent()).performClick();
    AppDriver.settle();
  }

  private static void toggleSlider(ProductListActivity activity)
  {
    activity.findViewById(R.id.header_slider_button).performClick();
    // The slider opens and closes with an animation, so the main looper runs for a second before
    // the filters are read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    AppDriver.settle();
  }

  /**
   * @return the list of the filters, the one which is not the products'
   */
  private static ListView filters(ProductListActivity activity)
  {
    // The filters' list is found in the window's views as any ListView other than the products'
    // list.
    return findOtherList(activity.getWindow().getDecorView(), activity.getWrappedListView().getListView());
  }

  private static ListView findOtherList(View view, ListView productsList)
  {
    // The search is depth first, and the first such list found is returned.
    if (view instanceof ListView && view != productsList)
    {
      return (ListView) view;
    }
    for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++)
    {
      final ListView listView = findOtherList(((ViewGroup) view).getChildAt(index), productsList);
      if (listView != null)
      {
        return listView;
      }
    }
    // A view that is not a group and holds no other list gives null.
    return null;
  }

  private static AlertDialog menuSorting(ProductListActivity activity)
  {
    final Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    // Menu item 1 is the sorting, which opens the dialog of the sort choices.
    activity.onOptionsItemSelected(menu.getItem(1));
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    return dialog;
  }

  private static void choose(AlertDialog dialog, int index)
  {
    // The choice is selected in the dialog's list, and the positive button applies it.
    shadowOf(dialog.getListView()).performItemClick(index);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
  }

  private static void assertSortedByPrice(List<String> prices)
  {
    // Each price must be no higher than the next: equal prices are allowed.
    for (int index = 1; index < prices.size(); index++)
    {
      assertTrue(prices.toString(), parse(prices.get(index - 1)) <= parse(prices.get(index)));
    }
  }

  private static double parse(String price)
  {
    // The euro sign and its space are dropped, and a decimal comma becomes a point: "2,49 €" gives
    // 2.49.
    return Double.parseDouble(price.replace(" €", "").replace(',', '.'));
  }

}
