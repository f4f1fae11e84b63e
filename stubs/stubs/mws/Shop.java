/*
 * Stands in for the shop's mobile service: the state and the operations of the small shop that
 * MobileServiceStub serves, seeded from shop.json. Each operation is named as in the contract's
 * I*Service interfaces and takes the same parameters.
 */
package stubs.mws;

import dalvalix.dralera.mobile.service.contract.baskets.SrvInPushBasket;
import dalvalix.dralera.mobile.service.contract.baskets.SrvOutCreateOrder;
import dalvalix.dralera.mobile.service.contract.baskets.SrvOutGetBasket;
import dalvalix.dralera.mobile.service.contract.baskets.SrvOutPushBasket;
import dalvalix.dralera.mobile.service.contract.connexion.SrvOutPing;
import dalvalix.dralera.mobile.service.contract.connexion.SrvOutStartConnexion;
import dalvalix.dralera.mobile.service.contract.content.SrvOutGetContent;
import dalvalix.dralera.mobile.service.contract.content.SrvOutListContentsByType;
import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.model.SrvBasket;
import dalvalix.dralera.mobile.service.contract.model.SrvContent;
import dalvalix.dralera.mobile.service.contract.model.SrvContentType;
import dalvalix.dralera.mobile.service.contract.model.SrvDayOpeningTime;
import dalvalix.dralera.mobile.service.contract.model.SrvLightBasket;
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
import dalvalix.dralera.mobile.service.contractv3.model.SrvFeatureGroup;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilter;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilterValue;
import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;
import dalvalix.dralera.mobile.service.contractv3.model.SrvSorting;
import dalvalix.dralera.mobile.service.contractv3.model.SrvSortingFeature;
import lu.dralera.security.EncryptionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;


final class Shop
{

	static final int NOT_FOUND = 1, INVALID_USER_PASSWORD = 3, NOT_AUTHENTICATED = 5, BAD_STORE_ID = 6, BAD_USER_NAME = 7,
			USER_ALREADY_EXIST = 9, ERROR = 16, INVALID_DEPTH = 19, SESSION_EXPIRED = 42, INVALID_COUPON = 50, COUPON_ALREADY_USED = 51,
			NO_PRODUCT_FOR_EAN = 301;

	static final long SESSION_TIMEOUT = 30 * 60 * 1000L;


	static final String PROMO_DATE = "yyyy-MM-dd'T'HH:mm:ss", ORDER_DATE = "dd/MM/yyyy HH:mm:ss";

	static final String NAME = "Référence_x0020_unique", BRAND = "Marque", SUB_BRAND = "productSubBrand", PACKAGING = "Packaging",
			UNIT_PRICE = "OffrUnitPrice", DAG_PRICE = "OffrDAGPrice", EMPTY_VALUE = "Empty_x0020_value", SHELF = "Rayon",
			DEPARTMENT = "ProductRayon", CUST_ID = "ProdCustId", PICTURE = "Photo", EAN = "EAN", STOCK = "OffrInStockQuantity";

	/** A reply with ErrorCode != 0. */
	static final class Fault
			extends RuntimeException
	{

		final int code;

		Fault(int code, String message)
		{
			super(message);
			this.code = code;
		}

	}

	/** The data file, bound onto the contract's classes. */
	public static final class Data
	{

		public SrvOutStartConnexion Connexion;

		public double Handling;

		public List<SrvStore> Stores;

		/** Per store UID, the daily pick-up slots ("HH:mm" Begin and End), dated by GetAvailableSlots. */
		public Map<String, List<SrvSlot>> Slots;

		public List<SrvHierarchy> Hierarchies;

		public List<SrvComparioProduct> Products;

		public List<SrvFilter> Filters;

		public List<SrvSorting> Sortings;

		/** Per language, the contents; UID is the label the app asks for. */
		public Map<String, List<SrvContent>> Contents;

		public List<Account> Users;

		public List<Coupon> Coupons;

	}

	public static final class Account
	{

		public SrvUser User;

		public String Password;

		public Boolean NewsletterDralera, NewsletterPartners;

		public Set<String> UsedCoupons = new HashSet<String>();

		public List<SrvPersonalList> Lists = new ArrayList<SrvPersonalList>();

		/** Per store UID. */
		public Map<String, SrvBasket> Baskets = new HashMap<String, SrvBasket>();

		public List<SrvOrder> Orders = new ArrayList<SrvOrder>();

		/** Per order UID. */
		public Map<String, List<SrvSubstitution>> Substitutions = new HashMap<String, List<SrvSubstitution>>();

		/** Per store UID, the coupon applied to that basket. */
		final Map<String, String> coupons = new HashMap<String, String>();

		/** The store and slot of the last basket push, which SaveBasketAsOrderForUser orders. */
		String orderStore, orderSlot;

	}

	public static final class Coupon
	{

		public String Code, Text;

		public Double Amount, Percent;

	}

	static final class Session
	{

		final String id = UUID.randomUUID().toString();

		String language, email;

		long lastUse = System.currentTimeMillis();

	}

	private final Data data;

	private final Map<String, Session> sessions = new HashMap<String, Session>();

	private final Map<Integer, SrvHierarchy> hierarchies = new LinkedHashMap<Integer, SrvHierarchy>();

	private final Map<Integer, List<SrvHierarchy>> children = new HashMap<Integer, List<SrvHierarchy>>();

	private final Map<String, SrvComparioProduct> productsByCustId = new HashMap<String, SrvComparioProduct>();

	final Set<String> pictures = new HashSet<String>();

	private int nextTrackingNumber = 10001;

	Shop(Data data, String host)
	{
		this.data = data;
		for (SrvStore store : data.Stores)
		{
			pictures.add("/data/images/icon_store_0" + store.Type + ".png");
		}
		for (SrvHierarchy hierarchy : data.Hierarchies)
		{
			hierarchies.put(hierarchy.Id, hierarchy);
			final Integer parent = hierarchy.ParentId == null ? 0 : hierarchy.ParentId;
			if (children.containsKey(parent) == false)
			{
				children.put(parent, new ArrayList<SrvHierarchy>());
			}
			hierarchy.Index = children.get(parent).size();
			children.get(parent).add(hierarchy);
		}
		for (SrvComparioProduct product : data.Products)
		{
			final String id = String.valueOf(product.ProductId);
			final String picture = "/data/images/products/" + id + ".png";
			pictures.add(picture);
			product.Url = "id=" + id;
			product.Properties.put("Url", product.Url);
			product.Properties.put(CUST_ID, id);
			product.Properties.put("ProdFamiId", String.valueOf(product.FamilyId));
			product.Properties.put(PICTURE, host + picture);
			// The shelf is the second level of the catalogue, under which the product sits
			SrvHierarchy shelf = hierarchies.get(product.MasterHierarchyId);
			while (shelf.ParentId != null && hierarchies.get(shelf.ParentId).ParentId != null)
			{
				shelf = hierarchies.get(shelf.ParentId);
			}
			product.Properties.put(SHELF, shelf.Label);
			if (product.FeatureGroups == null)
			{
				product.FeatureGroups = new ArrayList<SrvFeatureGroup>();
			}
			productsByCustId.put(id, product);
		}
		for (SrvHierarchy hierarchy : data.Hierarchies)
		{
			final String picture = "/data/images/hierarchies/" + hierarchy.Id + ".png";
			pictures.add(picture);
			hierarchy.IconUrl = host + picture;
			final boolean promo = Boolean.TRUE.equals(hierarchy.IsPromo);
			hierarchy.IsPromo = promo;
			final Query query = new Query();
			query.promo = promo;
			query.hierarchy = promo ? hierarchy.ParentId : hierarchy.Id;
			hierarchy.Url = query.toString();
			hierarchy.NbHierarchies = children.containsKey(hierarchy.Id) ? children.get(hierarchy.Id).size() : 0;
			hierarchy.NbProducts = scope(query, null).size();
			query.promo = true;
			hierarchy.NbPromos = scope(query, null).size();
		}
		for (Account account : data.Users)
		{
			for (SrvPersonalList list : account.Lists)
			{
				price(list);
			}
			for (Map.Entry<String, SrvBasket> basket : account.Baskets.entrySet())
			{
				price(basket.getValue());
				total(account, basket.getKey(), basket.getValue());
			}
			for (SrvOrder order : account.Orders)
			{
				price(order.Items);
				order.UserID = account.User.Email;
				order.Total = round(sum(order.Items));
				nextTrackingNumber = Math.max(nextTrackingNumber, order.TrackingNumber + 1);
				final List<SrvSubstitution> substitutions = account.Substitutions.get(order.UID);
				for (SrvSubstitution substitution : substitutions == null ? new ArrayList<SrvSubstitution>() : substitutions)
				{
					final SrvComparioProduct product = productsByCustId.get(substitution.ProductID);
					substitution.OrderTrackingNumber = String.valueOf(order.TrackingNumber);
					substitution.DisplayName = product.Properties.get(NAME);
					substitution.Brand = product.Properties.get(BRAND);
					substitution.SubBrand = product.Properties.getOrDefault(SUB_BRAND, "");
					substitution.ImageUrl = product.Properties.get(PICTURE);
					substitution.EAN = product.Properties.get(EAN);
					substitution.Packaging = product.Properties.getOrDefault(PACKAGING, "");
					substitution.VariantID = substitution.ProductID + "-U";
					substitution.ListPrice = number(product, UNIT_PRICE);
					substitution.LineItemPrice = round(substitution.ListPrice * substitution.Quantity);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// DeviceConnexionService

	SrvOutStartConnexion StartConnexion(String pDeviceID, String pLanguageCulture, String pAppID, String pAppVersion)
	{
		final Session session = new Session();
		session.language = pLanguageCulture == null || pLanguageCulture.length() < 2 ? "fr" : pLanguageCulture.substring(0, 2).toLowerCase(Locale.ROOT);
		sessions.put(session.id, session);
		final SrvOutStartConnexion out = new SrvOutStartConnexion();
		out.Session = session.id;
		out.InfoMessage = data.Connexion.InfoMessage;
		out.CurrentVersionAndroid = data.Connexion.CurrentVersionAndroid;
		out.MessageUpdateAndroid = data.Connexion.MessageUpdateAndroid;
		return out;
	}

	SrvOutPing Ping()
	{
		return new SrvOutPing();
	}

	/** Forgets every session, as the service does after its idle time. */
	void expireSessions()
	{
		sessions.clear();
	}

	private Session session(String sessionId)
	{
		final Session session = sessionId == null ? null : sessions.get(sessionId);
		final long now = System.currentTimeMillis();
		if (session == null || now - session.lastUse > SESSION_TIMEOUT)
		{
			sessions.remove(sessionId);
			throw new Fault(SESSION_EXPIRED, "The session has expired");
		}
		session.lastUse = now;
		return session;
	}

	// ---------------------------------------------------------------------------------------------
	// StoreService

	SrvOutGetListStore GetListStores(String sessionID)
	{
		session(sessionID);
		final SrvOutGetListStore out = new SrvOutGetListStore();
		out.Stores = data.Stores;
		return out;
	}

	/** No interface method; countryCode (LU or BE) is optional. */
	SrvOutGetListStoreLight GetListStoreLight(String sessionID, String countryCode)
	{
		session(sessionID);
		final SrvOutGetListStoreLight out = new SrvOutGetListStoreLight();
		out.Stores = new ArrayList<SrvLightStore>();
		for (SrvStore store : data.Stores)
		{
			if (countryCode == null || countryCode.length() == 0 || countryCode.equalsIgnoreCase(store.CountryISO))
			{
				out.Stores.add(copy(store, SrvLightStore.class));
			}
		}
		return out;
	}

	SrvOutGetStore GetStore(String sessionID, String storeID)
	{
		session(sessionID);
		final SrvOutGetStore out = new SrvOutGetStore();
		out.Store = store(storeID);
		return out;
	}

	/** The postal code may also be a store UID; the slots of the next seven days (so next week holds this weekday too). */
	SrvOutListSlots GetAvailableSlots(String sessionID, String postalCode)
	{
		session(sessionID);
		final SrvOutListSlots out = new SrvOutListSlots();
		out.Slots = new ArrayList<SrvSlot>();
		for (SrvStore store : data.Stores)
		{
			if (store.UID.equals(postalCode) || store.PostCode.equals(postalCode))
			{
				out.Slots.addAll(slots(store));
			}
		}
		return out;
	}

	private SrvStore store(String storeId)
	{
		for (SrvStore store : data.Stores)
		{
			if (store.UID.equals(storeId))
			{
				return store;
			}
		}
		throw new Fault(BAD_STORE_ID, "Unknown store " + storeId);
	}

	private List<SrvSlot> slots(SrvStore store)
	{
		final List<SrvSlot> slots = new ArrayList<SrvSlot>();
		final List<SrvSlot> daily = data.Slots.get(store.UID);
		final Calendar day = Calendar.getInstance();
		for (int index = 1; daily != null && index <= 7; index++)
		{
			day.add(Calendar.DAY_OF_YEAR, 1);
			final int dayOfWeek = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			for (SrvDayOpeningTime opening : store.OpeningTimes)
			{
				if (opening.DayOfWeek != dayOfWeek)
				{
					continue;
				}
				final String date = new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
				for (SrvSlot template : daily)
				{
					final SrvSlot slot = new SrvSlot();
					slot.UID = store.UID + "-" + new SimpleDateFormat("yyyyMMdd").format(day.getTime()) + "-" + template.Begin.replace(":", "");
					slot.Day = opening.Day;
					slot.DayOfWeek = dayOfWeek;
					slot.Begin = date + " " + template.Begin + ":00";
					slot.End = date + " " + template.End + ":00";
					slot.ServicePrice = template.ServicePrice;
					slots.add(slot);
				}
			}
		}
		return slots;
	}

	// ---------------------------------------------------------------------------------------------
	// CatalogService (contractv3)

	SrvOutHierarchyList GetHierarchies(SrvInGetHierarchies sIn)
	{
		session(sIn.Session);
		checkStore(sIn.StoreId);
		final int depth = sIn.Depth == null ? 1 : sIn.Depth;
		if (depth < 0 || depth > 3)
		{
			throw new Fault(INVALID_DEPTH, "The depth must be between 0 and 3");
		}
		final SrvOutHierarchyList out = new SrvOutHierarchyList();
		out.HierarchyList = new ArrayList<SrvHierarchy>();
		if (sIn.HierarchyId == null || sIn.HierarchyId == 0)
		{
			for (SrvHierarchy root : children.get(0))
			{
				collect(root, depth - 1, out.HierarchyList);
			}
		}
		else if (hierarchies.containsKey(sIn.HierarchyId))
		{
			collect(hierarchies.get(sIn.HierarchyId), depth, out.HierarchyList);
		}
		else
		{
			throw new Fault(NOT_FOUND, "Unknown hierarchy " + sIn.HierarchyId);
		}
		return out;
	}

	private void collect(SrvHierarchy hierarchy, int depth, List<SrvHierarchy> list)
	{
		list.add(hierarchy);
		if (depth > 0 && children.containsKey(hierarchy.Id))
		{
			for (SrvHierarchy child : children.get(hierarchy.Id))
			{
				collect(child, depth - 1, list);
			}
		}
	}

	SrvOutListComparioProducts SearchComparioProducts(SrvInProductSearchCriteria sIn)
	{
		session(sIn.Session);
		checkStore(sIn.StoreId);
		final Query query = Query.parse(sIn.Url);
		final List<SrvComparioProduct> scope = scope(query, sIn.TextSearch);
		final List<SrvComparioProduct> found = new ArrayList<SrvComparioProduct>();
		for (SrvComparioProduct product : scope)
		{
			if (accepted(product, query, null))
			{
				found.add(product);
			}
		}
		if (query.sorting > 0 && query.sorting < data.Sortings.size())
		{
			found.sort(comparator(data.Sortings.get(query.sorting)));
		}
		final int pageSize = sIn.PageSize == null || sIn.PageSize <= 0 ? 20 : sIn.PageSize;
		final int pageIndex = sIn.PageIndex == null || sIn.PageIndex <= 0 ? 1 : sIn.PageIndex;
		final int infoLevel = sIn.InfoLevel == null ? 1 : sIn.InfoLevel;
		final SrvOutListComparioProducts out = new SrvOutListComparioProducts();
		out.Products = new ArrayList<SrvComparioProduct>();
		for (int index = (pageIndex - 1) * pageSize; index < found.size() && index < pageIndex * pageSize; index++)
		{
			out.Products.add(product(found.get(index), infoLevel));
		}
		out.Count = found.size();
		out.Filters = filters(scope, query, sIn.TextSearch);
		out.Sortings = sortings(query);
		out.FeatureDefinitions = new HashMap<String, String>();
		out.FeatureDefinitions.put("CurrentUrl", query.toString());
		return out;
	}

	SrvOutFilters GetComparioFilters(SrvInFilters sIn)
	{
		session(sIn.Session);
		checkStore(sIn.StoreId);
		final Query query = Query.parse(sIn.Url);
		final SrvOutFilters out = new SrvOutFilters();
		out.Filters = filters(scope(query, sIn.TextSearch), query, sIn.TextSearch);
		if (Boolean.TRUE.equals(sIn.Sorting))
		{
			out.Sortings = sortings(query);
		}
		return out;
	}

	/** WinartId is the product's ProdCustId; without it, ProductId, then the first of FamilyId. */
	SrvOutComparioProduct GetComparioProductById(SrvInGetComparioProductById sIn)
	{
		session(sIn.Session);
		checkStore(sIn.StoreId);
		final SrvOutComparioProduct out = new SrvOutComparioProduct();
		for (SrvComparioProduct product : data.Products)
		{
			final boolean matches;
			if (sIn.WinartId != null && sIn.WinartId.length() > 0)
			{
				matches = sIn.WinartId.equals(product.Properties.get(CUST_ID));
			}
			else if (sIn.ProductId != null && sIn.ProductId > 0)
			{
				matches = sIn.ProductId.equals(product.ProductId);
			}
			else
			{
				matches = product.FamilyId.equals(sIn.FamilyId);
			}
			if (matches)
			{
				out.Product = product(product, sIn.InfoLevel == null ? 1 : sIn.InfoLevel);
				return out;
			}
		}
		throw new Fault(NOT_FOUND, "No product " + sIn.WinartId + "/" + sIn.ProductId + "/" + sIn.FamilyId);
	}

	SrvOutComparioProduct GetComparioProductByEAN(SrvInGetComparioProductByEAN sIn)
	{
		session(sIn.Session);
		checkStore(sIn.StoreId);
		for (SrvComparioProduct product : data.Products)
		{
			if (product.Properties.get(EAN).equals(sIn.EAN))
			{
				final SrvOutComparioProduct out = new SrvOutComparioProduct();
				out.Product = product(product, sIn.InfoLevel == null ? 1 : sIn.InfoLevel);
				return out;
			}
		}
		throw new Fault(NO_PRODUCT_FOR_EAN, "No product for the EAN " + sIn.EAN);
	}

	private void checkStore(String storeId)
	{
		if (storeId != null)
		{
			store(storeId);
		}
	}

	/** Info level 1 leaves the feature groups out. */
	private static SrvComparioProduct product(SrvComparioProduct product, int infoLevel)
	{
		final SrvComparioProduct copy = copy(product, SrvComparioProduct.class);
		copy.InfoLevel = infoLevel;
		if (infoLevel < 2)
		{
			copy.FeatureGroups.clear();
		}
		return copy;
	}

	/** The products of the query's hierarchy, promotions and text, before its filters. */
	private List<SrvComparioProduct> scope(Query query, String text)
	{
		final List<SrvComparioProduct> scope = new ArrayList<SrvComparioProduct>();
		final String[] words = text == null ? new String[0] : fold(text).trim().split("[^\\p{L}\\p{N}]+");
		products:
		for (SrvComparioProduct product : data.Products)
		{
			if (query.hierarchy != null && isUnder(product.MasterHierarchyId, query.hierarchy) == false || query.promo && isPromo(product) == false)
			{
				continue;
			}
			final Map<String, String> properties = product.Properties;
			final String searchable = fold(properties.get(NAME) + " " + properties.get(BRAND) + " " + properties.get(SUB_BRAND) + " "
					+ hierarchies.get(product.MasterHierarchyId).Label);
			for (String word : words)
			{
				if (searchable.contains(word) == false)
				{
					continue products;
				}
			}
			scope.add(product);
		}
		return scope;
	}

	private boolean isUnder(Integer hierarchyId, Integer ancestorId)
	{
		for (Integer id = hierarchyId; id != null; id = hierarchies.get(id).ParentId)
		{
			if (id.equals(ancestorId))
			{
				return true;
			}
		}
		return false;
	}

	/** A discount or a special action whose dates hold today, as ToolsClass.createPromotionFromProduct reads them. */
	static boolean isPromo(SrvComparioProduct product)
	{
		final Map<String, String> properties = product.Properties;
		return (properties.containsKey("OffrDiscountType") || properties.containsKey("OffrDiscountCustomDisplay"))
				&& isCurrent(properties.get("OffrDiscountStartDate"), properties.get("OffrDiscountEndDate"))
				|| properties.containsKey("OffrSpecialActionCustomDisplay")
				&& isCurrent(properties.get("OffrSpecialActionStartDate"), properties.get("OffrSpecialActionEndDate"));
	}

	private static boolean isCurrent(String start, String end)
	{
		try
		{
			final Date now = new Date();
			return start != null && end != null && new SimpleDateFormat(PROMO_DATE).parse(start).before(now)
					&& new SimpleDateFormat(PROMO_DATE).parse(end).after(now);
		}
		catch (ParseException exception)
		{
			return false;
		}
	}

	/** Whether the product passes the query's filters, leaving out those of one feature. */
	private static boolean accepted(SrvComparioProduct product, Query query, String leftOutFeature)
	{
		for (Map.Entry<String, Set<String>> filter : query.filters.entrySet())
		{
			if (filter.getKey().equals(leftOutFeature))
			{
				continue;
			}
			final String value = product.Properties.get(filter.getKey());
			if (value == null || filter.getValue().contains(value) == false)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Each value counts the products that the other features' filters let through; its Url toggles it. A text
	 * search takes one value per feature, a hierarchy several.
	 */
	private List<SrvFilter> filters(List<SrvComparioProduct> scope, Query query, String text)
	{
		final boolean single = text != null && text.trim().length() > 0;
		final Collator collator = Collator.getInstance(Locale.FRENCH);
		final List<SrvFilter> filters = new ArrayList<SrvFilter>();
		for (SrvFilter definition : data.Filters)
		{
			final Map<String, Integer> counts = new TreeMap<String, Integer>(collator);
			for (SrvComparioProduct product : scope)
			{
				final String value = product.Properties.get(definition.FeatureName);
				if (value != null)
				{
					final int count = counts.containsKey(value) ? counts.get(value) : 0;
					counts.put(value, count + (accepted(product, query, definition.FeatureName) ? 1 : 0));
				}
			}
			final SrvFilter filter = new SrvFilter();
			filter.ID = definition.ID;
			filter.Label = definition.Label;
			filter.FeatureName = definition.FeatureName;
			filter.FilterValues = new ArrayList<SrvFilterValue>();
			for (Map.Entry<String, Integer> count : counts.entrySet())
			{
				final SrvFilterValue value = new SrvFilterValue();
				value.Label = count.getKey();
				value.ProductCount = count.getValue();
				value.IsApplied = query.filters.containsKey(definition.FeatureName) && query.filters.get(definition.FeatureName).contains(count.getKey());
				value.Url = query.toggle(definition.FeatureName, count.getKey(), single).toString();
				filter.FilterValues.add(value);
			}
			filters.add(filter);
		}
		return filters;
	}

	private List<SrvSorting> sortings(Query query)
	{
		final List<SrvSorting> sortings = new ArrayList<SrvSorting>();
		for (int index = 0; index < data.Sortings.size(); index++)
		{
			final SrvSorting definition = data.Sortings.get(index);
			final SrvSorting sorting = new SrvSorting();
			sorting.Label = definition.Label;
			sorting.IsDefault = Boolean.TRUE.equals(definition.IsDefault);
			sorting.IsReversed = false;
			sorting.IsSelected = index == query.sorting || query.sorting >= data.Sortings.size() && index == 0;
			sorting.SortingFeatures = definition.SortingFeatures;
			sorting.Url = query.sort(index).toString();
			sortings.add(sorting);
		}
		return sortings;
	}

	private static Comparator<SrvComparioProduct> comparator(final SrvSorting sorting)
	{
		final Collator collator = Collator.getInstance(Locale.FRENCH);
		collator.setStrength(Collator.PRIMARY);
		return new Comparator<SrvComparioProduct>()
		{
			public int compare(SrvComparioProduct first, SrvComparioProduct second)
			{
				for (SrvSortingFeature feature : sorting.SortingFeatures)
				{
					final String a = first.Properties.get(feature.FeatureName), b = second.Properties.get(feature.FeatureName);
					int result;
					if ("decimal".equals(feature.DataType))
					{
						result = Double.compare(a == null ? Double.MAX_VALUE : Double.parseDouble(a), b == null ? Double.MAX_VALUE : Double.parseDouble(b));
					}
					else
					{
						result = collator.compare(a == null ? "" : a, b == null ? "" : b);
					}
					if (result != 0)
					{
						return Boolean.FALSE.equals(feature.IsAscending) ? -result : result;
					}
				}
				return 0;
			}
		};
	}

	private static String fold(String text)
	{
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * The Url of a product list: "h=<hierarchy id>", "p=1" for the promotions, "f=<feature>:<value>" per applied
	 * filter value, "s=<sorting index>", joined by '&', the parts URL-encoded.
	 */
	static final class Query
	{

		Integer hierarchy;

		boolean promo;

		final Map<String, Set<String>> filters = new TreeMap<String, Set<String>>();

		int sorting;

		static Query parse(String url)
		{
			final Query query = new Query();
			for (String part : url == null ? new String[0] : url.split("&"))
			{
				final int equal = part.indexOf('=');
				final String key = equal < 0 ? part : part.substring(0, equal), value = equal < 0 ? "" : part.substring(equal + 1);
				if (key.equals("h"))
				{
					query.hierarchy = Integer.valueOf(value);
				}
				else if (key.equals("p"))
				{
					query.promo = value.equals("1");
				}
				else if (key.equals("s"))
				{
					query.sorting = Integer.parseInt(value);
				}
				else if (key.equals("f") && value.indexOf(':') > 0)
				{
					query.add(decode(value.substring(0, value.indexOf(':'))), decode(value.substring(value.indexOf(':') + 1)));
				}
			}
			return query;
		}

		private void add(String feature, String value)
		{
			if (filters.containsKey(feature) == false)
			{
				filters.put(feature, new TreeSet<String>());
			}
			filters.get(feature).add(value);
		}

		private Query copy()
		{
			final Query copy = parse(toString());
			copy.sorting = sorting;
			return copy;
		}

		Query toggle(String feature, String value, boolean single)
		{
			final Query query = copy();
			if (query.filters.containsKey(feature) && query.filters.get(feature).contains(value))
			{
				query.filters.get(feature).remove(value);
				if (query.filters.get(feature).isEmpty())
				{
					query.filters.remove(feature);
				}
			}
			else
			{
				if (single)
				{
					query.filters.remove(feature);
				}
				query.add(feature, value);
			}
			return query;
		}

		Query sort(int index)
		{
			final Query query = copy();
			query.sorting = index;
			return query;
		}

		@Override
		public String toString()
		{
			final StringBuilder url = new StringBuilder();
			if (hierarchy != null)
			{
				url.append("&h=").append(hierarchy);
			}
			if (promo)
			{
				url.append("&p=1");
			}
			for (Map.Entry<String, Set<String>> filter : filters.entrySet())
			{
				for (String value : filter.getValue())
				{
					url.append("&f=").append(encode(filter.getKey())).append(':').append(encode(value));
				}
			}
			if (sorting > 0)
			{
				url.append("&s=").append(sorting);
			}
			return url.length() == 0 ? "" : url.substring(1);
		}

		private static String encode(String text)
		{
			try
			{
				return URLEncoder.encode(text, "UTF-8");
			}
			catch (UnsupportedEncodingException exception)
			{
				throw new IllegalStateException(exception);
			}
		}

		private static String decode(String text)
		{
			try
			{
				return URLDecoder.decode(text, "UTF-8");
			}
			catch (UnsupportedEncodingException exception)
			{
				throw new IllegalStateException(exception);
			}
		}

	}

	// ---------------------------------------------------------------------------------------------
	// UserService

	/** Control is the password as lu.dralera.security.EncryptionManager.EncryptString gives it. */
	SrvOutAuthenticate Authenticate(SrvInUserInfos request)
	{
		final Session session = session(request.Session);
		final Account account = account(request.Email);
		if (account == null || control(account.Password).equals(request.Control) == false)
		{
			throw new Fault(INVALID_USER_PASSWORD, "Wrong e-mail or password");
		}
		final SrvOutAuthenticate out = new SrvOutAuthenticate();
		out.AuthSessionID = signIn(account, session.language);
		return out;
	}

	SrvOutAuthenticate AuthenticateSecure(SrvInUserInfos request)
	{
		return Authenticate(request);
	}

	/** Pwd is the plain password; AuthSessionID is set when Authenticate is true. */
	SrvOutAuthenticate CreateUser(SrvInCreateUser request)
	{
		final Session session = session(request.Session);
		if (request.Email == null || request.Email.length() == 0 || request.Pwd == null || request.Pwd.length() == 0)
		{
			throw new Fault(ERROR, "An e-mail and a password are needed");
		}
		if (account(request.Email) != null)
		{
			throw new Fault(USER_ALREADY_EXIST, "A user with the e-mail " + request.Email + " exists already");
		}
		final Account account = new Account();
		account.User = new SrvUser();
		account.User.ID = data.Users.size() + 1;
		account.User.UID = String.format("U%04d", account.User.ID);
		account.User.Email = request.Email;
		account.User.FirstName = request.FirstName;
		account.User.LastName = request.LastName;
		account.User.CartePlus = request.FidelityCardNumber;
		account.User.SMSAlert = Boolean.TRUE.equals(request.SMSAlert);
		account.Password = request.Pwd;
		account.NewsletterDralera = request.Newsletter;
		account.NewsletterPartners = request.Optin;
		data.Users.add(account);
		final SrvOutAuthenticate out = new SrvOutAuthenticate();
		if (Boolean.TRUE.equals(request.Authenticate))
		{
			out.AuthSessionID = signIn(account, session.language);
		}
		return out;
	}

	SrvOutGetUser GetUser(SrvInUserInfos request)
	{
		final SrvOutGetUser out = new SrvOutGetUser();
		out.User = authorized(request.Session, request.Email, request.Control).User;
		return out;
	}

	/** Null fields are left as they are. */
	SrvOutGetUser PushUser(SrvInUserInfosUpdate request)
	{
		final SrvUser user = authorized(request.Session, request.Email, request.Control).User;
		if (request.CartePlus != null)
		{
			user.CartePlus = request.CartePlus;
		}
		if (request.SMSAlert != null)
		{
			user.SMSAlert = request.SMSAlert;
		}
		if (request.StoreId != null)
		{
			user.CurrentStoreID = request.StoreId;
		}
		final SrvOutGetUser out = new SrvOutGetUser();
		out.User = user;
		return out;
	}

	/** The mail that the service would send is printed. */
	SrvOutSendRecoverPassword SendRecoverPassword(SrvInUserInfos request)
	{
		session(request.Session);
		final Account account = known(request.Email);
		System.out.println("Mail to " + account.User.Email + ": your Dralera password is " + account.Password);
		return new SrvOutSendRecoverPassword();
	}

	/** No interface method; null choices are left as they are. */
	OutputMessage UpdateNewsletterSubscriptions(SrvInNewsletterSubscriptionsUpdate request)
	{
		session(request.Session);
		final Account account = known(request.Email);
		if (request.NewsletterDralera != null)
		{
			account.NewsletterDralera = request.NewsletterDralera;
		}
		if (request.NewsletterPartners != null)
		{
			account.NewsletterPartners = request.NewsletterPartners;
		}
		return new OutputMessage();
	}

	Account account(String email)
	{
		for (Account account : data.Users)
		{
			if (account.User.Email.equalsIgnoreCase(email))
			{
				return account;
			}
		}
		return null;
	}

	private Account known(String email)
	{
		final Account account = account(email);
		if (account == null)
		{
			throw new Fault(BAD_USER_NAME, "Unknown user " + email);
		}
		return account;
	}

	private String signIn(Account account, String language)
	{
		final Session session = new Session();
		session.language = language;
		session.email = account.User.Email;
		sessions.put(session.id, session);
		return session.id;
	}

	/** The session must be signed in as that user, or Control must hold the user's password. */
	private Account authorized(String sessionId, String email, String control)
	{
		final Session session = session(sessionId);
		final Account account = known(email);
		if (account.User.Email.equalsIgnoreCase(session.email) == false && control(account.Password).equals(control) == false)
		{
			throw new Fault(NOT_AUTHENTICATED, "Not signed in as " + email);
		}
		return account;
	}

	/** What lu.dralera.security.EncryptionManager.EncryptString gives for the password. */
	static String control(String password)
	{
		try
		{
			return EncryptionManager.EncryptString(password);
		}
		catch (Exception exception)
		{
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * User is the user's e-mail or a signed-in session id; when it is empty, the session of the message must be
	 * signed in.
	 */
	private Account user(String user, String sessionId)
	{
		if (user != null && user.length() > 0)
		{
			if (sessions.containsKey(user) && session(user).email != null)
			{
				return account(session(user).email);
			}
			return known(user);
		}
		final Session session = session(sessionId);
		if (session.email == null)
		{
			throw new Fault(NOT_AUTHENTICATED, "Not signed in");
		}
		return account(session.email);
	}

	// ---------------------------------------------------------------------------------------------
	// BasketService

	SrvOutGetBasket GetBasketForUserAndStore(String User, String iStore)
	{
		final SrvOutGetBasket out = new SrvOutGetBasket();
		out.MyBasket = basket(user(User, null), store(iStore).UID);
		return out;
	}

	SrvOutGetBasket GetLightBasketForUserAndStore(String User, String iStore)
	{
		final SrvOutGetBasket out = new SrvOutGetBasket();
		out.MyLightBasket = copy(basket(user(User, null), store(iStore).UID), SrvLightBasket.class);
		return out;
	}

	/** ToUpdate replaces the basket's items when given; Coupon is applied when given; SlotId is kept for the order. */
	SrvOutPushBasket PushPersonalList(SrvInPushBasket msg)
	{
		return push(msg, false);
	}

	SrvOutPushBasket AddCouponToBasket(SrvInPushBasket msg)
	{
		return push(msg, true);
	}

	private SrvOutPushBasket push(SrvInPushBasket msg, boolean couponNeeded)
	{
		session(msg.Session);
		final Account account = user(msg.User, msg.Session);
		final String storeId = store(msg.StoreId).UID;
		final SrvBasket basket = basket(account, storeId);
		final Coupon coupon = couponNeeded || msg.Coupon != null && msg.Coupon.length() > 0 ? coupon(account, msg.Coupon) : null;
		if (msg.ToUpdate != null)
		{
			basket.Items = msg.ToUpdate.Items == null ? new ArrayList<SrvLineItem>() : msg.ToUpdate.Items;
			basket.FakeItems = msg.ToUpdate.FakeItems == null ? new ArrayList<SrvLineItemFake>() : msg.ToUpdate.FakeItems;
			price(basket);
		}
		if (coupon != null)
		{
			account.coupons.put(storeId, coupon.Code);
		}
		account.orderStore = storeId;
		account.orderSlot = msg.SlotId;
		total(account, storeId, basket);
		final SrvOutPushBasket out = new SrvOutPushBasket();
		out.Basket = basket;
		out.StoreId = Integer.valueOf(storeId);
		out.CouponDisplayTexts = coupon == null ? null : coupon.Text;
		return out;
	}

	private Coupon coupon(Account account, String code)
	{
		for (Coupon coupon : data.Coupons)
		{
			if (coupon.Code.equalsIgnoreCase(code))
			{
				if (account.UsedCoupons.contains(coupon.Code))
				{
					throw new Fault(COUPON_ALREADY_USED, "The coupon " + code + " has been used already");
				}
				return coupon;
			}
		}
		throw new Fault(INVALID_COUPON, "The coupon " + code + " is not valid");
	}

	/** The basket of the last push becomes an order for its slot. */
	SrvOutCreateOrder SaveBasketAsOrderForUser(String User)
	{
		final Account account = user(User, null);
		if (account.orderStore == null || basket(account, account.orderStore).Items.isEmpty())
		{
			throw new Fault(ERROR, "The basket is empty");
		}
		final SrvStore store = store(account.orderStore);
		final SrvBasket basket = basket(account, store.UID);
		final SrvOrder order = new SrvOrder();
		for (SrvSlot slot : slots(store))
		{
			if (slot.UID.equals(account.orderSlot))
			{
				order.Slot = slot;
			}
		}
		if (order.Slot == null)
		{
			throw new Fault(ERROR, "The slot " + account.orderSlot + " is not available");
		}
		order.TrackingNumber = nextTrackingNumber++;
		order.UID = "C" + order.TrackingNumber;
		order.UserID = account.User.Email;
		order.Country = store.CountryISO;
		order.Status = 2;
		order.Total = basket.Total;
		order.CreatedDate = new SimpleDateFormat(ORDER_DATE).format(new Date());
		order.Items = basket.Items;
		order.StoreID = store.UID;
		account.Orders.add(0, order);
		if (account.coupons.containsKey(store.UID))
		{
			account.UsedCoupons.add(account.coupons.remove(store.UID));
		}
		basket.Items = new ArrayList<SrvLineItem>();
		basket.FakeItems = new ArrayList<SrvLineItemFake>();
		total(account, store.UID, basket);
		account.orderSlot = null;
		final SrvOutCreateOrder out = new SrvOutCreateOrder();
		out.OrderId = order.UID;
		return out;
	}

	private SrvBasket basket(Account account, String storeId)
	{
		SrvBasket basket = account.Baskets.get(storeId);
		if (basket == null)
		{
			basket = new SrvBasket();
			basket.UID = UUID.randomUUID().toString();
			basket.Name = "ShoppingBasket";
			basket.CreationDate = new SimpleDateFormat(PROMO_DATE).format(new Date());
			basket.Items = new ArrayList<SrvLineItem>();
			basket.FakeItems = new ArrayList<SrvLineItemFake>();
			account.Baskets.put(storeId, basket);
			total(account, storeId, basket);
		}
		return basket;
	}

	/**
	 * Handling is charged on a basket that holds something; the discount is the lines' promotions and the coupon, which takes an amount
	 * or a percentage of what the sub-total leaves after them.
	 */
	private void total(Account account, String storeId, SrvBasket basket)
	{
		double subTotal = 0, empties = 0;
		double lineDiscounts = 0;
		int points = 0;
		for (SrvLineItem item : basket.Items)
		{
			subTotal += item.LineItemPrice;
			lineDiscounts += item.DiscountAmount == null ? 0 : item.DiscountAmount;
			final SrvComparioProduct product = productsByCustId.get(item.ProductID);
			if (product != null && product.Properties.containsKey(EMPTY_VALUE))
			{
				empties += number(product, EMPTY_VALUE) * item.Quantity;
			}
			points += item.DiscountNbPoints == null ? 0 : item.DiscountNbPoints;
		}
		double discount = 0;
		for (Coupon coupon : data.Coupons)
		{
			if (coupon.Code.equals(account.coupons.get(storeId)))
			{
				discount = coupon.Amount != null ? Math.min(coupon.Amount, subTotal - lineDiscounts) : (subTotal - lineDiscounts) * coupon.Percent / 100;
			}
		}
		basket.NumItems = basket.Items.size() + basket.FakeItems.size();
		basket.SubTotal = round(subTotal);
		basket.Vidanges = round(empties);
		basket.Handling = basket.Items.isEmpty() ? 0 : data.Handling;
		basket.DiscountTotal = round(lineDiscounts + discount);
		basket.Total = round(subTotal + empties + basket.Handling - basket.DiscountTotal);
		basket.PointsPlus = points;
	}

	// ---------------------------------------------------------------------------------------------
	// PersonalListService

	/** PersonalLists, when not empty, names the UIDs of the lists wanted. */
	SrvOutGetPersonalList GetPersonalListsWithStoreV2(SrvInPersonalListFull request)
	{
		session(request.Session);
		final Account account = user(request.User, request.Session);
		checkStore(request.StoreID);
		final SrvOutGetPersonalList out = new SrvOutGetPersonalList();
		out.Lists = new ArrayList<SrvPersonalList>();
		for (SrvPersonalList list : account.Lists)
		{
			if (request.PersonalLists == null || request.PersonalLists.isEmpty() || request.PersonalLists.contains(list.UID))
			{
				out.Lists.add(list);
			}
		}
		return out;
	}

	/** A list of an unknown UID is created; Name renames it; the items of ToUpdate, when given, replace its items. */
	SrvOutPushBasket PushPersonalListV2(SrvInShoppingListToUpdate request)
	{
		session(request.Session);
		final Account account = user(request.User, request.Session);
		checkStore(request.StoreId);
		final String uid = request.UID != null ? request.UID : request.ToUpdate != null ? request.ToUpdate.UID : null;
		SrvPersonalList list = null;
		for (SrvPersonalList aList : account.Lists)
		{
			if (aList.UID.equals(uid))
			{
				list = aList;
			}
		}
		if (list == null)
		{
			list = new SrvPersonalList();
			list.UID = uid == null ? UUID.randomUUID().toString() : uid;
			list.CreationDate = request.ToUpdate != null && request.ToUpdate.CreationDate != null ? request.ToUpdate.CreationDate
					: new SimpleDateFormat(PROMO_DATE).format(new Date());
			list.Items = new ArrayList<SrvLineItem>();
			list.FakeItems = new ArrayList<SrvLineItemFake>();
			account.Lists.add(list);
		}
		if (request.Name != null && request.Name.length() > 0)
		{
			list.Name = request.Name;
		}
		else if (request.ToUpdate != null && request.ToUpdate.Name != null)
		{
			list.Name = request.ToUpdate.Name;
		}
		if (request.ToUpdate != null && request.ToUpdate.Items != null)
		{
			list.Items = request.ToUpdate.Items;
		}
		if (request.ToUpdate != null && request.ToUpdate.FakeItems != null)
		{
			list.FakeItems = request.ToUpdate.FakeItems;
		}
		list.Version = new Date();
		price(list);
		final SrvOutPushBasket out = new SrvOutPushBasket();
		out.PersonalList = list;
		return out;
	}

	/** PersonalLists names the UIDs to delete (unknown ones are already gone); the remaining lists are returned. */
	SrvOutGetPersonalList DeletePersonalListV2(SrvInPersonalListFull request)
	{
		session(request.Session);
		final Account account = user(request.User, request.Session);
		account.Lists.removeIf(list -> request.PersonalLists != null && request.PersonalLists.contains(list.UID));
		final SrvOutGetPersonalList out = new SrvOutGetPersonalList();
		out.Lists = account.Lists;
		return out;
	}

	private void price(SrvPersonalList list)
	{
		if (list.FakeItems == null)
		{
			list.FakeItems = new ArrayList<SrvLineItemFake>();
		}
		price(list.Items);
		list.NumItems = list.Items.size() + list.FakeItems.size();
	}

	/** Fills what the catalogue knows of each item, and prices it: unit or 10 g price ("-DAG" variant) times quantity. */
	private void price(List<SrvLineItem> items)
	{
		for (SrvLineItem item : items)
		{
			if (item.LineItemId == null)
			{
				item.LineItemId = UUID.randomUUID().toString();
			}
			if (item.LineItemIndex == null)
			{
				item.LineItemIndex = items.indexOf(item);
			}
			if (item.Quantity == null)
			{
				item.Quantity = 1d;
			}
			if (item.Comment == null)
			{
				item.Comment = "";
			}
			final SrvComparioProduct product = productsByCustId.get(item.ProductID);
			if (product == null)
			{
				item.LineItemPrice = item.LineItemPrice == null ? 0 : item.LineItemPrice;
				continue;
			}
			final Map<String, String> properties = product.Properties;
			item.DisplayName = item.DisplayName == null ? properties.get(NAME) : item.DisplayName;
			item.Brand = item.Brand == null ? properties.get(BRAND) : item.Brand;
			item.SubBrand = item.SubBrand == null ? properties.getOrDefault(SUB_BRAND, "") : item.SubBrand;
			item.ImageUrl = item.ImageUrl == null ? properties.get(PICTURE) : item.ImageUrl;
			item.Packaging = item.Packaging == null ? properties.getOrDefault(PACKAGING, "") : item.Packaging;
			item.DepartmentID = item.DepartmentID == null ? properties.get(DEPARTMENT) : item.DepartmentID;
			item.AnyCategory = item.AnyCategory == null ? "W99" : item.AnyCategory;
			item.VariantID = item.VariantID == null ? item.ProductID + (properties.containsKey(PACKAGING) ? "-U" : "-DAG") : item.VariantID;
			item.IsAvailable = "0".equals(properties.get(STOCK)) == false;
			item.IsActive = properties.containsKey("IsOfferActive") == false || Boolean.parseBoolean(properties.get("IsOfferActive"));
			item.ListPrice = number(product, item.VariantID.endsWith("-DAG") ? DAG_PRICE : UNIT_PRICE);
			item.LineItemPrice = round(item.ListPrice * item.Quantity);
			discount(item, properties);
			// The service gives the promotions' texts empty rather than absent, as the order screens read them
			item.DiscountPromo = item.DiscountPromo == null ? "" : item.DiscountPromo;
			item.DiscountPromoPoint = item.DiscountPromoPoint == null ? "" : item.DiscountPromoPoint;
			item.DiscountSpecialAction = item.DiscountSpecialAction == null ? "" : item.DiscountSpecialAction;
		}
	}

	/**
	 * The line's promotion, from the offer as ToolsClass.createPromotionFromProduct reads it: money off for P2 (articles offered), P3 (an
	 * amount) and P4 (a percentage), points for P1; once for each threshold of articles bought (with the articles offered, for P2).
	 */
	private static void discount(SrvLineItem item, Map<String, String> properties)
	{
		final String type = properties.get("OffrDiscountType"), award = properties.get("OffrDiscountAward"),
				threshold = properties.get("OffrDiscountThreshold");
		item.DiscountAmount = 0d;
		item.DiscountNbPoints = 0;
		if (type == null || award == null || isCurrent(properties.get("OffrDiscountStartDate"), properties.get("OffrDiscountEndDate")) == false)
		{
			return;
		}
		final double reward = Double.parseDouble(award);
		final double articles = Math.max(1, threshold == null ? 1 : Integer.parseInt(threshold));
		final int times = (int) (item.Quantity / (articles + ("P2".equals(type) ? reward : 0)));
		switch (type)
		{
		case "P1":
			item.DiscountNbPoints = (int) reward * times;
			break;
		case "P2":
			item.DiscountAmount = round(times * reward * item.ListPrice);
			break;
		case "P3":
			item.DiscountAmount = round(times * reward);
			break;
		case "P4":
			item.DiscountAmount = round(times * articles * item.ListPrice * reward / 100);
			break;
		}
	}

	private static double sum(List<SrvLineItem> items)
	{
		double sum = 0;
		for (SrvLineItem item : items)
		{
			sum += item.LineItemPrice;
		}
		return sum;
	}

	private static double number(SrvComparioProduct product, String property)
	{
		final String value = product.Properties.get(property);
		return value == null ? 0 : Double.parseDouble(value);
	}

	/** A copy of the object's fields that the type has, as the JSON of the object would give. */
	private static <T> T copy(Object object, Class<T> type)
	{
		return MobileServiceStub.json.convertValue(object, type);
	}

	private static double round(double amount)
	{
		return Math.round(amount * 100) / 100d;
	}

	// ---------------------------------------------------------------------------------------------
	// OrderService

	SrvOutListOrders GetListOrdersByUser(String sessionID)
	{
		final SrvOutListOrders out = new SrvOutListOrders();
		out.Orders = new ArrayList<SrvLightOrder>();
		for (SrvOrder order : user(null, sessionID).Orders)
		{
			out.Orders.add(copy(order, SrvLightOrder.class));
		}
		return out;
	}

	SrvOutGetOrder GetOrder(String sessionID, String orderId)
	{
		final SrvOutGetOrder out = new SrvOutGetOrder();
		out.Order = order(user(null, sessionID), orderId);
		return out;
	}

	SrvOutListSubstitutions GetSubstitutionsForOrder(String sessionID, String orderId)
	{
		final Account account = user(null, sessionID);
		order(account, orderId);
		final SrvOutListSubstitutions out = new SrvOutListSubstitutions();
		out.Substitutions = account.Substitutions.containsKey(orderId) ? account.Substitutions.get(orderId) : new ArrayList<SrvSubstitution>();
		return out;
	}

	private static SrvOrder order(Account account, String orderId)
	{
		for (SrvOrder order : account.Orders)
		{
			if (order.UID.equals(orderId))
			{
				return order;
			}
		}
		throw new Fault(NOT_FOUND, "No order " + orderId);
	}

	// ---------------------------------------------------------------------------------------------
	// ContentService

	/** In the session's language, else in French. */
	SrvOutGetContent GetContent(String pSessionID, String pContentID)
	{
		final Session session = session(pSessionID);
		for (String language : new String[] { session.language, "fr" })
		{
			for (SrvContent content : contents(language))
			{
				if (content.UID.equals(pContentID))
				{
					final SrvOutGetContent out = new SrvOutGetContent();
					out.Content = content;
					return out;
				}
			}
		}
		throw new Fault(NOT_FOUND, "No content " + pContentID);
	}

	SrvOutListContentsByType GetListContentsByTypeAndLanguage(String pSessionID, String pLanguageCulture)
	{
		final Session session = session(pSessionID);
		final SrvOutListContentsByType out = new SrvOutListContentsByType();
		out.Contents = contents(pLanguageCulture == null || pLanguageCulture.length() < 2 ? session.language : pLanguageCulture.substring(0, 2).toLowerCase(Locale.ROOT));
		return out;
	}

	/** The type is a SrvContentType name or ordinal. */
	SrvOutListContentsByType GetListContentsByType(String pSessionID, String nSrvContentType)
	{
		final Session session = session(pSessionID);
		final SrvOutListContentsByType out = new SrvOutListContentsByType();
		out.Contents = new ArrayList<SrvContent>();
		for (SrvContent content : contents(session.language))
		{
			if (String.valueOf(content.Type).equals(nSrvContentType) || SrvContentType.values()[content.Type].name().equalsIgnoreCase(nSrvContentType))
			{
				out.Contents.add(content);
			}
		}
		return out;
	}

	private List<SrvContent> contents(String language)
	{
		return data.Contents.containsKey(language) ? data.Contents.get(language) : data.Contents.get("fr");
	}

}
