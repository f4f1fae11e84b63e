/*
 * Horizontal row of page indicator images: setPagesCount builds one image per page and
 * setSelection marks the current one as selected.
 */
package lu.dralera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class PageView
		extends LinearLayout {

	public PageView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public PageView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public void setPagesCount(int pagesCount, int imageDrawableResourceId, int padding) {
		// Rebuilds only when the count changes; with the same count the existing images stay even
		// if drawable or padding differ.
		if (pagesCount != getChildCount()) {
			this.removeAllViews();
			final Context context = this.getContext();
			for (int index = 0; index < pagesCount; ++index) {
				final ImageView imageView = new ImageView(context);
				imageView.setSelected(false);
				imageView.setImageResource(imageDrawableResourceId);
				final LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Each side gets half the padding, so neighbours sit padding apart; an odd padding
				// of 5 gives 2 + 2 = 4.
				layoutParams.leftMargin = padding / 2;
				layoutParams.rightMargin = padding / 2;
				this.addView(imageView, layoutParams);
			}
		}
	}

	public void setSelection(int index) {
		for (int childIndex = 0; childIndex < getChildCount(); ++childIndex) {
			// One child is selected for an index in range; any other index clears them all.
			getChildAt(childIndex).setSelected(childIndex == index);
		}
	}

}
