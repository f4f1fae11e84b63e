package lu.dralera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list whose rows are re-ordered by dragging them by their handle: the dragged row follows the finger, the row where
 * it would land is given the expanded height, and the drop is handed to the {@link DropListener}.
 */
public final class ManualSortListView
		extends ListView {

	public static interface DropListener {

		/**
		 * @param from
		 *            the position of the dragged row, headers excluded
		 * @param to
		 *            the position of the row where it has been dropped, headers excluded
		 */
		void drop(int from, int to);

	}

	public static interface RemoveListener {

		void remove(int which);

	}

	/**
	 * -1 turns removal off; any other value turns it on.
	 */
	private int removeMode = -1;

	private int itemHeightNormal;

	private int itemHeightExpanded;

	private int grabberId;

	private int backgroundColor;

	private DropListener dropListener;

	private RemoveListener removeListener;

	private Bitmap dragBitmap;

	/**
	 * The adapter position of the dragged row, or -1 when no drag is running.
	 */
	private int dragPosition = -1;

	/**
	 * The adapter position, headers included, where the dragged row would land.
	 */
	private int targetPosition;

	private int dragStartX;

	private int dragX;

	private int dragY;

	/**
	 * The distance between the finger and the top of the dragged row.
	 */
	private int dragOffset;

	public ManualSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param removeMode
	 *            -1 never removes a row; otherwise, a row dragged sideways by more than half the list width is handed to
	 *            the {@link RemoveListener} instead of being dropped
	 * @param itemHeightNormal
	 *            the height of the rows while a row is dragged
	 * @param itemHeightExpanded
	 *            the height of the row under the dragged one
	 * @param grabberId
	 *            the identifier of the view of a row by which the row is dragged
	 * @param backgroundColorResourceId
	 *            the colour resource drawn behind the dragged row
	 */
	public void initialize(int removeMode, int itemHeightNormal, int itemHeightExpanded, int grabberId, int backgroundColorResourceId) {
		this.removeMode = removeMode;
		this.itemHeightNormal = itemHeightNormal;
		this.itemHeightExpanded = itemHeightExpanded;
		this.grabberId = grabberId;
		this.backgroundColor = getResources().getColor(backgroundColorResourceId);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Taking the gesture on ACTION_DOWN sends its remaining events to onTouchEvent. A touch
		// outside a grabber goes on to the list and its rows.
		if (event.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) event.getX(), (int) event.getY()) == true) {
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no drag running, the list scrolls and clicks as usual.
		if (dragPosition == -1) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragX = (int) event.getX();
			dragY = (int) event.getY();
			// The target is computed from the finger before any scroll, then the rows are resized
			// to match it.
			targetPosition = computeTargetPosition(dragY);
			scrollIfAtEdge(dragY);
			layoutRows();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			dragX = (int) event.getX();
			dragY = (int) event.getY();
			endDrag(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(false);
			break;
		}
		// Every event of a drag is consumed, so the list itself does not scroll under the finger.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			// The snapshot keeps the offset from the finger at which it was grabbed. It is drawn
			// at x 0, so only vertical movement shows; dragX matters only for removal.
			final int top = dragY - dragOffset;
			canvas.save();
			// The colour fills only the snapshot's rectangle, so transparent parts of the row do
			// not show the rows beneath.
			canvas.clipRect(0, top, dragBitmap.getWidth(), top + dragBitmap.getHeight());
			canvas.drawColor(backgroundColor);
			canvas.restore();
			canvas.drawBitmap(dragBitmap, 0, top, null);
		}
	}

	/**
	 * Starts dragging the row under the given point, when the point is on the row's grabber.
	 */
	private boolean startDrag(int x, int y) {
		final int position = pointToPosition(x, y);
		// Header and footer rows cannot be dragged.
		if (position == INVALID_POSITION || isDataPosition(position) == false) {
			return false;
		}
		// The child index is the adapter position minus the first visible position.
		final View row = getChildAt(position - getFirstVisiblePosition());
		final View grabber = row.findViewById(grabberId);
		if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
			return false;
		}
		final Rect grabberRect = new Rect();
		grabber.getDrawingRect(grabberRect);
		// This brings the grabber's rectangle into list coordinates, the same coordinates as the
		// touch point.
		offsetDescendantRectToMyCoords(grabber, grabberRect);
		if (grabberRect.contains(x, y) == false) {
			return false;
		}
		// The snapshot is taken before layoutRows() hides the row.
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		dragPosition = position;
		targetPosition = position;
		dragStartX = x;
		dragX = x;
		dragY = y;
		// Grabbed at y 130 on a row whose top is 100, the offset is 30, and the snapshot's top
		// stays 30 pixels above the finger.
		dragOffset = y - row.getTop();
		layoutRows();
		invalidate();
		return true;
	}

	private void endDrag(boolean drop) {
		// Read before dragPosition is reset, and made header-relative: with one header, a drag
		// from adapter position 3 to 5 gives drop(2, 4).
		final int from = dragPosition - getHeaderViewsCount();
		final int to = targetPosition - getHeaderViewsCount();
		dragPosition = -1;
		dragBitmap = null;
		for (int index = 0; index < getChildCount(); index++) {
			final View row = getChildAt(index);
			row.setVisibility(View.VISIBLE);
			final ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
			// Header and footer rows keep their own height. Data rows go back to WRAP_CONTENT.
			if (layoutParams != null && isDataPosition(getFirstVisiblePosition() + index) == true) {
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				row.setLayoutParams(layoutParams);
			}
		}
		invalidate();
		if (drop == true) {
			// Removal takes precedence over dropping: in a list 480 pixels wide, a sideways move
			// of 250 removes the row and reports no drop.
			if (removeMode != -1 && Math.abs(dragX - dragStartX) > getWidth() / 2) {
				if (removeListener != null) {
					removeListener.remove(from);
				}
			}
			else if (dropListener != null) {
				dropListener.drop(from, to);
			}
		}
	}

	/**
	 * Hides the dragged row, and gives the row where it would land the expanded height.
	 */
	private void layoutRows() {
		for (int index = 0; index < getChildCount(); index++) {
			final int position = getFirstVisiblePosition() + index;
			if (isDataPosition(position) == false) {
				continue;
			}
			final View row = getChildAt(index);
			// INVISIBLE keeps the dragged row's space, so the other rows do not shift; the
			// snapshot is drawn in its place.
			row.setVisibility(position == dragPosition ? View.INVISIBLE : View.VISIBLE);
			final ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
			// The dragged row never expands, even when it is the target.
			final int height = (position == targetPosition && position != dragPosition) ? itemHeightExpanded : itemHeightNormal;
			// Layout parameters are reset only when the height changes, so not every move event
			// triggers a new layout.
			if (layoutParams != null && layoutParams.height != height) {
				layoutParams.height = height;
				row.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * @return the adapter position of the row under the given ordinate, bounded by the first and last rows
	 */
	private int computeTargetPosition(int y) {
		final int firstPosition = getHeaderViewsCount();
		final int lastPosition = getCount() - getFooterViewsCount() - 1;
		// x is 0 because only the ordinate decides the target.
		int position = pointToPosition(0, y);
		if (position == INVALID_POSITION) {
			// A point off every row maps to the first data row when it is above the first child,
			// and to the last data row otherwise.
			position = y < 0 || (getChildCount() > 0 && y < getChildAt(0).getTop()) ? firstPosition : lastPosition;
		}
		// Clamped, so a header or footer position never becomes the target.
		return Math.max(firstPosition, Math.min(lastPosition, position));
	}

	/**
	 * Scrolls by one row when the finger is in the top or bottom quarter of the list.
	 */
	private void scrollIfAtEdge(int y) {
		// In a list 800 pixels high, a finger above 200 scrolls up and one below 600 scrolls down,
		// by one normal row height per move event.
		if (y < getHeight() / 4) {
			smoothScrollBy(-itemHeightNormal, 0);
		}
		else if (y > getHeight() * 3 / 4) {
			smoothScrollBy(itemHeightNormal, 0);
		}
	}

	private boolean isDataPosition(int position) {
		// Data rows run from getHeaderViewsCount() up to, but not including, getCount() -
		// getFooterViewsCount().
		return position >= getHeaderViewsCount() && position < getCount() - getFooterViewsCount();
	}

}
