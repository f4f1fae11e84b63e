package lu.dralera.ws;

import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.ws.WebServiceClient;

import dalvalix.dralera.mobile.service.contract.baskets.SrvInPushBasket;
import dalvalix.dralera.mobile.service.contract.baskets.SrvOutCreateOrder;
import dalvalix.dralera.mobile.service.contract.baskets.SrvOutGetBasket;
import dalvalix.dralera.mobile.service.contract.baskets.SrvOutPushBasket;
import dalvalix.dralera.mobile.service.contract.connexion.SrvOutStartConnexion;
import dalvalix.dralera.mobile.service.contract.content.SrvOutListContentsByType;
import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvBasket;
import dalvalix.dralera.mobile.service.contract.model.SrvContent;
import dalvalix.dralera.mobile.service.contract.model.SrvLightOrder;
import dalvalix.dralera.mobile.service.contract.model.SrvLightStore;
import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvLineItemFake;
import dalvalix.dralera.mobile.service.contract.model.SrvOrder;
import dalvalix.dralera.mobile.service.contract.model.SrvPersonalList;
import dalvalix.dralera.mobile.service.contract.model.SrvSlot;
import dalvalix.dralera.mobile.service.contract.model.SrvStore;
import dalvalix.dralera.mobile.service.contract.model.SrvSubstitution;
import dalvalix.dralera.mobile.service.contract.model.SrvUser;
import dalvalix.dralera.mobile.service.contract.orders.SrvOutGetOrder;
import dalvalix.dralera.mobile.service.contract.orders.SrvOutListOrders;
import dalvalix.dralera.mobile.service.contract.orders.SrvOutListSubstitutions;
import dalvalix.dralera.mobile.service.contract.personallists.SrvInPersonalListFull;
import dalvalix.dralera.mobile.service.contract.personallists.SrvInShoppingListToUpdate;
import dalvalix.dralera.mobile.service.contract.personallists.SrvOutGetPersonalList;
import dalvalix.dralera.mobile.service.contract.stores.SrvOutGetListStore;
import dalvalix.dralera.mobile.service.contract.stores.SrvOutGetListStoreLight;
import dalvalix.dralera.mobile.service.contract.stores.SrvOutGetStore;
import dalvalix.dralera.mobile.service.contract.stores.SrvOutListSlots;
import dalvalix.dralera.mobile.service.contract.users.SrvInCreateUser;
import dalvalix.dralera.mobile.service.contract.users.SrvInNewsletterSubscriptionsUpdate;
import dalvalix.dralera.mobile.service.contract.users.SrvInUserInfos;
import dalvalix.dralera.mobile.service.contract.users.SrvInUserInfosUpdate;
import dalvalix.dralera.mobile.service.contract.users.SrvOutAuthenticate;
import dalvalix.dralera.mobile.service.contract.users.SrvOutGetUser;
import dalvalix.dralera.mobile.service.contract.users.SrvOutSendRecoverPassword;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvInFilters;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvInGetComparioProductByEAN;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvInGetComparioProductById;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvInGetHierarchies;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvInProductSearchCriteria;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvOutComparioProduct;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvOutFilters;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvOutHierarchyList;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvOutListComparioProducts;
import dalvalix.dralera.mobile.service.contractv3.model.SrvComparioProduct;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilter;
import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import lu.dralera.Constants;
import lu.dralera.ToolsClass;
import lu.dralera.bo.AbstractPersonalList;
import lu.dralera.bo.Basket;
import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.FullComparioProductList;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.v2.FavoriteProducts;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.security.EncryptionManager;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.node.ObjectNode;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The client of the shop's mobile web services.
 * 
 * <p>
 * Every operation is a POST of a JSON body to {@code Constants.WEBSERVICES_BASE_URL + "/V3/<Name>Service.svc/<Operation>"}.
 * The catalog, store and content reads are cached under the URL plus the body without its session fields, so that
 * the cache, and the embedded database built by the import, serve any later session. The personal lists and the
 * favorites are kept locally, and the lists are pushed to the server when they change.
 * </p>
 */
public final class DraleraServices
{

  /**
   * Reported by the web services when a reply carries an error code, which is the status code of the exception.
   */
  public static class DraleraException
      extends WebServiceClient.CallException
  {

    private static final long serialVersionUID = -2415830232620487761L;

    /**
     * @param statusCode
     *          the error code of the reply, which {@link #getStatusCode()} returns
     */
    public DraleraException(int statusCode, String message)
    {
      super(message, statusCode, null);
    }

  }

  /**
   * Reported when a JSON or XML document cannot be read or written.
   */
  public static class ParsingException
      extends Exception
  {

    private static final long serialVersionUID = 6023950416683432931L;

    public ParsingException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * The error code of an expired session.
   */
  public static final int SESSION_EXPIRED_CODE = 42;

  private static final Logger log = LoggerFactory.getInstance(DraleraServices.class);

  private static final String DEVICE_CONNEXION_SERVICE = "DeviceConnexion";

  private static final String CATALOG_SERVICE = "Catalog";

  private static final String STORE_SERVICE = "Store";

  private static final String USER_SERVICE = "User";

  private static final String BASKET_SERVICE = "Basket";

  private static final String PERSONAL_LIST_SERVICE = "PersonalList";

  private static final String ORDER_SERVICE = "Order";

  private static final String CONTENT_SERVICE = "Content";

  /**
   * The application identifier sent when a connexion starts.
   */
  private static final String APPLICATION_ID = "Android";

  /**
   * The body fields which hold the session: they are filled at each call, and left out of the cache keys.
   */
  private static final List<String> SESSION_FIELDS = Arrays.asList("Session", "sessionID", "pSessionID");

  /**
   * Keys of the locally saved objects in the cache persistence instance, written with Java
   * serialization by writeLocal().
   */
  private static final String PERSONAL_LISTS_URI = "local://v2/personalLists";

  private static final String FAVORITES_URI = "local://v2/favorites";

  /**
   * One mapper shared by every thread and every call. It is configured once, by createMapper(),
   * before any use.
   */
  private static final ObjectMapper mapper = createMapper();

  private static volatile DraleraServices instance;

  /**
   * Static, so it concerns the one current session. renewSession() sets it, and setSessionId()
   * clears it.
   */
  private static volatile boolean needRenewingSession;

  public static DraleraServices getInstance()
  {
    // Double-checked locking. The field is volatile, so another thread never sees a half-built
    // instance.
    if (instance == null)
    {
      synchronized (DraleraServices.class)
      {
        if (instance == null)
        {
          instance = new DraleraServices();
        }
      }
    }
    return instance;
  }

  /**
   * @return {@code true} when the web services reported that the current session has expired, and no session has been
   *         set since
   */
  public static boolean getNeedRenewingSession()
  {
    return needRenewingSession;
  }

  public static String serializeJson(Object object)
      throws DraleraServices.ParsingException
  {
    try
    {
      return mapper.writeValueAsString(object);
    }
    catch (IOException exception)
    {
      throw new DraleraServices.ParsingException("Cannot serialize to JSON an object of class '" + object.getClass().getName() + "'", exception);
    }
  }

  public static <T extends OutputMessage> T deserializeOutputMessageJson(InputStream inputStream, Class<T> theClass)
      throws DraleraServices.ParsingException
  {
    try
    {
      return mapper.readValue(inputStream, theClass);
    }
    catch (IOException exception)
    {
      throw new DraleraServices.ParsingException("Cannot deserialize the JSON into the class '" + theClass.getName() + "'", exception);
    }
  }

  private static ObjectMapper createMapper()
  {
    final ObjectMapper objectMapper = new ObjectMapper();
    // The contract exposes its data as public capitalized fields, next to accessors with other names
    objectMapper.setVisibility(JsonMethod.ALL, JsonAutoDetect.Visibility.NONE);
    // Only public fields are read and written; getters and setters are ignored.
    objectMapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);
    // A reply field the contract class lacks is skipped instead of failing the whole reply.
    objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // So that the cache keys are the same whatever the order the runtime gives to the fields
    objectMapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    return objectMapper;
  }

  /**
   * A reply, with its raw JSON text.
   */
  private static final class Reply<T extends OutputMessage>
  {

    /**
     * The raw text is what read() caches, so a cached reply is parsed the same way as a fresh one.
     */
    private final String json;

    private final T value;

    private Reply(String json, T value)
    {
      this.json = json;
      this.value = value;
    }

  }

  private final WebServiceClient webServiceClient = new WebServiceClient();

  /**
   * call() reads it once per call. A renewal made meanwhile on another thread changes only the
   * retry, not a post already built.
   */
  private volatile String sessionId;

  private volatile String email;

  private volatile String languageCulture;

  /**
   * The store of the latest personal lists request, used when a list is pushed on a change.
   */
  private volatile String personalListsStoreUID;

  /**
   * Loaded on first use by getLocalPersonalLists(). Like favoriteProducts, it is only touched
   * while holding listsLock.
   */
  private List<PersonalList> personalLists;

  private FavoriteProducts favoriteProducts;

  /**
   * Guards personalLists, favoriteProducts and their saving. The dirty listeners take it too, so a
   * change is pushed and saved in one step.
   */
  private final Object listsLock = new Object();

  private final AbstractPersonalList.OnDirtyListener personalListDirtyListener = new AbstractPersonalList.OnDirtyListener()
  {
    public void onDirty(AbstractPersonalList personalList)
    {
      synchronized (listsLock)
      {
        // Runs on the thread that changed the list. The push is a network call made while holding
        // the lock.
        pushPersonalListSafely((PersonalList) personalList);
        savePersonalLists();
      }
    }
  };

  private final AbstractPersonalList.OnDirtyListener favoriteProductsDirtyListener = new AbstractPersonalList.OnDirtyListener()
  {
    public void onDirty(AbstractPersonalList personalList)
    {
      synchronized (listsLock)
      {
        writeLocal(DraleraServices.FAVORITES_URI, (FavoriteProducts) personalList);
      }
    }
  };

  private final AbstractPersonalList.OnDirtyListener basketDirtyListener = new AbstractPersonalList.OnDirtyListener()
  {
    public void onDirty(AbstractPersonalList personalList)
    {
      final Basket basket = (Basket) personalList;
      try
      {
        // A basket change is pushed with no slot and no coupon, through the same operation
        // saveOrder() calls before ordering.
        pushBasket(basket.getStoreUID(), null, null, basket.getBasket(), "PushPersonalList");
        basket.setUnsaved(false);
      }
      catch (WebServiceClient.CallException exception)
      {
        basket.setUnsaved(true);
        // The basket only lives on the server: the change is lost, and the command which made it must fail
        throw new IllegalStateException("Could not push the basket of the store with UID '" + basket.getStoreUID() + "'", exception);
      }
    }
  };

  private DraleraServices()
  {
  }

  public void setSessionId(String sessionId)
  {
    this.sessionId = sessionId;
    // A new session clears the renewal flag.
    needRenewingSession = false;
  }

  /**
   * @param email
   *          the email of the signed-in user, or {@code null} when the user is anonymous
   */
  public void setEmail(String email)
  {
    this.email = email;
  }

  /**
   * Starts a connexion with the web services.
   * 
   * @param renewSessionId
   *          when {@code true}, the session of the connexion becomes the current one; otherwise, the connexion is only
   *          used for its information, and the current session is kept
   */
  public SrvOutStartConnexion openSession(String deviceId, String appVersion, String languageCulture, boolean renewSessionId)
      throws WebServiceClient.CallException
  {
    final ObjectNode body = parameters("pDeviceID", deviceId, "pLanguageCulture", languageCulture, "pAppID", DraleraServices.APPLICATION_ID,
        "pAppVersion", appVersion);
    // Not renewable, so an expired-session reply fails at once instead of asking for a renewal.
    final SrvOutStartConnexion connexion = call(DraleraServices.DEVICE_CONNEXION_SERVICE, "StartConnexion", body, SrvOutStartConnexion.class, false).value;
    // Kept even when the session is not renewed. getLanguageCulture() uses it for the contents.
    this.languageCulture = languageCulture;
    // Without renewal, both the current session and the renewal flag stay as they were.
    if (renewSessionId == true)
    {
      setSessionId(connexion.getSession());
    }
    return connexion;
  }

  /**
   * Signs the user in, and makes the authenticated session the current one.
   * 
   * @return the authenticated session identifier
   */
  public String authenticate(String email, String password)
      throws WebServiceClient.CallException
  {
    final SrvInUserInfos userInfos = new SrvInUserInfos();
    userInfos.Email = email;
    try
    {
      // Only the encrypted password is sent, in Control. A failure to encrypt ends the sign-in
      // before any call is made.
      userInfos.Control = EncryptionManager.EncryptString(password);
    }
    catch (Exception exception)
    {
      throw new WebServiceClient.CallException("Cannot encrypt the password", exception);
    }
    // Not renewable: an expired-session reply makes the sign-in fail.
    final String authenticatedSessionId = call(DraleraServices.USER_SERVICE, "Authenticate", message(userInfos), SrvOutAuthenticate.class, false).value.AuthSessionID;
    setSessionId(authenticatedSessionId);
    return authenticatedSessionId;
  }

  /**
   * Creates an account; when the request asks for it, the user is signed in and the authenticated session becomes the
   * current one.
   * 
   * @return the authenticated session identifier, or {@code null} when the user has not been signed in
   */
  public String createUser(SrvInCreateUser user)
      throws WebServiceClient.CallException
  {
    final String authenticatedSessionId = call(DraleraServices.USER_SERVICE, "CreateUser", message(user), SrvOutAuthenticate.class, true).value.AuthSessionID;
    // A null session means the user was not signed in, so the current session is kept.
    if (authenticatedSessionId != null)
    {
      setSessionId(authenticatedSessionId);
    }
    return authenticatedSessionId;
  }

  /**
   * Asks the web services to send the password of the account to its email.
   */
  public void sendRecoverPassword(String email)
      throws WebServiceClient.CallException
  {
    final SrvInUserInfos userInfos = new SrvInUserInfos();
    userInfos.Email = email;
    call(DraleraServices.USER_SERVICE, "SendRecoverPassword", message(userInfos), SrvOutSendRecoverPassword.class, true);
  }

  public List<SrvContent> getContents(boolean fromCache)
      throws Values.CacheException
  {
    // pSessionID is a session field. It is filled at the post and left out of the cache key, so
    // the cached contents depend on the language only.
    final ObjectNode body = parameters("pSessionID", null, "pLanguageCulture", getLanguageCulture());
    return read(Constants.DB_INSTANCE_DRALERA, fromCache, DraleraServices.CONTENT_SERVICE, "GetListContentsByTypeAndLanguage", body,
        SrvOutListContentsByType.class).Contents;
  }

  /**
   * @param contentLabel
   *          the UID of a content
   * @return the content of the contents list with that UID
   */
  public SrvContent getSubContents(String contentLabel)
      throws Values.CacheException
  {
    // Always from the cache first. When no content has that UID, a CacheException is thrown rather
    // than null returned.
    for (SrvContent content : getContents(true))
    {
      if (contentLabel.equals(content.getUID()) == true)
      {
        return content;
      }
    }
    throw new Values.CacheException("There is no content with the label '" + contentLabel + "'", null);
  }

  public void parseSax(DefaultHandler handler, InputSource inputSource)
      throws DraleraServices.ParsingException
  {
    try
    {
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      // The handlers work with the local names of the elements
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(inputSource, handler);
    }
    catch (Exception exception)
    {
      throw new DraleraServices.ParsingException("Cannot parse the XML document", exception);
    }
  }

  public List<SrvStore> getStores(boolean fromCache)
      throws Values.CacheException
  {
    return read(Constants.DB_INSTANCE_DRALERA, fromCache, DraleraServices.STORE_SERVICE, "GetListStores", parameters("sessionID", null),
        SrvOutGetListStore.class).Stores;
  }

  public List<SrvLightStore> getLightStores(boolean fromCache)
      throws Values.CacheException
  {
    return read(Constants.DB_INSTANCE_DRALERA, fromCache, DraleraServices.STORE_SERVICE, "GetListStoreLight", parameters("sessionID", null),
        SrvOutGetListStoreLight.class).Stores;
  }

  public SrvStore getFullStore(String storeUID)
      throws Values.CacheException
  {
    // Always from the cache first; only a missing entry asks the server.
    return read(Constants.DB_INSTANCE_DRALERA, true, DraleraServices.STORE_SERVICE, "GetStore", parameters("sessionID", null, "storeID", storeUID),
        SrvOutGetStore.class).Store;
  }

  /**
   * @param storeUID
   *          the store of the withdrawal, sent as the {@code postalCode} parameter of the operation
   */
  public List<SrvSlot> getSlotsList(String storeUID)
      throws WebServiceClient.CallException
  {
    // Not cached: every call asks the server.
    return call(DraleraServices.STORE_SERVICE, "GetAvailableSlots", parameters("sessionID", null, "postalCode", storeUID), SrvOutListSlots.class,
        true).value.Slots;
  }

  /**
   * The basket is always read from the server, which computes its totals; it is pushed back to the server whenever it
   * changes.
   */
  public Basket getBasket(boolean fromCache, String storeUID)
      throws WebServiceClient.CallException
  {
    // The body has no session field, so the user is known by the email alone, which is null for an
    // anonymous user.
    final SrvOutGetBasket reply = call(DraleraServices.BASKET_SERVICE, "GetBasketForUserAndStore", parameters("User", email, "iStore", storeUID),
        SrvOutGetBasket.class, true).value;
    final Basket basket = new Basket(reply.MyBasket, storeUID);
    // Every later change pushes the basket at once. A failed push throws from the change itself.
    basket.setOnDirtyListener(basketDirtyListener);
    return basket;
  }

  public SrvOutPushBasket checkCoupon(String storeUID, String slotId, String coupon, SrvBasket basket)
      throws WebServiceClient.CallException
  {
    return pushBasket(storeUID, slotId, coupon, basket, "AddCouponToBasket");
  }

  /**
   * Pushes the basket with the chosen slot and coupon, then turns it into an order.
   * 
   * @return the order number
   */
  public String saveOrder(String storeUID, String slotId, String coupon, SrvBasket basket)
      throws WebServiceClient.CallException
  {
    // The basket is pushed first, so the order is made with the chosen slot and coupon. If the
    // push fails, no order is asked for.
    pushBasket(storeUID, slotId, coupon, basket, "PushPersonalList");
    return call(DraleraServices.BASKET_SERVICE, "SaveBasketAsOrderForUser", parameters("User", email), SrvOutCreateOrder.class, true).value.OrderId;
  }

  public List<SrvLightOrder> getLightOrders()
      throws WebServiceClient.CallException
  {
    return call(DraleraServices.ORDER_SERVICE, "GetListOrdersByUser", parameters("sessionID", null), SrvOutListOrders.class, true).value.Orders;
  }

  public SrvOrder getOrder(String orderUid)
      throws WebServiceClient.CallException
  {
    return call(DraleraServices.ORDER_SERVICE, "GetOrder", parameters("sessionID", null, "orderId", orderUid), SrvOutGetOrder.class, true).value.Order;
  }

  public List<SrvSubstitution> getSubstitutionsInOrder(String orderUid)
      throws WebServiceClient.CallException
  {
    return call(DraleraServices.ORDER_SERVICE, "GetSubstitutionsForOrder", parameters("sessionID", null, "orderId", orderUid),
        SrvOutListSubstitutions.class, true).value.Substitutions;
  }

  public SrvUser getUser(boolean fromCache, String email)
      throws Values.CacheException
  {
    final SrvInUserInfos userInfos = new SrvInUserInfos();
    userInfos.Email = email;
    // Cached in the cache instance, not in the catalog database, under a key holding the email.
    return read(Constants.DB_INSTANCE_CACHE, fromCache, DraleraServices.USER_SERVICE, "GetUser", message(userInfos), SrvOutGetUser.class).User;
  }

  public void pushUserInfo(String email, boolean smsAlert, String cartePlus)
      throws WebServiceClient.CallException
  {
    final SrvInUserInfosUpdate userInfos = new SrvInUserInfosUpdate();
    userInfos.Email = email;
    userInfos.SMSAlert = smsAlert;
    userInfos.CartePlus = cartePlus;
    call(DraleraServices.USER_SERVICE, "PushUser", message(userInfos), SrvOutGetUser.class, true);
  }

  public void pushNewsletterSubscription(String email, Boolean newsletterDralera, Boolean newsletterPartners)
      throws WebServiceClient.CallException
  {
    final SrvInNewsletterSubscriptionsUpdate subscriptions = new SrvInNewsletterSubscriptionsUpdate();
    subscriptions.Email = email;
    subscriptions.NewsletterDralera = newsletterDralera;
    subscriptions.NewsletterPartners = newsletterPartners;
    call(DraleraServices.USER_SERVICE, "UpdateNewsletterSubscriptions", message(subscriptions), OutputMessage.class, true);
  }

  public List<PersonalList> getPersonalLists(boolean attemptSynchronization, String storeUID)
      throws WebServiceClient.CallException
  {
    // With fromCache set, only attemptSynchronization decides whether the lists are synchronized.
    return getPersonalLists(attemptSynchronization, true, storeUID);
  }

  /**
   * @param attemptSynchronization
   *          when {@code true} and the user is signed in, the lists not saved yet are pushed to the server, and the lists
   *          are then replaced by the server's ones for the given store
   * @param fromCache
   *          when {@code false}, the lists are synchronized as well
   * @return the local lists
   */
  public List<PersonalList> getPersonalLists(boolean attemptSynchronization, boolean fromCache, String storeUID)
      throws WebServiceClient.CallException
  {
    synchronized (listsLock)
    {
      // Remembered for the later pushes and deletions, which have no store of their own.
      personalListsStoreUID = storeUID;
      final List<PersonalList> lists = getLocalPersonalLists();
      // An anonymous user's lists are never synchronized and stay local only.
      if ((attemptSynchronization == true || fromCache == false) && email != null)
      {
        synchronizePersonalLists(lists, storeUID);
      }
      // A copy, so callers cannot add or remove held lists. The PersonalList objects themselves
      // are shared.
      return new ArrayList<PersonalList>(lists);
    }
  }

  /**
   * @return the lists as they are locally, without any server call
   */
  public List<PersonalList> getUnsafeLocalPersonalLists()
  {
    synchronized (listsLock)
    {
      // May load the saved lists on first use, but never calls the server.
      return new ArrayList<PersonalList>(getLocalPersonalLists());
    }
  }

  /**
   * @return the list with that name, or {@code null} if there is none
   */
  public PersonalList getPersonalListByName(String name, String storeUID)
      throws WebServiceClient.CallException
  {
    for (PersonalList personalList : getPersonalLists(false, storeUID))
    {
      // The first list with exactly that name wins, case included. The lists are not synchronized
      // for this lookup.
      if (personalList.getName().equals(name) == true)
      {
        return personalList;
      }
    }
    return null;
  }

  /**
   * @return the list with that name, or {@code null} if there is none
   */
  public AbstractPersonalList getAbstractPersonalListByName(String storeUID, String name)
      throws WebServiceClient.CallException
  {
    // Takes its parameters in the other order from getPersonalListByName().
    return getPersonalListByName(name, storeUID);
  }

  /**
   * Adds the list locally, and pushes it to the server; if the push fails, the list stays unsaved until the next
   * synchronization.
   */
  public PersonalList addPersonalList(String storeUID, PersonalList personalList)
  {
    synchronized (listsLock)
    {
      personalListsStoreUID = storeUID;
      // Added before the push, so the list is saved even if the push fails. The listener makes
      // later edits push and save it.
      getLocalPersonalLists().add(personalList);
      personalList.setOnDirtyListener(personalListDirtyListener);
      pushPersonalListSafely(personalList);
      savePersonalLists();
      return personalList;
    }
  }

  /**
   * Saves and pushes a list whose name has just been changed.
   */
  public void renamePersonalList(String storeUID, PersonalList personalList)
  {
    synchronized (listsLock)
    {
      personalListsStoreUID = storeUID;
      pushPersonalListSafely(personalList);
      savePersonalLists();
    }
  }

  /**
   * Deletes the list on the server when the user is signed in, then locally.
   */
  public void deletePersonalList(String personalListUID)
      throws WebServiceClient.CallException
  {
    synchronized (listsLock)
    {
      // An anonymous user's list is only removed locally. If the server call fails, the exception
      // leaves the local lists untouched.
      if (email != null)
      {
        final SrvInPersonalListFull request = new SrvInPersonalListFull();
        request.User = email;
        request.PersonalLists = Collections.singletonList(personalListUID);
        // The store of the latest lists request or change. It is null until one of them has set
        // it.
        request.StoreID = personalListsStoreUID;
        call(DraleraServices.PERSONAL_LIST_SERVICE, "DeletePersonalListV2", message(request), SrvOutGetPersonalList.class, true);
      }
      final List<PersonalList> lists = getLocalPersonalLists();
      for (int index = 0; index < lists.size(); index++)
      {
        if (lists.get(index).getUID().equals(personalListUID) == true)
        {
          // Only the first list with that UID is removed. Its listener is cleared, so a later
          // change to that object neither pushes nor saves it.
          lists.remove(index).setOnDirtyListener(null);
          break;
        }
      }
      savePersonalLists();
    }
  }

  /**
   * @return the favorites, which are only kept locally
   */
  public FavoriteProducts getFavoriteProducts()
  {
    synchronized (listsLock)
    {
      if (favoriteProducts == null)
      {
        // A missing or unreadable save gives new, empty favorites.
        favoriteProducts = (FavoriteProducts) readLocal(DraleraServices.FAVORITES_URI);
        if (favoriteProducts == null)
        {
          favoriteProducts = new FavoriteProducts();
        }
        favoriteProducts.setOnDirtyListener(favoriteProductsDirtyListener);
      }
      return favoriteProducts;
    }
  }

  /**
   * Turns the lists of the first version of the application into local lists, which will be pushed at the next
   * synchronization.
   */
  @SuppressWarnings("deprecation")
  public void migratePersonalLists(ArrayList<lu.dralera.bo.PersonalList> oldPersonalLists)
  {
    synchronized (listsLock)
    {
      final List<PersonalList> lists = getLocalPersonalLists();
      for (lu.dralera.bo.PersonalList oldPersonalList : oldPersonalLists)
      {
        final PersonalList personalList = new PersonalList(migrate(oldPersonalList), oldPersonalList.getStruckLineItemIds());
        // Flagged as unsaved, so the next synchronization pushes them. Nothing is pushed now.
        personalList.setUnsaved(true);
        personalList.setOnDirtyListener(personalListDirtyListener);
        lists.add(personalList);
      }
      savePersonalLists();
    }
  }

  /**
   * Turns the favorites of the first version of the application into the local favorites; their usage starts again.
   */
  public void migrateFavoriteProducts(lu.dralera.bo.FavoriteProducts oldFavoriteProducts)
  {
    synchronized (listsLock)
    {
      final PersonalList oldItems = new PersonalList(migrate(oldFavoriteProducts));
      final FavoriteProducts favorites = getFavoriteProducts();
      // The items are copied into a throw-away list as well, which the favorites API requires
      favorites.copyItems(oldItems, new PersonalList(oldFavoriteProducts.getName()));
    }
  }

  public List<SrvHierarchy> getRootHierarchies(boolean fromCache, String storeUID)
      throws Values.CacheException
  {
    // Depth 1 with no hierarchy gives the root level only.
    return getHierarchies(fromCache, storeUID, null, 1);
  }

  /**
   * @return the hierarchies under the given one, the given one included
   */
  public List<SrvHierarchy> getHierarchies(boolean fromCache, String storeUID, Integer hierarchyId, int depth)
      throws Values.CacheException
  {
    final SrvInGetHierarchies request = new SrvInGetHierarchies();
    request.StoreId = storeUID;
    request.HierarchyId = hierarchyId;
    request.Depth = depth;
    return read(Constants.DB_INSTANCE_DRALERA, fromCache, DraleraServices.CATALOG_SERVICE, "GetHierarchies", message(request), SrvOutHierarchyList.class).HierarchyList;
  }

  public ComparioProduct getComparioProductByEAN(boolean fromCache, String storeUID, String ean, int infoLevel)
      throws Values.CacheException
  {
    final SrvInGetComparioProductByEAN request = new SrvInGetComparioProductByEAN();
    request.StoreId = storeUID;
    request.EAN = ean;
    request.InfoLevel = infoLevel;
    // Rank 0, as a single product has no rank in a search.
    return new ComparioProduct(read(Constants.DB_INSTANCE_DRALERA, fromCache, DraleraServices.CATALOG_SERVICE, "GetComparioProductByEAN",
        message(request), SrvOutComparioProduct.class).Product, 0);
  }

  public ComparioProduct getComparioProductById(boolean fromCache, String storeUID, int familyId, int productId, int infoLevel, String winartId)
      throws Values.CacheException
  {
    final SrvInGetComparioProductById request = new SrvInGetComparioProductById();
    request.StoreId = storeUID;
    request.FamilyId = familyId;
    request.ProductId = productId;
    request.WinartId = winartId;
    request.InfoLevel = infoLevel;
    return new ComparioProduct(read(Constants.DB_INSTANCE_DRALERA, fromCache, DraleraServices.CATALOG_SERVICE, "GetComparioProductById",
        message(request), SrvOutComparioProduct.class).Product, 0);
  }

  /**
   * @param pageIndex
   *          the page, starting at 1
   * @param url
   *          the URL of the hierarchy or of the filtered search, if any
   */
  public FullComparioProductList getComparioProductsList(boolean fromCache, String storeUID, int infoLevel, int pageIndex, int pageSize,
      String textSearch, String url)
      throws Values.CacheException
  {
    final SrvInProductSearchCriteria request = new SrvInProductSearchCriteria();
    request.StoreId = storeUID;
    request.TextSearch = textSearch;
    request.PageSize = pageSize;
    request.PageIndex = pageIndex;
    request.InfoLevel = infoLevel;
    request.Url = url;
    final SrvOutListComparioProducts reply = read(Constants.DB_INSTANCE_DRALERA, fromCache, DraleraServices.CATALOG_SERVICE, "SearchComparioProducts",
        message(request), SrvOutListComparioProducts.class);
    final List<ComparioProduct> products = new ArrayList<ComparioProduct>();
    if (reply.Products != null)
    {
      // The index is the rank of the product in the whole search
      int index = (pageIndex - 1) * pageSize;
      // For page 3 of size 20, the ranks run from 40 to 59.
      for (SrvComparioProduct product : reply.Products)
      {
        products.add(new ComparioProduct(product, index++));
      }
    }
    // A missing count gives 0.
    return new FullComparioProductList(products, reply.Sortings, reply.Filters, reply.Count == null ? 0 : reply.Count.intValue(), reply.FeatureDefinitions);
  }

  /**
   * @return the first page of the products of the promotions hierarchy, whose {@link FullComparioProductList#FEATURE_CURRENT_URL}
   *         feature is the URL of the next pages
   */
  public FullComparioProductList getComparioPromotionProductsList(boolean fromCache, String storeUID, int pageSize)
      throws Values.CacheException
  {
    // Stays null when no root hierarchy is flagged as a promotion, and the search is then made
    // without a URL.
    String promotionUrl = null;
    for (SrvHierarchy hierarchy : getRootHierarchies(fromCache, storeUID))
    {
      if (Boolean.TRUE.equals(hierarchy.IsPromo) == true)
      {
        promotionUrl = hierarchy.getUrl();
        break;
      }
    }
    // Info level 1, first page, empty text search.
    final FullComparioProductList productList = getComparioProductsList(fromCache, storeUID, 1, 1, pageSize, "", promotionUrl);
    // The promotion URL is stored only when the reply gave none, so the next pages can be asked
    // with it.
    if (productList.getFeatureDefinitions().get(FullComparioProductList.FEATURE_CURRENT_URL) == null)
    {
      productList.getFeatureDefinitions().put(FullComparioProductList.FEATURE_CURRENT_URL, promotionUrl);
    }
    return productList;
  }

  public List<SrvFilter> getFilters(boolean fromCache, String storeUID, boolean needSortings, String url, String textSearch)
      throws Values.CacheException
  {
    final SrvInFilters request = new SrvInFilters();
    request.StoreId = storeUID;
    request.TextSearch = textSearch;
    request.Sorting = needSortings;
    request.Url = url;
    // Filters are cached in a persistence instance of their own.
    return read(Constants.DB_INSTANCE_FILTERS, fromCache, DraleraServices.CATALOG_SERVICE, "GetComparioFilters", message(request), SrvOutFilters.class).Filters;
  }

  private SrvOutPushBasket pushBasket(String storeUID, String slotId, String coupon, SrvBasket basket, String operation)
      throws WebServiceClient.CallException
  {
    final SrvInPushBasket request = new SrvInPushBasket();
    // The email, null for an anonymous user.
    request.User = email;
    request.StoreId = storeUID;
    request.SlotId = slotId;
    request.Coupon = coupon;
    request.ToUpdate = basket;
    return call(DraleraServices.BASKET_SERVICE, operation, message(request), SrvOutPushBasket.class, true).value;
  }

  /**
   * Before any connexion is opened, this is the default language followed by "-BE", for instance
   * "fr-BE".
   */
  private String getLanguageCulture()
  {
    // A remembered session has been opened in the language of the application
    return languageCulture != null ? languageCulture : Locale.getDefault().getLanguage() + "-BE";
  }

  /**
   * Must be invoked while holding the lists lock.
   */
  @SuppressWarnings("unchecked")
  private List<PersonalList> getLocalPersonalLists()
  {
    if (personalLists == null)
    {
      // A missing or unreadable save starts an empty list. Each loaded list gets the dirty
      // listener, so its changes are pushed and saved.
      personalLists = (List<PersonalList>) readLocal(DraleraServices.PERSONAL_LISTS_URI);
      if (personalLists == null)
      {
        personalLists = new ArrayList<PersonalList>();
      }
      for (PersonalList personalList : personalLists)
      {
        personalList.setOnDirtyListener(personalListDirtyListener);
      }
    }
    return personalLists;
  }

  private void savePersonalLists()
  {
    // Reads the field directly, so it must run under the lock, after getLocalPersonalLists() has
    // loaded the lists.
    writeLocal(DraleraServices.PERSONAL_LISTS_URI, new ArrayList<PersonalList>(personalLists));
  }

  /**
   * Pushes the unsaved lists, then replaces the local lists by the server's ones: a list keeps its local name and
   * struck items, and a list which is not on the server anymore is dropped.
   */
  private void synchronizePersonalLists(List<PersonalList> lists, String storeUID)
      throws WebServiceClient.CallException
  {
    for (PersonalList personalList : lists)
    {
      if (personalList.isUnsaved() == true)
      {
        // A failed push throws here, before the server's lists are read, and the local lists stay
        // as they were.
        pushPersonalList(personalList);
      }
    }
    final SrvInPersonalListFull request = new SrvInPersonalListFull();
    request.User = email;
    request.StoreID = storeUID;
    final List<SrvPersonalList> serverLists = call(DraleraServices.PERSONAL_LIST_SERVICE, "GetPersonalListsWithStoreV2", message(request),
        SrvOutGetPersonalList.class, true).value.Lists;
    final Map<String, PersonalList> localLists = new HashMap<String, PersonalList>();
    for (PersonalList personalList : lists)
    {
      localLists.put(personalList.getUID(), personalList);
    }
    // From here, a local list the server does not return is dropped, and the server's order is
    // kept.
    lists.clear();
    // When the server gives no lists, none are left.
    if (serverLists != null)
    {
      for (SrvPersonalList serverList : serverLists)
      {
        PersonalList personalList = localLists.get(serverList.getUID());
        if (personalList == null)
        {
          personalList = new PersonalList(serverList);
          personalList.setOnDirtyListener(personalListDirtyListener);
        }
        else
        {
          // A known list keeps its object, name and struck items; only its line items come from
          // the server.
          personalList.replaceRealLineItems(serverList);
        }
        lists.add(personalList);
      }
    }
    savePersonalLists();
  }

  private void pushPersonalList(PersonalList personalList)
      throws WebServiceClient.CallException
  {
    final SrvInShoppingListToUpdate request = new SrvInShoppingListToUpdate();
    request.User = email;
    // The latest store requested, not one held by the list.
    request.StoreId = personalListsStoreUID;
    request.UID = personalList.getUID();
    request.Name = personalList.getName();
    request.ToUpdate = personalList.getPersonalList();
    call(DraleraServices.PERSONAL_LIST_SERVICE, "PushPersonalListV2", message(request), SrvOutPushBasket.class, true);
    // Cleared only once the call succeeded. A failure throws and leaves the flag set.
    personalList.setUnsaved(false);
  }

  /**
   * Pushes the list when the user is signed in; otherwise, or if the push fails, the list is flagged as unsaved.
   */
  private void pushPersonalListSafely(PersonalList personalList)
  {
    // Set before the push, so a failure, or an anonymous user, leaves the list flagged for the
    // next synchronization.
    personalList.setUnsaved(true);
    if (email != null)
    {
      try
      {
        pushPersonalList(personalList);
      }
      catch (WebServiceClient.CallException exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Could not push the personal list with UID '" + personalList.getUID() + "': it will be pushed at the next synchronization", exception);
        }
      }
    }
  }

  /**
   * Builds a list of the current version from a list of the first version, the items being indexed in their display
   * order.
   */
  @SuppressWarnings("deprecation")
  private static SrvPersonalList migrate(lu.dralera.bo.PersonalList oldPersonalList)
  {
    final SrvPersonalList oldList = oldPersonalList.getPersonalList();
    final SrvPersonalList list = new SrvPersonalList();
    list.setID(oldList.getID());
    list.setUID(oldList.getUID());
    list.setName(oldList.getName());
    list.setCreationDate(oldList.getCreationDate());
    list.setVersion(oldList.getVersion());
    list.setVersionTag(oldList.getVersionTag());
    list.setItems(new ArrayList<SrvLineItem>());
    list.setFakeItems(new ArrayList<SrvLineItemFake>());
    int index = 0;
    for (LineItem lineItem : oldPersonalList.getLineItems())
    {
      final SrvLineItem item = new SrvLineItem();
      item.setAnyCategory(lineItem.getAnyCategory());
      item.setBrand(lineItem.getBrand());
      item.setComment(lineItem.getComment());
      item.setDiscountAmount(lineItem.getDiscountAmount());
      item.setDiscountNbPoints(lineItem.getDiscountNbPoints());
      item.setDiscountPromo(lineItem.getDiscountPromo());
      item.setDiscountPromoPoint(lineItem.getDiscountPromoPoint());
      item.setDiscountSpecialAction(lineItem.getDiscountSpecialAction());
      item.setDisplayName(lineItem.getDisplayName());
      item.setImageUrl(lineItem.getImageUrl());
      item.setIsAvailable(lineItem.getIsAvailable());
      item.setIsActive(lineItem.getIsActive());
      item.setLineItemId(lineItem.getLineItemId());
      // One numbering runs over the real and the virtual items in display order. Items real,
      // virtual, real get 0, 1 and 2.
      item.setLineItemIndex(index++);
      item.setLineItemPrice(lineItem.getLineItemPrice());
      item.setListPrice(lineItem.getListPrice());
      item.setPackaging(lineItem.getPackaging());
      item.setProductID(lineItem.getProductID());
      item.setQuantity(lineItem.getQuantity());
      item.setSubBrand(lineItem.getSubBrand());
      item.setVariantID(lineItem.getVariantID());
      item.setDepartmentID(lineItem.getDepartmentID());
      if (lineItem.isVirtual == true)
      {
        final SrvLineItemFake fakeItem = LineItem.toLineItemFake(item);
        fakeItem.setLineItemIndex(item.getLineItemIndex());
        list.getFakeItems().add(fakeItem);
      }
      else
      {
        list.getItems().add(item);
      }
    }
    // The count includes the virtual items.
    list.setNumItems(index);
    return list;
  }

  private static ObjectNode message(Object inputMessage)
  {
    return mapper.valueToTree(inputMessage);
  }

  /**
   * @param namesAndValues
   *          the name of each parameter of the operation followed by its value; a session parameter is filled at the
   *          call
   */
  private static ObjectNode parameters(Object... namesAndValues)
  {
    final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    // Names and values alternate, so the count of arguments must be even. An odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int index = 0; index < namesAndValues.length; index += 2)
    {
      parameters.put((String) namesAndValues[index], namesAndValues[index + 1]);
    }
    return mapper.valueToTree(parameters);
  }

  private static String computeUrl(String service, String operation)
  {
    // Service "Store" and operation "GetStore" give the base URL followed by
    // "/V3/StoreService.svc/GetStore".
    return Constants.WEBSERVICES_BASE_URL + "/V3/" + service + "Service.svc/" + operation;
  }

  /**
   * A cached read: with {@code fromCache}, the cached reply is taken if there is one; otherwise, the server is asked
   * and its reply cached. When the server cannot be reached, the cached reply, if any, is taken.
   */
  private <T extends OutputMessage> T read(int persistenceInstance, boolean fromCache, String service, String operation, ObjectNode body,
      Class<T> replyClass)
      throws Values.CacheException
  {
    final String uri = computeCacheUri(service, operation, body);
    if (fromCache == true)
    {
      final T cached = readCache(persistenceInstance, uri, replyClass);
      if (cached != null)
      {
        return cached;
      }
    }
    try
    {
      final Reply<T> reply = call(service, operation, body, replyClass, true);
      // The raw text is cached, not the parsed object. A failing cache write makes the read fail
      // even though the server answered.
      writeCache(persistenceInstance, uri, reply.json);
      return reply.value;
    }
    catch (DraleraServices.DraleraException exception)
    {
      // An error code from the server is never hidden by the cache. The read fails even when a
      // cached reply exists. This catch must stay before the CallException one, of which it is a
      // subclass.
      throw new Values.CacheException("The web service refused the call to '" + uri + "'", exception);
    }
    catch (WebServiceClient.CallException exception)
    {
      // With fromCache, the cache has already been tried and missed.
      if (fromCache == false)
      {
        final T cached = readCache(persistenceInstance, uri, replyClass);
        if (cached != null)
        {
          return cached;
        }
      }
      throw new Values.CacheException("Could not retrieve '" + uri + "'", exception);
    }
  }

  private static String computeCacheUri(String service, String operation, ObjectNode body)
  {
    final ObjectNode sessionLessBody = mapper.createObjectNode();
    // A copy, so the body to be posted keeps its session fields.
    sessionLessBody.putAll(body);
    sessionLessBody.remove(DraleraServices.SESSION_FIELDS);
    // The key is the URL, "?" and the JSON of the body without its session fields.
    return computeUrl(service, operation) + "?" + sessionLessBody.toString();
  }

  /**
   * Posts the body, with the current session in its session fields. If the session has expired, and {@code renewable}
   * is set, the session is renewed and the call made once more.
   * 
   * @throws DraleraServices.DraleraException
   *           if the reply carries an error code
   */
  private <T extends OutputMessage> Reply<T> call(String service, String operation, ObjectNode body, Class<T> replyClass, boolean renewable)
      throws WebServiceClient.CallException
  {
    // Read once, so renewSession() compares the current session with the one actually sent.
    final String sentSessionId = sessionId;
    Reply<T> reply = post(service, operation, body, sentSessionId, replyClass);
    // Retried at most once, with whatever session is current after the renewal.
    if (reply.value.ErrorCode == DraleraServices.SESSION_EXPIRED_CODE && renewable == true && renewSession(sentSessionId) == true)
    {
      reply = post(service, operation, body, sessionId, replyClass);
    }
    // Any non-zero code fails the call, a second expiry included.
    if (reply.value.ErrorCode != 0)
    {
      throw new DraleraServices.DraleraException(reply.value.ErrorCode, reply.value.ErrorMessage);
    }
    return reply;
  }

  /**
   * Renews the expired session through the application, which signs the user in again.
   * 
   * @return {@code true} if the current session is another one than the expired one
   */
  private boolean renewSession(String expiredSessionId)
  {
    // Locked on the class, so only one renewal runs at a time.
    synchronized (DraleraServices.class)
    {
      // Another thread may have renewed it in the meantime
      if (expiredSessionId == null ? sessionId == null : expiredSessionId.equals(sessionId))
      {
        // Set before the renewal. setSessionId() clears it once a new session arrives.
        needRenewingSession = true;
        if (log.isWarnEnabled())
        {
          log.warn("The session has expired: renewing it");
        }
        try
        {
          // A failure is only logged. The result then tells that the session did not change, and
          // call() reports the expired session.
          ToolsClass.renewSessionId();
        }
        catch (Exception exception)
        {
          if (log.isErrorEnabled())
          {
            log.error("Could not renew the session", exception);
          }
        }
      }
      // True when the session changed, whether this thread or another one renewed it. A null
      // expired session counts as changed once any session is set.
      return (expiredSessionId == null ? sessionId != null : expiredSessionId.equals(sessionId) == false);
    }
  }

  private <T extends OutputMessage> Reply<T> post(String service, String operation, ObjectNode body, String session, Class<T> replyClass)
      throws WebServiceClient.CallException
  {
    final String url = computeUrl(service, operation);
    final ObjectNode sentBody = mapper.createObjectNode();
    sentBody.putAll(body);
    for (String sessionField : DraleraServices.SESSION_FIELDS)
    {
      // Only the session fields the body holds are filled, so the null placeholders from
      // parameters() get the session and no field is added.
      if (sentBody.has(sessionField) == true)
      {
        sentBody.put(sessionField, session);
      }
    }
    if (log.isDebugEnabled())
    {
      log.debug("Calling the web service at '" + url + "'");
    }
    final String json;
    try
    {
      // Only a failure to write the body is wrapped here. The failures of postString() reach the
      // caller as they are.
      json = webServiceClient.postString(url, mapper.writeValueAsString(sentBody));
    }
    catch (IOException exception)
    {
      throw new WebServiceClient.CallException("Cannot write the body of the call to '" + url + "'", exception);
    }
    return new Reply<T>(json, parse(json, replyClass, url));
  }

  private static <T extends OutputMessage> T parse(String json, Class<T> replyClass, String uri)
      throws WebServiceClient.CallException
  {
    try
    {
      return mapper.readValue(json, replyClass);
    }
    catch (IOException exception)
    {
      throw new WebServiceClient.CallException("Cannot parse the reply of '" + uri + "'", exception);
    }
  }

  /**
   * @return the cached reply, or {@code null} if there is none
   */
  private static <T extends OutputMessage> T readCache(int persistenceInstance, String uri, Class<T> replyClass)
      throws Values.CacheException
  {
    try
    {
      final Values.Info<String> info = Persistence.getInstance(persistenceInstance).readString(uri);
      // A cached text that no longer parses makes the read fail, like any error here, instead of
      // counting as a miss.
      return info == null ? null : parse(info.value, replyClass, uri);
    }
    catch (Exception exception)
    {
      throw new Values.CacheException("Cannot read the cached '" + uri + "'", exception);
    }
  }

  private static void writeCache(int persistenceInstance, String uri, String json)
      throws Values.CacheException
  {
    try
    {
      // Stamped with the time of writing.
      Persistence.getInstance(persistenceInstance).writeString(uri, new Values.Info<String>(json, new Date(), Business.Source.UriStreamer));
    }
    catch (Persistence.PersistenceException exception)
    {
      throw new Values.CacheException("Cannot cache '" + uri + "'", exception);
    }
  }

  /**
   * @return the locally saved object, or {@code null} if there is none or it cannot be read
   */
  private static Object readLocal(String uri)
  {
    try
    {
      final Values.Info<InputStream> info = Persistence.getInstance(Constants.DB_INSTANCE_CACHE).readInputStream(uri);
      if (info == null)
      {
        return null;
      }
      final ObjectInputStream inputStream = new ObjectInputStream(info.value);
      try
      {
        // Java serialization, so the saved classes must stay compatible with what was written
        // before.
        return inputStream.readObject();
      }
      finally
      {
        inputStream.close();
      }
    }
    catch (Exception exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Cannot read the local '" + uri + "'", exception);
      }
      return null;
    }
  }

  private static void writeLocal(String uri, Serializable object)
  {
    try
    {
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      final ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
      objectOutputStream.writeObject(object);
      // Closed before toByteArray(), so every buffered byte is in the array.
      objectOutputStream.close();
      Persistence.getInstance(Constants.DB_INSTANCE_CACHE).writeInputStream(uri,
          new Values.Info<InputStream>(new ByteArrayInputStream(outputStream.toByteArray()), new Date(), Business.Source.IOStreamer));
    }
    catch (Exception exception)
    {
      // Only logged: the objects in memory stay as they are, but are not saved.
      if (log.isErrorEnabled())
      {
        log.error("Cannot save the local '" + uri + "'", exception);
      }
    }
  }

}
