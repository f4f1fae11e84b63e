// Stand-in for com.google.android.maps.MapController of the Google Maps add-on for Android (not on any registry).
package com.google.android.maps;

/**
 * Sets which part of the world its {@link MapView} shows.
 */
public class MapController
{

	private final MapView mapView;

	MapController(MapView mapView)
	{
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point)
	{
		mapView.center = point;
		mapView.requestLayout();
	}

	/**
	 * Centres the map on the point; there is no animation.
	 */
	public void animateTo(GeoPoint point)
	{
		setCenter(point);
	}

	/**
	 * Makes the map show at least the given spans around its centre.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6)
	{
		// Exact here; the add-on snaps to zoom levels.
		mapView.latitudeSpanE6 = latSpanE6;
		mapView.longitudeSpanE6 = lonSpanE6;
		mapView.requestLayout();
	}

}
