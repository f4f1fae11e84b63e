// Stand-in for com.google.android.maps.MapActivity of the Google Maps add-on for Android (not on any registry).
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity that hosts a {@link MapView}.
 */
public abstract class MapActivity
    extends Activity
{

	/**
	 * @return whether the map currently shows a route
	 */
	protected abstract boolean isRouteDisplayed();

}
