// Stand-in for com.google.android.maps.Overlay of the Google Maps add-on for Android (not on any registry).
package com.google.android.maps;

/**
 * A layer on top of a {@link MapView}, which receives the taps on the map.
 */
public abstract class Overlay
{

	/**
	 * Called when the map is tapped where no child view took the touch.
	 * 
	 * @return {@code true} when the tap is handled, so the overlays below do not receive it
	 */
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		return false;
	}

}
