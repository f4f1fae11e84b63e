// Stand-in for com.omniture.AppMeasurement of the Omniture (Adobe SiteCatalyst) analytics library (not on any registry).
// It sends nothing and never contacts the tracking server: track() only logs what would be sent.
package com.omniture;

import android.app.Application;
import android.util.Log;

/**
 * Holds the tracking variables of the next hit.
 */
public class AppMeasurement
{

	private static final String TAG = "AppMeasurement";

	public String account;

	public String trackingServer;

	public boolean debugTracking;

	public String pageName;

	public String pageURL;

	public String currencyCode;

	public String channel;

	public String events;

	public String products;

	public String purchaseID;

	public String prop8;

	public String prop10;

	public String prop12;

	public String eVar14;

	public String eVar24;

	public AppMeasurement(Application application)
	{
	}

	/**
	 * Logs the hit that would be sent to the tracking server for the account, with its variables.
	 */
	public void track()
	{
		// debugTracking is ignored here, so every hit is logged; the library logs hits only when
		// it is true.
		Log.i(AppMeasurement.TAG, "Not sent to " + trackingServer + " for " + account + ": pageName=" + pageName + ", pageURL=" + pageURL
				+ ", currencyCode=" + currencyCode + ", channel=" + channel + ", events=" + events + ", products=" + products + ", purchaseID="
				+ purchaseID + ", prop8=" + prop8 + ", prop10=" + prop10 + ", prop12=" + prop12 + ", eVar14=" + eVar14 + ", eVar24=" + eVar24);
	}

}
