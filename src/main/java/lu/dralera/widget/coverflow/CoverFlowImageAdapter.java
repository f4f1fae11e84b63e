package lu.dralera.widget.coverflow;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvovel.droid4me.download.BitmapDownloader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.dralera.Constants;
import lu.dralera.DraleraApplication;
import lu.dralera.DraleraListActivity;
import lu.dralera.R;

/**
 * Class used to configure adapter for CoverFlowWidget This is the base
 * adapter while configure the view for the CoverFlow delegate in
 * CoverFlowView
 */
public class CoverFlowImageAdapter extends BaseAdapter {

	/**
	 * Fixed id given to every label TextView, so it is not unique across items.
	 */
	public static int TV_LABEL_CF_ID = 999;

	/**
	 * Inner class for wrapping viewItem used in cover flow and maintain
	 * the link with original image put into his view
	 * 
	 */
	public class CoverFlowItemWrapper {
		private CoverFlowImage cfImage = null;

		private TextView cfTvLabel = null;

		private ImageView ivCover = null;

		private LinearLayout llCover = null;

		/**
		 * Constructor used to initialize coverFlowImageItemWrapper
		 * 
		 * @param cfImage
		 *            : original cfImage
		 * @param cfTvLabel
		 *            : textView Label
		 * @param ivCover
		 *            : imageView added in cover flow
		 * @param llCover
		 *            : linearLayout use by cover flow
		 */
		public CoverFlowItemWrapper(CoverFlowImage cfImage,
				TextView cfTvLabel, ImageView ivCover, LinearLayout llCover) {
			super();
			this.cfImage = cfImage;
			this.cfTvLabel = cfTvLabel;
			this.ivCover = ivCover;
			this.llCover = llCover;
		}

		/**
		 * Get the cf image form wrapper
		 * 
		 * @return : cfImage into cover flow
		 */
		public CoverFlowImage getCfImage() {
			return cfImage;
		}

		/**
		 * Set the cfImage define into wrapper
		 * 
		 * @param cfImage
		 *            : cfImage to set into wrapper
		 */
		public void setCfImage(CoverFlowImage cfImage) {
			this.cfImage = cfImage;
		}

		/**
		 * Get the textView of the cfImage
		 * 
		 * @return : textView
		 */
		public TextView getCfTvLabel() {
			return cfTvLabel;
		}

		/**
		 * Set the textView of the cfImage
		 * 
		 * @param cfTvLabel
		 *            : textView associate to cfImage into cover flow
		 */
		public void setCfTvLabel(TextView cfTvLabel) {
			this.cfTvLabel = cfTvLabel;
		}

		/**
		 * Get the imageView of the cfImage
		 * 
		 * @return: get the imageView associate to CfImage
		 */
		public ImageView getIvCover() {
			return ivCover;
		}

		/**
		 * Set the imageView of the cfImage
		 * 
		 * @param ivCover
		 *            : set the imageView of the cfImage
		 */
		public void setIvCover(ImageView ivCover) {
			this.ivCover = ivCover;
		}

		/**
		 * Return linearLayout included in cover flow
		 * 
		 * @return: linearlayout of cover flow
		 */
		public LinearLayout getLlCover() {
			return llCover;
		}

		/**
		 * Set the linearLayout included in cover flow
		 * 
		 * @param llCover
		 *            : set the main linearLayout of cfImage
		 */
		public void setLlCover(LinearLayout llCover) {
			this.llCover = llCover;
		}

	}

	private DraleraListActivity mActivity = null;

	private CoverFlowView mCoverFlow = null;
	// The height of the coverFlow container
	private final int mHeightCoverFlow;
	// The list of cfImages to handle through the cover flow
	private List<CoverFlowImage> mListOfCFImages;

	// A hashMap to memorize view already set in the coverFlow
	private Map<Integer, CoverFlowItemWrapper> mListOfWrapper = new HashMap<Integer, CoverFlowItemWrapper>();

	// The view to set
	private Map<String, ImageView> mListOfViews;

	// The width of the coverFlow itemWidth container
	private final int mWidthCoverItem;
	private final int mWidthLabel;
	private final int mTextSizePx;

	// The weight of the image into cover Flow Item
	// Recall that CoverFlowItem is a linearLayout
	// and containing imageView and textView
	// mWeightImg is the weight associate to imageView, layout_weight

	private final float mWeightImg;

	// Flag indicate if this adapter is used by root Hierarchy
	// It's used while set image size programatically
	private boolean isRootHierarchy = false;

	/**
	 * Constructor for the adapter of the cover flow, this constructor need the
	 * context and the list of image to handle by the cover flow
	 * 
	 * @param activity
	 *            : the activity inflater used to inflate the views -- can't be
	 *            null --
	 * @param cfImages
	 *            : the list of images handle by the coverFlow -- can't be
	 *            null --
	 */
	public CoverFlowImageAdapter(DraleraListActivity activity,
			List<CoverFlowImage> cfImages, CoverFlowView cf, float weightImg) {
		mActivity = activity;
		mListOfCFImages = cfImages;
		mCoverFlow = cf;
		mWeightImg = weightImg;
		// Measured height at construction, which is 0 if the cover flow has not been laid out yet.
		mHeightCoverFlow = mCoverFlow.getMeasuredHeight();
		mWidthCoverItem = activity.getResources().getDimensionPixelSize(
				R.dimen.coverFlowItemWidth);
		mWidthLabel = activity.getResources().getDimensionPixelSize(
				R.dimen.coverFlowLabelWidth);
		mTextSizePx = activity.getResources().getDimensionPixelSize(
				R.dimen.coverFlowTextSize);

	}

	/**
	 * 
	 * @param activity
	 * @param cfImages
	 * @param cf
	 * @param weightImg
	 * @param isRootHierarchy
	 *            : used to define if the adapter is used by root hierarchy ->
	 *            no use image size defined in resources
	 */
	public CoverFlowImageAdapter(DraleraListActivity activity,
			List<CoverFlowImage> cfImages, CoverFlowView cf, float weightImg,
			int heightCoverFlow, boolean isRootHierarchy) {
		mActivity = activity;
		mListOfCFImages = cfImages;
		mCoverFlow = cf;
		mWeightImg = weightImg;
		mHeightCoverFlow = heightCoverFlow;
		this.isRootHierarchy = isRootHierarchy;
		mWidthCoverItem = activity.getResources().getDimensionPixelSize(
				R.dimen.coverFlowItemWidth);
		mWidthLabel = activity.getResources().getDimensionPixelSize(
				R.dimen.coverFlowLabelWidth);
		mTextSizePx = activity.getResources().getDimensionPixelSize(
				R.dimen.coverFlowTextSize);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return mListOfCFImages.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		// Returns the wrapper for the position, or null if getView has not built it yet.
		return mListOfWrapper.get(position);
	}

	/**
	 * Get the list of the images handle bye the coverFlow
	 * 
	 * @return : the list of the CoverFlowImage
	 */
	public List<CoverFlowImage> getmListOfCFImages() {
		return mListOfCFImages;
	}

	public String getAssociatedId(int position) {
		return mListOfCFImages.get(position).getAssociatedId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// The image view comes from mListOfViews by associated id, so every image needs an entry
		// there first.
		CoverFlowImage currentImage = mListOfCFImages.get(position);
		ImageView originalImage = mListOfViews.get(currentImage
				.getAssociatedId());

		CoverFlowItemWrapper cfItemWrapper = mListOfWrapper.get(position);

		if (cfItemWrapper == null) {

			// Keeps the size given in initListOfViews or forceRefreshView and applies it to the
			// new layout params below.
			int width = originalImage.getLayoutParams().width;
			int height = originalImage.getLayoutParams().height;
			
			TextView tvLabelCover = new TextView(mActivity);
			tvLabelCover.setId(TV_LABEL_CF_ID);
			tvLabelCover.setGravity(Gravity.CENTER);
			tvLabelCover.setTypeface(null, Typeface.BOLD);
			// The dimension is read in pixels, so it is applied as pixels.
			tvLabelCover.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizePx);
			tvLabelCover.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			Gallery.LayoutParams layoutParamsLL = new Gallery.LayoutParams(
					mWidthCoverItem, mHeightCoverFlow);

			LinearLayout llCover = new LinearLayout(mActivity);
			llCover.setOrientation(LinearLayout.VERTICAL);
			llCover.setLayoutParams(layoutParamsLL);
			llCover.setGravity(Gravity.CENTER);
			llCover.setPadding(0, 10, 0, 10);

			LinearLayout.LayoutParams layoutParamsTv = new LinearLayout.LayoutParams(
					mWidthLabel, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsTv.gravity = Gravity.CENTER;
			tvLabelCover.setLayoutParams(layoutParamsTv);
			tvLabelCover.setSingleLine(true);
			tvLabelCover.setGravity(Gravity.CENTER);
			tvLabelCover.setHorizontalFadingEdgeEnabled(true);

			LinearLayout.LayoutParams layoutParamsImg = new LinearLayout.LayoutParams(
					width, height, 1.0f);
			layoutParamsImg.gravity = Gravity.CENTER;
			originalImage.setLayoutParams(layoutParamsImg);

			originalImage.setScaleType(ScaleType.CENTER_INSIDE);

			// The cast requires the image's drawable, if set, to be a BitmapDrawable.
			BitmapDrawable drawable = (BitmapDrawable) originalImage
					.getDrawable();
			if (drawable != null) {
				drawable.setAntiAlias(true);
			}

			// Remove coverItem from it's parent... if not, an exception will be
			// raise, because linear layout as more than one parents
			ViewGroup imageParent = (ViewGroup) originalImage.getParent();
			if (imageParent != null) {
				imageParent.removeView(originalImage);
			}

			// Outside the root hierarchy the image is centred over a background image in a
			// RelativeLayout; at the root it is added directly.
			if (!isRootHierarchy) {
				// Create the background for element != leave hierarchy
				RelativeLayout rlBackgroundImage = new RelativeLayout(mActivity);

				int widthBg = mActivity.getResources().getDimensionPixelSize(
						R.dimen.coverFlowRootHierarchyWidth);
				int heightBg = mActivity.getResources()
						.getDimensionPixelSize(
								R.dimen.coverFlowRootHierarchyHeight);

				LinearLayout.LayoutParams lpBackgroundImage = new LinearLayout.LayoutParams(
						widthBg, heightBg, 1.0f);
				lpBackgroundImage.gravity = Gravity.CENTER;
				rlBackgroundImage.setLayoutParams(lpBackgroundImage);

				ImageView ivBackground = new ImageView(
						mActivity);

				RelativeLayout.LayoutParams ivBgLp = new RelativeLayout.LayoutParams(
						widthBg, heightBg);
				ivBgLp
						.addRule(RelativeLayout.CENTER_IN_PARENT,
								RelativeLayout.TRUE);
				ivBackground.setImageDrawable(mActivity
						.getResources().getDrawable(
								R.drawable.icon_bg_cat_n2));
				ivBackground.setScaleType(ScaleType.CENTER_INSIDE);
				ivBackground.setLayoutParams(ivBgLp);

				RelativeLayout.LayoutParams originalImageLp = new RelativeLayout.LayoutParams(
						width, height);
				originalImageLp.addRule(RelativeLayout.CENTER_IN_PARENT,
						RelativeLayout.TRUE);
				// Replaces the LinearLayout params set above, because the image's parent is now
				// the RelativeLayout.
				originalImage.setLayoutParams(originalImageLp);

				rlBackgroundImage.addView(ivBackground);
				rlBackgroundImage.addView(originalImage);

				llCover.addView(rlBackgroundImage);
			}
			// it's root category,
			else {
				llCover.addView(originalImage);
			}
			// Label goes under the image because llCover is vertical.
			llCover.addView(tvLabelCover);

			cfItemWrapper = new CoverFlowItemWrapper(currentImage, tvLabelCover,
					originalImage, llCover);
			mListOfWrapper.put(position, cfItemWrapper);

		} else if (cfItemWrapper.getIvCover() != originalImage) {
			// The image view replaced by forceRefreshView takes the place of the former one in
			// the layout, with its layout params.
			ImageView formerImage = cfItemWrapper.getIvCover();
			ViewGroup formerParent = (ViewGroup) formerImage.getParent();
			originalImage.setScaleType(ScaleType.CENTER_INSIDE);
			formerParent.addView(originalImage, formerParent.indexOfChild(formerImage), formerImage.getLayoutParams());
			formerParent.removeView(formerImage);
		}
		// Label, image and wrapper data are refreshed on every call, while the layout is only
		// built once per position.
		cfItemWrapper.getCfTvLabel().setText(currentImage.getLabel());
		cfItemWrapper.setCfImage(currentImage);
		cfItemWrapper.setIvCover(originalImage);

		return cfItemWrapper.getLlCover();
	}

	/**
	 * Init the list of view, before calling the getView function
	 */
	public void initListOfViews() {
		// Replaces any earlier map, so each call builds a new image view and starts a new download
		// for every item.
		mListOfViews = new HashMap<String, ImageView>();
		for (CoverFlowImage cfImg : mListOfCFImages) {

			ImageView theImage = new ImageView(mActivity);

			// Square size by default; root-hierarchy items use the separate width and height
			// below.
			int width = theImage.getResources().getDimensionPixelSize(
					R.dimen.coverFlowHierarchyEdge);
			int height = width;
			int defaultResId = R.drawable.bg_defaultproduct;
			String imageUrl = cfImg.getImageUrl();

			if (isRootHierarchy) {
				// get the size of the image resources to scale if a category
				// is root hierarchy.
				width = mActivity.getResources().getDimensionPixelSize(
						R.dimen.coverFlowRootHierarchyWidth);

				height = mActivity
						.getResources()
						.getDimensionPixelSize(
								R.dimen.coverFlowRootHierarchyHeight);
			}
			theImage
					.setLayoutParams(new LinearLayout.LayoutParams(width,
							height));
			// Loads the image asynchronously into theImage, using bg_defaultproduct as the default
			// image and the given size for the image specs.
			BitmapDownloader
					.getInstance(Constants.BMP_DL_INSTANCE_HIERARCHY.intValue())
					.get(
							theImage,
							imageUrl,
							new DraleraApplication.HierarchyImageSpecs(
									defaultResId, width, height),
							mActivity.getHandler(),
							DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);
			// A duplicate associated id replaces the earlier view, so items with the same id share
			// one entry.
			mListOfViews.put(cfImg.getAssociatedId(), theImage);
		}
	}

	/**
	 * Force view refresh for a cfImage, used to replace the old image into
	 * hierarchy by the new one
	 * 
	 * @param cfImgToRefresh
	 *            : CoverFlowImage to refresh
	 */
	public void forceRefreshView(CoverFlowImage cfImgToRefresh) {
		if (cfImgToRefresh != null) {

			ImageView theImage = new ImageView(mActivity);

			int width = theImage.getResources().getDimensionPixelSize(
					R.dimen.coverFlowHierarchyEdge);
			int height = width;
			int defaultResId = R.drawable.bg_defaultproduct;
			String imageUrl = cfImgToRefresh.getImageUrl();

			if (isRootHierarchy) {
				// get the size of the image resources to scale if a category
				// is root hierarchy.
				width = mActivity.getResources().getDimensionPixelSize(
						R.dimen.coverFlowRootHierarchyWidth);

				height = mActivity
						.getResources()
						.getDimensionPixelSize(
								R.dimen.coverFlowRootHierarchyHeight);
			}
			theImage
					.setLayoutParams(new LinearLayout.LayoutParams(width,
							height));
			BitmapDownloader
					.getInstance(Constants.BMP_DL_INSTANCE_HIERARCHY.intValue())
					.get(
							theImage,
							imageUrl,
							new DraleraApplication.HierarchyImageSpecs(
									defaultResId, width, height),
							mActivity.getHandler(),
							DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);
			// Replaces the view for this id; getView puts it in the place of the former one in a
			// wrapper built earlier.
			mListOfViews.put(cfImgToRefresh.getAssociatedId(), theImage);
		}
	}
}
