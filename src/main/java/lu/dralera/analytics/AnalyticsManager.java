package lu.dralera.analytics;

import android.app.Application;
import android.content.SharedPreferences;

import com.omniture.AppMeasurement;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;

import java.util.List;

import lu.dralera.ToolsClass;
import lu.dralera.bo.LineItem;

/**
 * Manage classe for AppMeasurement object to send stats
 */
public final class AnalyticsManager
{
	
	/**
     * Use to get the sended status on Live environment
     */
	public static final String ANALYTICS_IS_PRODUCTION_KEY = "AnalyticsIsProduction";

	/**
     * Use to get the activation level of the Anxalytics
     */
	public static final String ANALYTICS_ACTIVATED_KEY = "AnalyticsActivated";

	/**
	 * Shared by every caller; sendStats overwrites its tag fields on each call, so values from one
	 * call are not kept for the next unless set again.
	 */
	private static AppMeasurement appMeasurement;

	
	/**
	 * Constructor of the of class
	 */
	private AnalyticsManager(Application currentApplication)
	{
	}

	/**
	 * Generate if need the AppMeasurement object or not
	 * @param currentApplication The current application object
	 * @param shared The shared preference of the application
	 * 
	 * @return generated AppMeasurement to sent
	 */
	private static AppMeasurement getAppMeasure(Application currentApplication, SharedPreferences shared)
	{
		// if instance not instantiated, we create it and set values
		if (appMeasurement == null || appMeasurement.account == null || appMeasurement.trackingServer == null)
		{
			// Rebuilt when the account or tracking server is missing, so a changed production flag
			// takes effect only when the instance is rebuilt.
			appMeasurement = new AppMeasurement(currentApplication);
			appMeasurement.account = AnalyticsManager.getAnalyticsOnLive(shared) ? "delhaizedirectmobileprod"
					: "delhaizedirectiphonedev";

			appMeasurement.trackingServer = "groupedelhaize.d2.sc.omtrdc.net";

			// Information on OS
			appMeasurement.eVar24 = "Android";
			// Must be empty
			appMeasurement.pageName = "";
			appMeasurement.pageURL = "";
			appMeasurement.currencyCode = "EUR";

			// Debug tracking is enabled for both the production and development accounts.
			appMeasurement.debugTracking = true;
		}

		// Return the AppMeasurement instance
		return appMeasurement;
	}

	/**
	 * Used for remove all the special or accent character to only have alphanumeric characters in the string
	 * @param text, the string to be formatted
	 * @return the String with only alphanumeric character formatted for omniture
	 */
	public static String formatForOmniture(String text)
	{

		// Null input is returned as null, so callers passing null leave the matching tag unset.
		String formattedStr = text;

		if (formattedStr != null)
		{
			// Replace all accent character into normal character
			formattedStr = formattedStr.replace("é", "e").replace("è", "e").replace("ë", "e").replace("ê", "e")
					.replace("ç", "c").replace("à", "a").replace("â", "a").replace("ä", "a").replace("î", "i")
					.replace("ï", "i").replace("ì", "i").replace("ù", "u").replace("ô", "o").replace("ö", "o")
					.replace("ò", "o");

			// Remove all special character
			formattedStr = formattedStr.replace("-", "").replace("|", "").replace(";", "").replace(":", "")
					.replace("&", "").replace("\u20AC", "euros");

			// If need to add a first Upercase character
			boolean prevWasWhiteSp = true;

			// Capitalises the first letter of each word. For example "pâtes fraîches" becomes
			// "Pates Fraiches": the accents are replaced first, then each letter after whitespace
			// or at the start is upper-cased.
			char[] chars = formattedStr.toCharArray();

			for (int i = 0; i < chars.length; i++)
			{

				// Digits and punctuation reset the flag, so only a letter that follows whitespace
				// is capitalised; "a.b" stays "A.b".
				if (Character.isLetter(chars[i]))
				{
					if (prevWasWhiteSp)
					{
						// Set as upper case
						chars[i] = Character.toUpperCase(chars[i]);
					}

					// Not to update at the next loop
					prevWasWhiteSp = false;
				}
				else
				{
					// Next letter to update if want to be as upper case (it's if it's a white space)
					prevWasWhiteSp = Character.isWhitespace(chars[i]);
				}
			}

			formattedStr = new String(chars);

			if (formattedStr.length() == 0)
			{
				formattedStr = "";
			}
		}

		return formattedStr;
	}

	/**
	 * REturns the formated String containing the list of products from the given line items.
	 */
	public static String formatProducts(List<SrvLineItem> items)
	{
		StringBuilder strProducts = new StringBuilder();
		// An empty list gives "" without touching the trailing-comma removal below; a null list
		// throws.
		if (items.size() > 0)
		{
			for (SrvLineItem lineItem : items)
			{
				Integer quantity;
				// Variants ending in "-U" send their real quantity; any other variant is counted
				// as 1.
				if (lineItem.getVariantID().endsWith(LineItem.UNITY_SUFFIX))
				{
					quantity = lineItem.getQuantity().intValue();
				}
				else
				{
					quantity = 1;
				}
				// Calculates the product price with promotion if there is one,
				Double promoAmount = (lineItem.getDiscountAmount() != null) ? lineItem.getDiscountAmount() : 0;
				// use the analytics price formatting
				final String price = ToolsClass.getAnalyticsPrice(lineItem.getLineItemPrice() - promoAmount);
				
				// Each entry looks like "ID;2;price," and the last comma is removed after the
				// loop.
				String strProduct = String.format("%s;%d;%s,", lineItem.getProductID() , quantity, price);
				
				strProducts.append(strProduct);
			}
			strProducts.deleteCharAt(strProducts.length() - 1);
		}
		return strProducts.toString();
	}

	/**
	 * method to send event/page/commerce information to Omniture where
	 * 
	 * @param pageName
	 *            the page name
	 * @param tagChannel
	 *            what should be set in channel
	 * @param tagEvents
	 *            what event should be set
	 * @param tagProducts
	 *            what details should be given the product
	 * @param tagPurchaseID
	 *            what should be set in purchase id
	 * @param tagSearch
	 *            what value to set for search
	 * @param tagProp12
	 *            what is the content of prop12 tag
	 * @param userAnonymousID
	 *            not sent
	 * @param currentLocale
	 *            the content of the prop10 tag
	 */
	public static void sendStats(String pageName, String tagChannel, String tagEvents, String tagProducts,
			String tagPurchaseID, String tagSearch, String tagProp12, String userAnonymousID, String currentLocale,
			Application currentApplication, SharedPreferences shared)
	{
		// Reference instance
		getAppMeasure(currentApplication, shared);

		// Update it with the corresponding tags
		appMeasurement.pageName = pageName;
		appMeasurement.channel = AnalyticsManager.formatForOmniture(tagChannel);
		appMeasurement.events = AnalyticsManager.formatForOmniture(tagEvents);

		appMeasurement.purchaseID = AnalyticsManager.formatForOmniture(tagPurchaseID);
		
		appMeasurement.prop8 = AnalyticsManager.formatForOmniture(tagSearch);
		
		appMeasurement.prop10 = currentLocale;
		appMeasurement.prop12 = formatForOmniture(tagProp12);
		appMeasurement.eVar14 = formatForOmniture(tagSearch);

		// A search overrides the products tag with an eVar14 entry, so tagProducts is dropped
		// whenever tagSearch is non-null.
		if (tagSearch != null)
		{
			appMeasurement.products = String.format(";%s;;;;eVar14=%s", "", AnalyticsManager.formatForOmniture(tagSearch));
		}
		else
		{
			appMeasurement.products = tagProducts;
		}

		// Track and send the stats only if the setting is activated
		if (AnalyticsManager.getAnalyticsActivated(shared))
		{
			// Send it to Omniture
			appMeasurement.track();
		}
	}

	/**
	 * Return if the analytics is sent to the production account or NOT
	 * @param shared The shared preference of the application
	 */
	public static boolean getAnalyticsOnLive(SharedPreferences shared)
	{
		// A missing preference means production.
		return shared.getBoolean(ANALYTICS_IS_PRODUCTION_KEY, true);
	}

	/**
	 * Set the analytics on Live or NOT
	 * @param shared The shared preference of the application
	 * @param isLive : true to activate it and false to disable it
	 */
	public static void setAnalyticsOnLive(SharedPreferences shared, boolean isLive)
	{
		shared.edit().putBoolean(ANALYTICS_IS_PRODUCTION_KEY, isLive).commit();
	}

	/**
	 * Simple method to check if analytics settings are activated or not
	 */
	public static boolean getAnalyticsActivated(SharedPreferences shared)
	{
		// Analytics are enabled unless they were explicitly turned off.
		return shared.getBoolean(ANALYTICS_ACTIVATED_KEY, true);
	}

	/**
	 * Set the analytics levels
	 * @param shared The shared preference of the application
	 * @param isActivated : true to activate it and false to disable it
	 */
	public static void setAnalyticsActivated(SharedPreferences shared, boolean isActivated)
	{
		shared.edit().putBoolean(ANALYTICS_ACTIVATED_KEY, isActivated).commit();
	}
}
