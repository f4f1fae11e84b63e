// Stand-in for com.google.android.maps.MapView of the Google Maps add-on for Android (not on any registry).
// It draws no tiles: it places its child views by their GeoPoint and hands the taps to its overlays.
package com.google.android.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of the world, showing the spans set through its {@link MapController} around its centre, with one
 * scale for both axes so that both spans fit.
 */
public class MapView
    extends ViewGroup
{

	/**
	 * Places a child view at a point of the map.
	 */
	public static class LayoutParams
	    extends ViewGroup.LayoutParams
	{

		/**
		 * The view is anchored to its point, so it follows the map.
		 */
		public static final int MODE_MAP = 0;

		public int mode = LayoutParams.MODE_MAP;

		public GeoPoint point;

		/**
		 * Which part of the view sits on the point, as {@link Gravity} flags.
		 */
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment)
		{
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}

	}

	private final MapController controller = new MapController(this);

	private final List<Overlay> overlays = new ArrayList<Overlay>();

	GeoPoint center = new GeoPoint(0, 0);

	/** The whole world until a span is set. */
	int latitudeSpanE6 = 180000000;

	int longitudeSpanE6 = 360000000;

	public MapView(Context context, String apiKey)
	{
		// The apiKey is ignored here; the add-on needs a valid one to load tiles.
		super(context);
	}

	public MapController getController()
	{
		return controller;
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (getWidth() == 0 || getHeight() == 0)
		{
			return;
		}
		final double scale = getMicrodegreesPerPixel();
		for (int index = 0; index < getChildCount(); index++)
		{
			final View child = getChildAt(index);
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
			final int width = child.getMeasuredWidth();
			final int height = child.getMeasuredHeight();
			int childLeft = getWidth() / 2 + (int) Math.round((layoutParams.point.getLongitudeE6() - center.getLongitudeE6()) / scale);
			int childTop = getHeight() / 2 - (int) Math.round((layoutParams.point.getLatitudeE6() - center.getLatitudeE6()) / scale);
			switch (layoutParams.alignment & Gravity.HORIZONTAL_GRAVITY_MASK)
			{
			case Gravity.CENTER_HORIZONTAL:
				childLeft -= width / 2;
				break;
			case Gravity.RIGHT:
				childLeft -= width;
				break;
			}
			switch (layoutParams.alignment & Gravity.VERTICAL_GRAVITY_MASK)
			{
			case Gravity.CENTER_VERTICAL:
				childTop -= height / 2;
				break;
			case Gravity.BOTTOM:
				childTop -= height;
				break;
			}
			child.layout(childLeft, childTop, childLeft + width, childTop + height);
		}
	}

	/**
	 * A tap that no child view took goes to the overlays, the last added first, until one handles it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any ACTION_UP counts as a tap, even after a drag, which the add-on would use to pan.
		if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0)
		{
			final double scale = getMicrodegreesPerPixel();
			final GeoPoint point = new GeoPoint(center.getLatitudeE6() - (int) Math.round((event.getY() - getHeight() / 2) * scale),
					center.getLongitudeE6() + (int) Math.round((event.getX() - getWidth() / 2) * scale));
			for (int index = overlays.size() - 1; index >= 0; index--)
			{
				if (overlays.get(index).onTap(point, this))
				{
					break;
				}
			}
		}
		return true;
	}

	private double getMicrodegreesPerPixel()
	{
		return Math.max((double) latitudeSpanE6 / getHeight(), (double) longitudeSpanE6 / getWidth());
	}

}
