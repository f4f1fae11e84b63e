package lu.dralera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import lu.dralera.R;

/**
 * A slider view
 */
public class SliderView extends LinearLayout implements View.OnClickListener {

	private Context mContext;

	private ViewGroup mLlBackground;

	private ViewGroup mLlSliderShown;

	private LinearLayout mLlSlider;

	private LinearLayout mLlSliderHidden;

	private final float mPercentSlider;

	private LayoutInflater mInflater;

	private boolean mIsSliderShown;

	private View mBtActivatingSlider;

	private SliderListener mSliderListener;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            : the context
	 * @param attrs
	 *            : attributeSet
	 */
	public SliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
				R.styleable.SliderView);

		// -1 marks an absent id and makes preInit skip all setup.
		int idMainLayout = styledAttributes.getResourceId(R.styleable.SliderView_mainLayout, -1);
		int idSliderLayout = styledAttributes.getResourceId(R.styleable.SliderView_sliderLayout, -1);
		// Fraction of the width the shown slider part takes, 0 to 1; 0.8 when the attribute is
		// absent.
		mPercentSlider = styledAttributes.getFloat(R.styleable.SliderView_percentSlider, 0.8f);
		styledAttributes.recycle();

		preInit(context, idMainLayout, idSliderLayout);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            : the context
	 */
	public SliderView(Context context) {
		super(context);
		mPercentSlider = 0.8f;
		// With both ids at -1 preInit does nothing, so the layouts must be supplied later and init
		// called for the view to be built.
		preInit(context, -1, -1);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            : the context
	 * @param mainLayout
	 *            : the main layout
	 * @param sliderLayout
	 *            : the slider hidden layout
	 * @param percentageSlider
	 *            : the percentage of the page slider
	 */
	public SliderView(Context context, ViewGroup mainLayout,
			ViewGroup sliderLayout, float percentageSlider) {
		super(context);
		mPercentSlider = percentageSlider;
		preInit(context, mainLayout, sliderLayout);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            : the context
	 * @param mainLayout
	 *            : the main layout
	 * @param idSliderLayout
	 *            : id of the slider hidden layout
	 * @param percentageSlider
	 *            : the percentage of the page slider
	 */
	public SliderView(Context context, ViewGroup mainLayout,
			int idSliderLayout, float percentageSlider) {
		super(context);
		mPercentSlider = percentageSlider;
		preInit(context, mainLayout, idSliderLayout);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            : the context
	 * @param idMainLayout
	 *            : id of the main layout
	 * @param idSliderLayout
	 *            : id of the slider hidden layout
	 * @param percentageSlider
	 *            : the percentage of the page slider
	 */
	public SliderView(Context context, int idMainLayout, int idSliderLayout,
			float percentageSlider) {
		super(context);
		mPercentSlider = percentageSlider;
		preInit(context, idMainLayout, idSliderLayout);
	}

	/**
	 * Slider fraction as a whole percentage, truncated: 0.8f gives 80.
	 */
	private int getPercentSlider() {
		return new Float(mPercentSlider * 100).intValue();
	}

	/**
	 * get the slider listener
	 * 
	 * @return the slider listener
	 */
	public SliderListener getSliderListener() {
		return mSliderListener;
	}

	/**
	 * set the slider listener
	 * 
	 * @param sliderListener
	 *            the listener for the slider
	 */
	public void setSliderListener(SliderListener sliderListener) {
		mSliderListener = sliderListener;
	}

	/**
	 * Retrieve the main layout ViewGroup
	 * 
	 * @return the main layout
	 */
	public ViewGroup getLayoutBackground() {
		return mLlBackground;
	}

	/**
	 * Set the main layout
	 * 
	 * @param layout
	 *            : the main layout
	 */
	public void setLayoutBackground(ViewGroup layout) {
		mLlBackground = layout;
	}

	/**
	 * Retrieve the slider hidden layout ViewGroup
	 * 
	 * @return the slider hidden layout
	 */
	public ViewGroup getLayoutSlider() {
		return mLlSliderShown;
	}

	/**
	 * Set the sliderHidden layout
	 * 
	 * @param layout
	 *            : the sliderHidden layout
	 */
	public void setLayoutSlider(ViewGroup layout) {
		mLlSliderShown = layout;
	}

	/**
	 * A flag indicated whether the slider is shown
	 * 
	 * @return a boolean
	 */
	public boolean isSliderShown() {
		return mIsSliderShown;
	}

	/**
	 * Set the button that activate the slider
	 * 
	 * @param buttonActivating
	 *            a button that activate the slider
	 */
	public void setButtonActivatingSlider(View buttonActivating) {
		mBtActivatingSlider = buttonActivating;
		// This view becomes the button's click listener, so any listener set on the button earlier
		// is replaced.
		mBtActivatingSlider.setOnClickListener(this);
	}

	/**
	 * Get the button activating the slider
	 * 
	 * @return buttonActivating a button that activate the slider
	 */
	public View getButtonActivatingSlider() {
		return mBtActivatingSlider;
	}

	/**
	 * Toggle the slider from hidden to shown and vice versa
	 */
	public void toggleSlider() {
		if (mIsSliderShown) {
			hideSlider();
		} else {
			showSlider();
		}
	}

	/**
	 * Same behaviour as toggleSlider, so a button click toggles the slider.
	 */
	@Override
	public void onClick(View v) {
		if (mIsSliderShown) {
			hideSlider();
		} else {
			showSlider();
		}
	}

	public void preInit(Context context, ViewGroup llMain,
			ViewGroup llSliderShown) {
		mContext = context;
		setOrientation(HORIZONTAL);
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Get the views
		mLlBackground = llMain;
		mLlSliderShown = llSliderShown;

		init(mContext);
	}

	public void preInit(Context context, ViewGroup llMain, int sliderLayoutId) {
		mContext = context;
		setOrientation(HORIZONTAL);
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Get the views
		mLlBackground = llMain;
		// Inflated with this view as parent only for layout params; attachToRoot is false so init
		// can add it to the slider row itself.
		mLlSliderShown = (ViewGroup) mInflater.inflate(sliderLayoutId, this,
				false);

		init(mContext);
	}

	/**
	 * preinit the views
	 */
	public void preInit(Context context, int mainLayoutId, int sliderLayoutId) {
		// Nothing to do until both layout ids are given
		if (mainLayoutId != -1 && sliderLayoutId != -1) {

			mContext = context;
			setOrientation(HORIZONTAL);
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Get the views

			mLlSliderShown = (ViewGroup) mInflater.inflate(sliderLayoutId,
					this, false);
			// Both layouts are inflated without being attached; init adds them in its own order.
			mLlBackground = (ViewGroup) mInflater.inflate(mainLayoutId, this,
					false);

			init(context);
		}

	}

	/**
	 * Builds the hierarchy only when both the slider and background layouts are set; otherwise it
	 * does nothing and the view stays empty.
	 */
	public void init(Context context) {
		// Check if view are initialized
		if (mLlSliderShown != null && mLlBackground != null) {

			// Set the layout of this view : not too thin
			setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			// New layout for the slider which take 100% of his parent
			mLlSlider = new LinearLayout(mContext);
			// Row holding the hidden filler on the left and the shown part on the right, so the
			// shown part ends at the right edge of the row.
			LinearLayout.LayoutParams lpSlider = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mLlSlider.setLayoutParams(lpSlider);
			mLlSlider.setOrientation(HORIZONTAL);

			// Define what percentage the slider need to fill
			LinearLayout.LayoutParams lpShownPart = new LinearLayout.LayoutParams(
					0, LayoutParams.FILL_PARENT, mPercentSlider);
			// Weights split the row: with 0.8 the shown part gets 80% of the width and the filler
			// 20%.
			LinearLayout.LayoutParams lpHiddenPart = new LinearLayout.LayoutParams(
					0, LayoutParams.FILL_PARENT, 1 - mPercentSlider);

			mLlSliderShown.setLayoutParams(lpShownPart);

			mLlSliderHidden = new LinearLayout(mContext);
			mLlSliderHidden.setLayoutParams(lpHiddenPart);
			// Add views to layout
			mLlSlider.addView(mLlSliderHidden);
			mLlSlider.addView(mLlSliderShown);

			// Everything starts invisible; the show animation's start listener makes the slider
			// visible again.
			mLlSlider.setVisibility(INVISIBLE);
			mLlSliderShown.setVisibility(INVISIBLE);
			mLlSliderHidden.setVisibility(INVISIBLE);

			// Slider row goes first and the background second in this horizontal layout; both fill
			// the parent's width.
			this.addView(mLlSlider);
			this.addView(mLlBackground);

			// Animate to hide the slider in first
			Animation animation = createTranslateAnimation(0f, -100f, 0);
			animation.setAnimationListener(new SliderAnimationListener(
					mLlSlider, -100, true));
			mLlSlider.startAnimation(animation);

			mIsSliderShown = false;
		}
	}

	/**
	 * Show the slider parts
	 */
	public void showSlider() {
		// Set before the animation runs, so a second toggle during the animation goes the other
		// way right away.
		mIsSliderShown = true;

		if (mSliderListener != null) {
			mSliderListener.onBeforeShowSlider();
		}

		// Animation of slider
		Animation animation = createTranslateAnimation(0f, mPercentSlider, 500);
		// At the end the slider keeps a left margin of (percent - 100)% of its width, e.g. 80
		// gives -20%.
		animation.setAnimationListener(new SliderAnimationListener(mLlSlider,
				getPercentSlider() - 100, false));

		// Animation of the background
		Animation animationBack = createTranslateAnimation(0f, mPercentSlider,
				500);
		// At the end the background's margin is reset to 0 and it keeps its measured size.
		animationBack.setAnimationListener(new BackAnimationListener(
				mLlBackground, 0));

		mLlSlider.startAnimation(animation);
		mLlBackground.startAnimation(animationBack);
	}

	/**
	 * Hide the slider parts
	 */
	public void hideSlider() {
		mIsSliderShown = false;

		if (mSliderListener != null) {
			mSliderListener.onBeforeHideSlider();
		}

		// Animation of slider
		Animation animation = createTranslateAnimation(0f, -mPercentSlider, 500);
		// At the end the slider is kept fully off to the left, as after init.
		animation.setAnimationListener(new SliderAnimationListener(mLlSlider,
				-100, true));

		// Animation of background
		Animation animationBack = createTranslateAnimation(0f, -mPercentSlider,
				500);
		animationBack.setAnimationListener(new BackAnimationListener(
				mLlBackground, 0));

		mLlSlider.startAnimation(animation);
		mLlBackground.startAnimation(animationBack);
	}

	/*
	 * fromX : where the view begin to move toX : where the view go at the
	 * end of the animation duration : milliseconds long the animation take to
	 * finish.
	 */
	private Animation createTranslateAnimation(float fromX, float toX,
			int duration) {
		// All values are fractions of the animated view's own width; the vertical position stays
		// fixed.
		Animation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, fromX,
				TranslateAnimation.RELATIVE_TO_SELF, toX,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

		animation.setDuration(duration);
		animation.setInterpolator(AnimationUtils.loadInterpolator(mContext,
				android.R.anim.decelerate_interpolator));
		return animation;
	}

	/**
	 * Once the animation ends, replaces it with a left margin so the final position stays in
	 * place; the margin is percentageTranslate percent of the measured width.
	 */
	private class BackAnimationListener implements Animation.AnimationListener {

		public BackAnimationListener(View v, int percent) {
			mView = v;
			percentageTranslate = percent;
		}

		View mView;

		int percentageTranslate;

		public void onAnimationEnd(Animation animation) {
			int width = mView.getMeasuredWidth();
			int height = mView.getMeasuredHeight();

			// Integer arithmetic truncates: -20 percent of 1080 px gives -216.
			int translateVal = percentageTranslate * width / 100;

			// Cleared before new layout params are set, so the translation is not drawn on top of
			// the new margin.
			mView.clearAnimation();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					width, height);
			layoutParams.setMargins(translateVal, 0, 0, 0);
			mView.setLayoutParams(layoutParams);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	}

	/**
	 * Same as BackAnimationListener, plus visibility changes and the listener's after-show and
	 * after-hide callbacks.
	 */
	private class SliderAnimationListener implements Animation.AnimationListener {

		public SliderAnimationListener(View v, int percent, boolean isHiding) {
			mView = v;
			percentageTranslate = percent;
			mIsHiding = isHiding;
		}

		boolean mIsHiding;

		View mView;

		int percentageTranslate;

		public void onAnimationEnd(Animation animation) {
			int width = mView.getMeasuredWidth();
			int height = mView.getMeasuredHeight();

			int translateVal = percentageTranslate * width / 100;

			mView.clearAnimation();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					width, height);
			layoutParams.setMargins(translateVal, 0, 0, 0);
			mView.setLayoutParams(layoutParams);

			// Options for hiding slider
			if (mIsHiding) {
				// Hides only the row and the shown part; the filler stays invisible from init
				// onward.
				mLlSlider.setVisibility(INVISIBLE);
				mLlSliderShown.setVisibility(INVISIBLE);
				if (mSliderListener != null) {
					mSliderListener.onAfterHideSlider();
				}
			}
			// Options for showing silder
			else {
				if (mSliderListener != null) {
					mSliderListener.onAfterShowSlider();
				}
			}

		}

		public void onAnimationRepeat(Animation animation) {
		}

		/**
		 * Made visible when the show animation starts, so the slider can be seen while it moves.
		 */
		public void onAnimationStart(Animation animation) {
			if (!mIsHiding) {
				mLlSlider.setVisibility(VISIBLE);
				mLlSliderShown.setVisibility(VISIBLE);
			}
		}
	}

	public static interface SliderListener {

		/**
		 * A method called before the slider is show Note: you can do whatever
		 * action and the slider will be shown right after
		 */
		void onBeforeShowSlider();

		/**
		 * A method called before the slider is hidden Note: you can do whatever
		 * action and the slider will be hidden right after
		 */
		void onBeforeHideSlider();

		/**
		 * A method called once the slider is shown
		 */
		void onAfterShowSlider();

		/**
		 * A method called once the slider is hidden
		 */
		void onAfterHideSlider();

	}

}
