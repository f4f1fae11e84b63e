/*
 * Stands in for the shop's mobile service (the services under <host>/Services/V3/ that
 * lu.dralera.ws.DraleraServices calls), which can't be had here: a small working replacement on the
 * JDK's HTTP server, whose shop (stores, slots, catalogue, contents, a user with lists, baskets and
 * orders, coupons) is seeded in memory from stubs/stubs/mws/shop.json and changed by the calls.
 *
 * Wire form: POST /Services/V3/<Name>Service.svc/<Operation> with a JSON body, the Srv*
 * message, or one field per String parameter named as in the interface; GET
 * .../DeviceConnexionService.svc/cnx/ping/; GET of the pictures that the data names. Requests come in
 * plain or proxy form (absolute URI). A failure replies {"ErrorCode":n,"ErrorMessage":".."}.
 *
 * Decided here, where the contract leaves it open:
 * - Error codes besides 42 (unknown or expired session: 30 minutes idle), 301, 50 and 51 are the
 *   ordinals of the contract's ErrorCodes: 1 not found, 3 wrong e-mail or password, 5 not signed in,
 *   6 unknown store, 7 unknown user, 9 user exists already, 16 other error, 19 depth not in 0..3.
 * - SrvInUserInfos.Control is the password as lu.dralera.security.EncryptionManager.EncryptString
 *   gives it (Authenticate and AuthenticateSecure alike); SrvInCreateUser.Pwd is the plain password.
 * - The User of basket and list calls is the user's e-mail (a signed-in session id is taken too);
 *   order calls take the signed-in session.
 * - A product list Url is "h=<hierarchy id>&p=1&f=<feature>:<value>&s=<sorting index>", each part
 *   optional (p=1: promotions only). Hierarchies, filter values and sortings carry theirs, and every
 *   SearchComparioProducts reply its own in FeatureDefinitions["CurrentUrl"]. The promotion list is
 *   SearchComparioProducts with Url "p=1". GetHierarchies without HierarchyId (or 0) gives the roots.
 * - GetAvailableSlots takes a store UID as well as a postal code. WinartId is the ProdCustId property.
 */
package stubs.mws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dalvalix.dralera.mobile.service.contract.baskets.SrvInPushBasket;
import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contract.personallists.SrvInPersonalListFull;
import dalvalix.dralera.mobile.service.contract.personallists.SrvInShoppingListToUpdate;
import dalvalix.dralera.mobile.service.contract.users.SrvInCreateUser;
import dalvalix.dralera.mobile.service.contract.users.SrvInNewsletterSubscriptionsUpdate;
import dalvalix.dralera.mobile.service.contract.users.SrvInUserInfos;
import dalvalix.dralera.mobile.service.contract.users.SrvInUserInfosUpdate;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvInFilters;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvInGetComparioProductByEAN;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvInGetComparioProductById;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvInGetHierarchies;
import dalvalix.dralera.mobile.service.contractv3.catalogs.SrvInProductSearchCriteria;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public final class MobileServiceStub
{

	/** The host that the code names for the service; picture URLs name it too. */
	static final String HOST = "http://mws.grocer.example";

	static final String DATA_FILE = "stubs/stubs/mws/shop.json";

	private static final Pattern OPERATION = Pattern.compile("/Services/V3/(\\w+)Service\\.svc/(\\w+)");

	static final ObjectMapper json = new ObjectMapper();

	static
	{
		json.setVisibility(JsonMethod.ALL, Visibility.NONE);
		json.setVisibility(JsonMethod.FIELD, Visibility.PUBLIC_ONLY);
		json.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		json.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}

	private static HttpServer server;

	private static Shop shop;

	private static final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

	public static void main(String[] args)
			throws IOException
	{
		System.out.println("The shop's mobile service stand-in listens on 127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8642));
	}

	/**
	 * Starts the service on 127.0.0.1, with the shop as the data file seeds it (a running one is stopped
	 * first). Port 0 takes a free port.
	 *
	 * @return the port
	 */
	public static synchronized int start(int port)
			throws IOException
	{
		stop();
		shop = new Shop(json.readValue(new File(DATA_FILE), Shop.Data.class), HOST);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", MobileServiceStub::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}

	/** Every session ends, as after the service's idle time: the next call with one gets 42. */
	public static void expireSessions()
	{
		synchronized (shop)
		{
			shop.expireSessions();
		}
	}

	private static void handle(HttpExchange exchange)
			throws IOException
	{
		// In proxy form the request line holds the absolute URI, whose path is the same
		final String path = exchange.getRequestURI().getPath();
		final Matcher operation = OPERATION.matcher(path);
		try
		{
			if (path.startsWith("/data/images/") && shop.pictures.contains(path))
			{
				reply(exchange, 200, "image/png", picture(path));
			}
			else if (path.endsWith("/V3/DeviceConnexionService.svc/cnx/ping/"))
			{
				reply(exchange, 200, "application/json; charset=utf-8", json.writeValueAsBytes(shop.Ping()));
			}
			else if (operation.matches() && "POST".equals(exchange.getRequestMethod()))
			{
				final JsonNode body = json.readTree(exchange.getRequestBody());
				Object out;
				synchronized (shop)
				{
					try
					{
						out = call(operation.group(1), operation.group(2), body == null ? json.createObjectNode() : body);
					}
					catch (Shop.Fault fault)
					{
						out = error(fault.code, fault.getMessage());
					}
					catch (RuntimeException exception)
					{
						out = error(Shop.ERROR, String.valueOf(exception));
					}
				}
				if (out == null)
				{
					reply(exchange, 404, "text/plain", ("No operation " + path).getBytes("UTF-8"));
				}
				else
				{
					reply(exchange, 200, "application/json; charset=utf-8", json.writeValueAsBytes(out));
				}
			}
			else
			{
				reply(exchange, 404, "text/plain", ("Nothing at " + path).getBytes("UTF-8"));
			}
		}
		catch (IOException exception)
		{
			reply(exchange, 400, "text/plain", String.valueOf(exception).getBytes("UTF-8"));
		}
	}

	private static Object call(String service, String operation, JsonNode body)
			throws IOException
	{
		switch (service + "/" + operation)
		{
		case "DeviceConnexion/StartConnexion":
			return shop.StartConnexion(text(body, "pDeviceID"), text(body, "pLanguageCulture"), text(body, "pAppID"), text(body, "pAppVersion"));
		case "Store/GetListStores":
			return shop.GetListStores(text(body, "sessionID"));
		case "Store/GetListStoreLight":
			return shop.GetListStoreLight(text(body, "sessionID"), text(body, "countryCode"));
		case "Store/GetStore":
			return shop.GetStore(text(body, "sessionID"), text(body, "storeID"));
		case "Store/GetAvailableSlots":
			return shop.GetAvailableSlots(text(body, "sessionID"), text(body, "postalCode"));
		case "Catalog/GetHierarchies":
			return shop.GetHierarchies(json.treeToValue(body, SrvInGetHierarchies.class));
		case "Catalog/SearchComparioProducts":
			return shop.SearchComparioProducts(json.treeToValue(body, SrvInProductSearchCriteria.class));
		case "Catalog/GetComparioProductById":
			return shop.GetComparioProductById(json.treeToValue(body, SrvInGetComparioProductById.class));
		case "Catalog/GetComparioProductByEAN":
			return shop.GetComparioProductByEAN(json.treeToValue(body, SrvInGetComparioProductByEAN.class));
		case "Catalog/GetComparioFilters":
			return shop.GetComparioFilters(json.treeToValue(body, SrvInFilters.class));
		case "User/Authenticate":
			return shop.Authenticate(json.treeToValue(body, SrvInUserInfos.class));
		case "User/AuthenticateSecure":
			return shop.AuthenticateSecure(json.treeToValue(body, SrvInUserInfos.class));
		case "User/CreateUser":
			return shop.CreateUser(json.treeToValue(body, SrvInCreateUser.class));
		case "User/GetUser":
			return shop.GetUser(json.treeToValue(body, SrvInUserInfos.class));
		case "User/PushUser":
			return shop.PushUser(json.treeToValue(body, SrvInUserInfosUpdate.class));
		case "User/SendRecoverPassword":
			return shop.SendRecoverPassword(json.treeToValue(body, SrvInUserInfos.class));
		case "User/UpdateNewsletterSubscriptions":
			return shop.UpdateNewsletterSubscriptions(json.treeToValue(body, SrvInNewsletterSubscriptionsUpdate.class));
		case "Basket/GetBasketForUserAndStore":
			return shop.GetBasketForUserAndStore(text(body, "User"), text(body, "iStore"));
		case "Basket/GetLightBasketForUserAndStore":
			return shop.GetLightBasketForUserAndStore(text(body, "User"), text(body, "iStore"));
		case "Basket/PushPersonalList":
			return shop.PushPersonalList(json.treeToValue(body, SrvInPushBasket.class));
		case "Basket/AddCouponToBasket":
			return shop.AddCouponToBasket(json.treeToValue(body, SrvInPushBasket.class));
		case "Basket/SaveBasketAsOrderForUser":
			return shop.SaveBasketAsOrderForUser(text(body, "User"));
		case "PersonalList/GetPersonalListsWithStoreV2":
			return shop.GetPersonalListsWithStoreV2(json.treeToValue(body, SrvInPersonalListFull.class));
		case "PersonalList/PushPersonalListV2":
			return shop.PushPersonalListV2(json.treeToValue(body, SrvInShoppingListToUpdate.class));
		case "PersonalList/DeletePersonalListV2":
			return shop.DeletePersonalListV2(json.treeToValue(body, SrvInPersonalListFull.class));
		case "Order/GetListOrdersByUser":
			return shop.GetListOrdersByUser(text(body, "sessionID"));
		case "Order/GetOrder":
			return shop.GetOrder(text(body, "sessionID"), text(body, "orderId"));
		case "Order/GetSubstitutionsForOrder":
			return shop.GetSubstitutionsForOrder(text(body, "sessionID"), text(body, "orderId"));
		case "Content/GetContent":
			return shop.GetContent(text(body, "pSessionID"), text(body, "pContentID"));
		case "Content/GetListContentsByTypeAndLanguage":
			return shop.GetListContentsByTypeAndLanguage(text(body, "pSessionID"), text(body, "pLanguageCulture"));
		case "Content/GetListContentsByType":
			return shop.GetListContentsByType(text(body, "pSessionID"), text(body, "nSrvContentType"));
		default:
			return null;
		}
	}

	private static String text(JsonNode body, String parameter)
	{
		final JsonNode value = body.get(parameter);
		return value == null || value.isNull() ? null : value.asText();
	}

	private static OutputMessage error(int code, String message)
	{
		final OutputMessage out = new OutputMessage();
		out.ErrorCode = code;
		out.ErrorMessage = message;
		return out;
	}

	/** A plain square of one colour, drawn from the path. */
	private static synchronized byte[] picture(String path)
			throws IOException
	{
		if (pictures.containsKey(path) == false)
		{
			final BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			final int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 256f, 0.45f, 0.85f);
			for (int x = 0; x < image.getWidth(); x++)
			{
				for (int y = 0; y < image.getHeight(); y++)
				{
					image.setRGB(x, y, rgb);
				}
			}
			final ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			pictures.put(path, png.toByteArray());
		}
		return pictures.get(path);
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body)
			throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		final OutputStream stream = exchange.getResponseBody();
		stream.write(body);
		stream.close();
	}

}
