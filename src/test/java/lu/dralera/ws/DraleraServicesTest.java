/*
 * Runs DraleraServices against MobileServiceStub, started on a free port for each test and reached
 * by pointing the JVM's HTTP proxy at it. The cache is set to four database persistences in a
 * temporary folder. Tests open and renew sessions, sign in, read the catalogue and stores, push
 * and synchronize lists, migrate first-version lists, and place an order. Several stop the stub
 * mid-test to see what the cache still serves and what is pushed later. services is the
 * getInstance singleton, so settings such as the email carry over between its calls.
 */
package lu.dralera.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.cache.DbPersistence;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WebServiceClient;

import dalvalix.dralera.mobile.service.contract.content.SrvOutGetContent;
import dalvalix.dralera.mobile.service.contract.model.SrvLightOrder;
import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvSlot;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;
import dalvalix.dralera.mobile.service.contract.personallists.SrvOutGetPersonalList;
import dalvalix.dralera.mobile.service.contract.users.SrvInCreateUser;
import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;
import lu.dralera.bo.Basket;
import lu.dralera.bo.FullComparioProductList;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.security.EncryptionManager;
import stubs.mws.MobileServiceStub;

/**
 * DraleraServices against the stand-in of the shop's mobile service, reached through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class DraleraServicesTest
{

  /**
   * Store identifier passed to every store-scoped call.
   */
  private static final String STORE = "24064704";

  private static final String EMAIL = "marie.dupont@example.com";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Port the stub listens on, chosen when it starts.
   */
  private int port;

  private DraleraServices services;

  @Before
  public void startService()
      throws Exception
  {
    final String path = new File(folder.getRoot(), "cache").getAbsolutePath();
    // The four arrays are read by position, so each has four entries to match INSTANCES_COUNT,
    // naming two database files and their data, image and filter tables.
    Persistence.CACHE_DIRECTORY_PATHS = new String[] { path, path, path, path };
    DbPersistence.FILE_NAMES = new String[] { "cache.db", "dralera.db", "cache.db", "dralera.db" };
    DbPersistence.TABLE_NAMES = new String[] { "data", "data", "images", "filters" };
    Persistence.INSTANCES_COUNT = 4;
    Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();
    // Port 0 lets the stub pick a free port, which the proxy properties then point to so the
    // service's requests reach the stub.
    port = MobileServiceStub.start(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
    services = DraleraServices.getInstance();
    // Clearing the email starts each test anonymous on the shared instance.
    services.setEmail(null);
    services.openSession("deviceID", "1,0", "fr-BE", true);
  }

  @After
  public void stopService()
  {
    MobileServiceStub.stop();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  @Test
  public void sessionAndSignIn()
      throws Exception
  {
    // Reopened to capture the anonymous session identifier that signing in must replace.
    final String anonymousSession = services.openSession("deviceID", "1,0", "fr-BE", true).getSession();
    // The version information of a connexion which keeps the current session
    assertNotNull(services.openSession("deviceID", "1,0", "fr-BE", false).getCurentVersionAndroid());
    services.setEmail(EMAIL);
    // authenticate returns a new session identifier, checked to differ from the anonymous one.
    final String session = services.authenticate(EMAIL, "Herve1234");
    assertFalse(session.equals(anonymousSession));
    // The user is only known to the signed-in session
    assertEquals(EMAIL, services.getUser(false, EMAIL).Email);
    // The number pushed here is read back through a fresh getUser and its getCartePlus.
    services.pushUserInfo(EMAIL, true, "2100000000001");
    assertEquals("2100000000001", services.getUser(false, EMAIL).getCartePlus());
    services.pushNewsletterSubscription(EMAIL, true, false);

    final SrvInCreateUser user = new SrvInCreateUser();
    user.Email = "new.user@example.com";
    user.Pwd = "Secret12";
    user.Authenticate = true;
    // The new user is created with Authenticate set, and getUser then answers for its email once
    // that email is set.
    assertNotNull(services.createUser(user));
    services.setEmail(user.Email);
    assertEquals(user.Email, services.getUser(false, user.Email).Email);
  }

  @Test
  public void catalogueIsCachedWithoutTheSession()
      throws Exception
  {
    // Walks down the catalogue: the second root, its hierarchies (the first being the root itself
    // and the second a shelf), then that shelf's products.
    final List<SrvHierarchy> roots = services.getRootHierarchies(false, STORE);
    final SrvHierarchy grocery = roots.get(1);
    final List<SrvHierarchy> hierarchies = services.getHierarchies(false, STORE, grocery.getId(), 1);
    assertEquals(grocery.getId(), hierarchies.get(0).getId());
    final SrvHierarchy shelf = hierarchies.get(1);
    final FullComparioProductList products = services.getComparioProductsList(false, STORE, 1, 1, 20, "", shelf.getUrl());
    assertTrue(products.getProductCount() > 0);
    // Products carry their position in the reply as initial index, starting at 0.
    assertEquals(0, products.getComparioProducts().get(0).getInitialIndex().intValue());
    final FullComparioProductList promotions = services.getComparioPromotionProductsList(false, STORE, 20);
    assertTrue(promotions.getComparioProducts().size() > 0);
    assertNotNull(promotions.getFeatureDefinitions().get(FullComparioProductList.FEATURE_CURRENT_URL));
    assertFalse(services.getFilters(false, STORE, true, shelf.getUrl(), "").isEmpty());
    final String ean = products.getComparioProducts().get(0).Properties.get("EAN");
    // Looking up the first product's EAN returns the same product identifier.
    assertEquals(products.getComparioProducts().get(0).ProductId, services.getComparioProductByEAN(false, STORE, ean, 1).ProductId);
    try
    {
      // An unknown EAN fails with a CacheException whose causes hold a DraleraException with
      // status 301.
      services.getComparioProductByEAN(false, STORE, "0000000000000", 1);
      fail();
    }
    catch (Values.CacheException exception)
    {
      assertEquals(301, statusCode(exception));
    }

    // The cached replies serve another session, and when the service cannot be reached
    services.openSession("deviceID", "1,0", "fr-BE", true);
    MobileServiceStub.stop();
    // Asked with the first argument true, the root hierarchies still come back at the earlier
    // size.
    assertEquals(roots.size(), services.getRootHierarchies(true, STORE).size());
    assertEquals(hierarchies.size(), services.getHierarchies(false, STORE, grocery.getId(), 1).size());
    try
    {
      // Page 2 was never fetched, so with neither cache nor service the call fails around the
      // client's CallException.
      services.getComparioProductsList(true, STORE, 1, 2, 20, "", shelf.getUrl());
      fail();
    }
    catch (Values.CacheException exception)
    {
      assertTrue(exception.getCause() instanceof WebServiceClient.CallException);
    }
  }

  @Test
  public void storesAndContents()
      throws Exception
  {
    final List<SrvStore> stores = services.getStores(false);
    // The light store list has as many entries as the full one.
    assertEquals(stores.size(), services.getLightStores(false).size());
    assertFalse(services.getFullStore(STORE).OpeningTimes.isEmpty());
    assertFalse(services.getSlotsList(STORE).isEmpty());

    // The help content's data is XML; the handler counts item elements by localName, which SAX
    // fills when parsing is namespace aware.
    final String xml = services.getSubContents("android-mws-HELP-01").getData();
    final int[] items = new int[1];
    services.parseSax(new DefaultHandler()
    {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes)
      {
        if ("item".equals(localName) == true)
        {
          items[0]++;
        }
      }
    }, new InputSource(new StringReader(xml)));
    assertTrue(items[0] > 0);
  }

  @Test
  public void datesAreReadWhateverTheirOffsetAndAPasswordKeepsItsAccents()
      throws Exception
  {
    // The three forms give 1000 ms each, so the offset after the milliseconds does not shift the
    // instant.
    for (String version : new String[] { "/Date(1000+0100)/", "/Date(1000-0100)/", "/Date(1000)/" })
    {
      assertEquals(1000L, DraleraServices.deserializeOutputMessageJson(new ByteArrayInputStream(("{\"Content\":{\"Version\":\"" + version
          + "\"}}").getBytes("UTF-8")), SrvOutGetContent.class).Content.Version.getTime());
    }
    // Encrypting with "?" in place of "è" gives another result, so the accented character reaches
    // the encryption intact.
    assertNotEquals(EncryptionManager.EncryptString("Cr?me12"), EncryptionManager.EncryptString("Cr\u00e8me12"));
  }

  @Test
  public void listsArePushedAndSynchronized()
      throws Exception
  {
    services.setEmail(EMAIL);
    final String session = services.authenticate(EMAIL, "Herve1234");
    // The stub holds two lists for this user and store.
    final List<PersonalList> lists = services.getPersonalLists(true, true, STORE);
    assertEquals(2, lists.size());
    final PersonalList list = services.addPersonalList(STORE, new PersonalList("Barbecue"));
    // Adding to a saved list pushes it at once: it is not left unsaved, the service holds one
    // item, and the item also joins the favourites.
    services.getFavoriteProducts().addLineItem(list, lists.get(0).getPersonalList().getItems().get(0), false);
    assertFalse(list.isUnsaved());
    assertEquals(1, serverList(session, list.getUID()).getPersonalList().getItems().size());
    assertNotNull(services.getFavoriteProducts().getLineItemByProductUID(list.getLineItems().get(0).getProductID()));

    list.setName("Grillades");
    services.renamePersonalList(STORE, list);
    assertEquals("Grillades", serverList(session, list.getUID()).getName());
    // The lookup by the new name returns a list equal to the renamed one.
    assertEquals(list, services.getPersonalListByName("Grillades", STORE));

    // Deleting removes the list both from the service and from the lookup by name.
    services.deletePersonalList(list.getUID());
    assertNull(serverList(session, list.getUID()));
    assertNull(services.getPersonalListByName("Grillades", STORE));

    // Changed while the service cannot be reached, a list is pushed at the next synchronization
    final PersonalList changed = lists.get(0);
    final int count = changed.getLineItemsCount();
    MobileServiceStub.stop();
    // Removed while the stub is down, the change cannot be pushed and the list stays unsaved.
    changed.removeLineItems(Collections.singletonList(changed.getLineItems().get(0).getLineItemId()));
    assertTrue(changed.isUnsaved());
    // A new stub on a new port, so the session and sign-in are made again on it.
    System.setProperty("http.proxyPort", String.valueOf(MobileServiceStub.start(0)));
    services.openSession("deviceID", "1,0", "fr-BE", true);
    final String newSession = services.authenticate(EMAIL, "Herve1234");
    // Fetching the lists pushes the unsaved one, and the service then holds one item fewer.
    services.getPersonalLists(true, true, STORE);
    assertFalse(changed.isUnsaved());
    assertEquals(count - 1, serverList(newSession, changed.getUID()).getLineItemsCount());
  }

  @Test
  public void listsAndFavoritesOfTheFirstVersionAreMigrated()
      throws Exception
  {
    services.setEmail(EMAIL);
    services.authenticate(EMAIL, "Herve1234");
    final SrvLineItem item = services.getPersonalLists(true, true, STORE).get(0).getPersonalList().getItems().get(0);
    // The first-version list and favourites of lu.dralera.bo are built directly to feed the
    // migration.
    final lu.dralera.bo.PersonalList oldList = new lu.dralera.bo.PersonalList("Ancienne liste");
    final lu.dralera.bo.FavoriteProducts oldFavorites = new lu.dralera.bo.FavoriteProducts();
    oldFavorites.addLineItem(oldList, item, false);
    oldFavorites.addVirtualLineItem(oldList, "Bougies");
    // Strikes the virtual candle line so the migrated list can be checked for its struck state.
    oldList.getLineItems().get(1).switchStruckState();
    // Migration runs with no email set, and the migrated list comes out unsaved.
    services.setEmail(null);
    services.migratePersonalLists(new ArrayList<lu.dralera.bo.PersonalList>(Collections.singletonList(oldList)));
    services.migrateFavoriteProducts(oldFavorites);

    final PersonalList list = services.getPersonalListByName("Ancienne liste", STORE);
    assertTrue(list.isUnsaved());
    assertEquals(item.getProductID(), list.getLineItems().get(0).getProductID());
    assertTrue(list.getLineItems().get(1).isVirtual);
    assertTrue(list.getLineItems().get(1).isStruck());
    // The virtual item joins the favourites under its name as product identifier.
    assertNotNull(services.getFavoriteProducts().getLineItemByProductUID("Bougies"));
    services.deletePersonalList(list.getUID());
  }

  @Test
  public void basketAndOrder()
      throws Exception
  {
    services.setEmail(EMAIL);
    services.authenticate(EMAIL, "Herve1234");
    final SrvLineItem item = services.getPersonalLists(true, true, STORE).get(0).getPersonalList().getItems().get(0);
    // The basket is fetched again after the add to read its content.
    services.getFavoriteProducts().addLineItem(services.getBasket(true, STORE), item);
    final Basket basket = services.getBasket(true, STORE);
    assertNotNull(basket.getLineItemByProductUID(item.getProductID()));
    assertTrue(basket.getTotal() > 0);

    // The helper reports the DraleraException status of a rejected coupon: 50 for an unknown code,
    // 51 for SPRING3.
    assertEquals(50, couponStatusCode(basket, "NOTACOUPON"));
    assertEquals(51, couponStatusCode(basket, "SPRING3"));
    assertNotNull(services.checkCoupon(STORE, "", "WELCOME5", basket.getBasket()).getCouponDisplayTexts());

    final SrvSlot slot = services.getSlotsList(STORE).get(0);
    // saveOrder returns the order number, which the light orders list first.
    final String orderNumber = services.saveOrder(STORE, slot.getUID(), "WELCOME5", basket.getBasket());
    final List<SrvLightOrder> orders = services.getLightOrders();
    assertEquals(orderNumber, orders.get(0).getUID());
    assertEquals(basket.getLineItems().size(), services.getOrder(orderNumber).getItems().size());
    assertNotNull(services.getSubstitutionsInOrder(orderNumber));
    // After an order, the basket comes back empty.
    assertTrue(services.getBasket(true, STORE).getLineItems().isEmpty());
  }

  @Test
  public void anExpiredSessionIsRenewed()
      throws Exception
  {
    // After the stub's sessions are expired, getStores still succeeds and the renewal flag is
    // clear afterwards.
    MobileServiceStub.expireSessions();
    assertFalse(services.getStores(false).isEmpty());
    assertFalse(DraleraServices.getNeedRenewingSession());
  }

  /**
   * Returns 0 when the coupon is accepted, otherwise the status code found among the exception's
   * causes.
   */
  private int couponStatusCode(Basket basket, String coupon)
  {
    try
    {
      services.checkCoupon(STORE, "", coupon, basket.getBasket());
      return 0;
    }
    catch (WebServiceClient.CallException exception)
    {
      return statusCode(exception);
    }
  }

  private static int statusCode(Throwable throwable)
  {
    // Searches the cause chain for the first DraleraException; the cast and call assume one is
    // there.
    return ((DraleraServices.DraleraException) ActivityController.AbstractExceptionHandler.searchForCause(throwable, DraleraServices.DraleraException.class))
        .getStatusCode();
  }

  /**
   * @return the list as the service holds it, or {@code null}
   */
  private PersonalList serverList(String session, String uid)
      throws Exception
  {
    // Builds the request body by hand with the session, user and store, and posts it straight to
    // the list service rather than through DraleraServices.
    final String body = "{\"Session\":\"" + session + "\",\"User\":\"" + EMAIL + "\",\"StoreID\":\"" + STORE + "\"}";
    final SrvOutGetPersonalList reply = DraleraServices.deserializeOutputMessageJson(new WebServiceClient().post(
        "http://mws.grocer.example/Services/V3/PersonalListService.svc/GetPersonalListsWithStoreV2", body), SrvOutGetPersonalList.class);
    for (dalvalix.dralera.mobile.service.contract.model.SrvPersonalList list : reply.getLists())
    {
      // Returns the first list with the asked identifier, wrapped as a PersonalList; no match
      // gives null.
      if (list.getUID().equals(uid) == true)
      {
        return new PersonalList(list);
      }
    }
    return null;
  }

}
