package lu.dralera;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smarted;

/**
 * Gives every framework screen, unless it is {@link TitleBarDiscarded}, the title bar of the application (layout {@code title_bar}), shown
 * as the custom title of its window: a home button (to {@link MenuActivity}), the title, two actions and a refresh indicator.
 */
public class TitleBar
    implements ActivityController.Interceptor
{

  /**
   * Marks a screen which has no title bar.
   */
  public static interface TitleBarDiscarded
  {
  }

  /**
   * The views of the title bar of a screen.
   */
  public static class TitleBarAttributes
  {

    public final ImageView action1;

    public final ImageView action2;

    private final View action1Block;

    private final View action2Block;

    private final TextView title;

    private final View refreshBlock;

    /**
     * Built through TitleBarAggregate.getAttributes(), once the title_bar layout is the window's
     * custom title; before that, these lookups find nothing.
     */
    protected TitleBarAttributes(final TitleBarAggregate aggregate)
    {
      final Activity activity = aggregate.getActivity();
      title = (TextView) activity.findViewById(R.id.titleBarTitleText);
      action1 = (ImageView) activity.findViewById(R.id.titleBarAction1);
      action1Block = activity.findViewById(R.id.titleBarAction1Block);
      action2 = (ImageView) activity.findViewById(R.id.titleBarAction2);
      action2Block = activity.findViewById(R.id.titleBarAction2Block);
      refreshBlock = activity.findViewById(R.id.titleBarRefreshBlock);
      // A signed-in user has a title bar of another colour
      if (SigninActivity.getEmail(PreferenceManager.getDefaultSharedPreferences(activity)) != null)
      {
        activity.findViewById(R.id.titleBar).setBackgroundResource(R.drawable.title_bar_authenticated_background);
      }
      final View homeBlock = activity.findViewById(R.id.titleBarHomeBlock);
      // The home screen has no home button
      if (aggregate.homeActivityIntent.getComponent().getClassName().equals(activity.getClass().getName()) == true)
      {
        homeBlock.setVisibility(View.GONE);
      }
      else
      {
        activity.findViewById(R.id.titleBarHome).setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view)
          {
            aggregate.goToHomeActivity();
          }
        });
      }
      title.setText(activity.getTitle());
      // Both actions and the refresh indicator start hidden until the screen sets them.
      setShowAction1(-1, null);
      setShowAction2(-1, null);
      toggleRefresh(false);
    }

    public void setTitle(String text)
    {
      title.setText(text);
    }

    /**
     * Shows the first action with the given image, or hides it when the image is -1.
     */
    public void setShowAction1(int imageResourceId, View.OnClickListener onClickListener)
    {
      setShowAction(action1Block, action1, imageResourceId, onClickListener);
    }

    /**
     * Shows the second action with the given image, or hides it when the image is -1.
     */
    public void setShowAction2(int imageResourceId, View.OnClickListener onClickListener)
    {
      setShowAction(action2Block, action2, imageResourceId, onClickListener);
    }

    /**
     * Shows or hides the refresh indicator.
     */
    public void toggleRefresh(boolean refreshing)
    {
      refreshBlock.setVisibility(refreshing == true ? View.VISIBLE : View.GONE);
    }

    private void setShowAction(View block, ImageView action, int imageResourceId, View.OnClickListener onClickListener)
    {
      // -1 hides the action. Its listener is dropped too, so a hidden action cannot fire an
      // earlier listener.
      if (imageResourceId == -1)
      {
        block.setVisibility(View.GONE);
        action.setOnClickListener(null);
      }
      else
      {
        action.setImageResource(imageResourceId);
        action.setOnClickListener(onClickListener);
        // The block is shown only after the image and the listener are in place.
        block.setVisibility(View.VISIBLE);
      }
    }

  }

  /**
   * The title bar of a screen; it listens to the screen's loading intents to show the refresh indicator.
   */
  public static class TitleBarAggregate
      implements AppPublics.BroadcastListener
  {

    private final Activity activity;

    private final boolean customTitleSupported;

    private final Intent homeActivityIntent;

    private TitleBarAttributes attributes;

    /**
     * @param customTitleSupported
     *          whether the window of the activity accepted the custom title
     * @param homeActivityIntent
     *          the intent of the home screen, launched by the home button
     */
    public TitleBarAggregate(Activity activity, boolean customTitleSupported, Intent homeActivityIntent)
    {
      this.activity = activity;
      this.customTitleSupported = customTitleSupported;
      this.homeActivityIntent = homeActivityIntent;
    }

    public Activity getActivity()
    {
      return activity;
    }

    /**
     * @return the title bar's views, looked up the first time, once the screen's content is set
     */
    public TitleBarAttributes getAttributes()
    {
      // Built on first use; every later call returns the same views.
      if (attributes == null)
      {
        attributes = new TitleBarAttributes(this);
      }
      return attributes;
    }

    /**
     * Goes back to the home screen, closing the screens above it.
     */
    public void goToHomeActivity()
    {
      // The stored intent is copied, so the added flag does not stick to it. CLEAR_TOP returns to
      // the existing home screen and closes the screens above it.
      activity.startActivity(new Intent(homeActivityIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public IntentFilter getIntentFilter()
    {
      return new IntentFilter(AppPublics.UI_LOAD_ACTION);
    }

    public void onReceive(Intent intent)
    {
      // Every screen's loading intents share one action. Only those carrying this activity's
      // identity hash code toggle this bar.
      if (AppPublics.UI_LOAD_ACTION.equals(intent.getAction()) == true
          && intent.getIntExtra(AppPublics.UI_LOAD_ACTION_ACTIVITY, 0) == System.identityHashCode(activity))
      {
        getAttributes().toggleRefresh(intent.getBooleanExtra(AppPublics.UI_LOAD_ACTION_LOADING, false));
      }
    }

    /**
     * Sets the title bar once the screen's content is set, and builds its views, so that its title and home button
     * show also on a screen which does not touch its title bar.
     */
    void onContentChanged()
    {
      // The bar is set up at most once per screen, because attributes is non-null afterwards.
      // Without custom title support it is never built here.
      if (customTitleSupported == true && attributes == null)
      {
        // The layout is given after the content is set, following the feature request made in
        // onCreate.
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        getAttributes();
      }
    }

  }

  protected TitleBarAggregate newTitleBarAggregate(Activity activity, Intent homeActivityIntent, boolean customTitleSupported)
  {
    return new TitleBarAggregate(activity, customTitleSupported, homeActivityIntent);
  }

  @SuppressWarnings("unchecked")
  public void onLifeCycleEvent(Activity activity, InterceptorEvent event)
  {
    // Only framework screens can hold an aggregate. A TitleBarDiscarded screen gets none.
    if (activity instanceof Smarted<?> == false || activity instanceof TitleBarDiscarded == true)
    {
      return;
    }
    final Smarted<TitleBarAggregate> smarted = (Smarted<TitleBarAggregate>) activity;
    if (event == InterceptorEvent.onCreate)
    {
      // The custom title must be asked for before the content is set
      final boolean customTitleSupported = activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      // MenuActivity is the home screen of every title bar.
      smarted.setAggregate(newTitleBarAggregate(activity, new Intent(activity, MenuActivity.class), customTitleSupported));
    }
    else if (event == InterceptorEvent.onContentChanged && smarted.getAggregate() != null)
    {
      // A screen whose aggregate was never set in onCreate is skipped.
      smarted.getAggregate().onContentChanged();
    }
  }

}
