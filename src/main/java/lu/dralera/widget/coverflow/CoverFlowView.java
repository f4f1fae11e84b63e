package lu.dralera.widget.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * A {@link Gallery} which turns its items around the vertical axis the farther they are from its
 * centre, and tells a {@link CoverFlowListener} where a move of the user ends.
 */
public class CoverFlowView extends Gallery {

	/**
	 * Told where a move of the cover flow made by the user ends.
	 */
	public interface CoverFlowListener {

		/**
		 * The move ended on another item than the one selected when it started.
		 */
		void onSrollFinished(int oldItemPosition, int newItemPosition);

		/**
		 * The move ended on the item selected when it started, for instance at an end of the cover
		 * flow.
		 */
		void onScrollToSame(int sameItemPosition);

	}

	private final Camera mCamera = new Camera();

	/**
	 * In degrees. With the default, the farthest items turn by 60.
	 */
	private int mMaxRotationAngle = 60;

	/**
	 * The horizontal centre of the content area, in this view's coordinates, set at each size
	 * change. Items turn according to their distance to it.
	 */
	private int mCoverFlowCenter;

	private CoverFlowListener mCoverFlowListener;

	// The position selected when the user started to move the cover flow, -1 when he is not moving it,
	// so that the selections made by the code are not reported
	private int mMoveStartPosition = -1;

	public CoverFlowView(Context context) {
		super(context);
		// Without it, getChildStaticTransformation is not called and the items stay flat.
		setStaticTransformationsEnabled(true);
		// The selection is told once the move ends, not for each item passed during the move
		setCallbackDuringFling(false);
		setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reports a user move through the cover flow listener. Replacing this listener
				// with setOnItemSelectedListener ends those reports.
				onMoveFinished(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * @param maxRotationAngle
	 *            : the angle, in degrees, of the items farthest from the centre
	 */
	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	public void setCoverFlowListener(CoverFlowListener coverFlowListener) {
		mCoverFlowListener = coverFlowListener;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		startMove();
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		startMove();
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap on another item than the selected one moves the cover flow to it
		final int position = pointToPosition((int) e.getX(), (int) e.getY());
		if (position != INVALID_POSITION && position != getSelectedItemPosition()) {
			startMove();
		}
		return super.onSingleTapUp(e);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final int position = getSelectedItemPosition();
		// Only a key that can move the selection starts a move. At either end no selection
		// follows, and the start position would otherwise stay waiting.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT && position > 0) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && position < getCount() - 1)) {
			startMove();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startMove() {
		// Only the first event of a move records its start; the scroll events after it keep that
		// start.
		if (mMoveStartPosition < 0) {
			mMoveStartPosition = getSelectedItemPosition();
		}
	}

	private void onMoveFinished(int position) {
		// A selection made by the code, with no move of the user, is not reported.
		if (mMoveStartPosition < 0) {
			return;
		}
		final int oldPosition = mMoveStartPosition;
		// Cleared before the listener is told, so a selection the listener makes is not reported
		// as a move.
		mMoveStartPosition = -1;
		if (mCoverFlowListener != null) {
			if (oldPosition != position) {
				mCoverFlowListener.onSrollFinished(oldPosition, position);
			} else {
				mCoverFlowListener.onScrollToSame(position);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mCoverFlowCenter = (w - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		final int childWidth = child.getWidth();
		final int childCenter = child.getLeft() + childWidth / 2;
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		if (childWidth > 0 && childCenter != mCoverFlowCenter) {
			// For a child 200 wide whose centre lies 100 to the left of the cover flow centre,
			// with 60 as maximum: 100 / 200 * 60 = 30 degrees. A child two widths away or more
			// gets the maximum.
			rotationAngle = (int) (((float) (mCoverFlowCenter - childCenter) / childWidth) * mMaxRotationAngle);
			if (Math.abs(rotationAngle) > mMaxRotationAngle) {
				rotationAngle = rotationAngle < 0 ? -mMaxRotationAngle : mMaxRotationAngle;
			}
		}

		final Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(matrix);
		// The translations move the pivot to the child's centre, so the child turns around its
		// middle rather than its left edge.
		matrix.preTranslate(-childWidth / 2, -child.getHeight() / 2);
		matrix.postTranslate(childWidth / 2, child.getHeight() / 2);
		mCamera.restore();
		// Always true, so every child gets the matrix, the centred one included with a zero angle.
		return true;
	}

}
