/*
 * Adds a refresh header at position 0 of the list and moves it through four states held in
 * refreshState. At rest it is TAP_TO_REFRESH. It becomes PULL_TO_REFRESH while the user drags the
 * header partly into view, and RELEASE_TO_REFRESH once the header's top reaches the list's top.
 * refresh() sets REFRESHING and calls the listener. The scroll listener switches between the two
 * pull states during a drag, and the touch handler acts when the finger lifts. resetHeader()
 * together with setSelection(1) returns to rest by hiding the header above the first row again.
 */
package lu.dralera.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.ui.SimpleWrappedListView;

import lu.dralera.R;

/**
 * A wrapped list whose first row is a header which asks for a refresh: the user pulls the list down until the header shows
 * whole and releases it, or taps the header while it reads "tap to refresh". The list hides the header again when
 * {@link #completeRefresh()} is invoked.
 */
public class PullToRefreshWrappedListView<BusinessObjectClass, ViewClass>
    extends SimpleWrappedListView<BusinessObjectClass, ViewClass>
{

  /**
   * Told when the user asks for a refresh.
   */
  public interface OnRefreshListener
  {

    void onRefresh();

  }

  private static final int TAP_TO_REFRESH = 1;

  private static final int PULL_TO_REFRESH = 2;

  private static final int RELEASE_TO_REFRESH = 3;

  private static final int REFRESHING = 4;

  private OnRefreshListener onRefreshListener;

  private View refreshView;

  private TextView refreshViewText;

  private ImageView refreshViewImage;

  private ProgressBar refreshViewProgress;

  private RotateAnimation flipAnimation;

  private RotateAnimation reverseFlipAnimation;

  /**
   * Only refresh() sets REFRESHING, and while it holds, onScroll and onTouchEvent ignore events,
   * so only completeRefresh() brings the header back to rest.
   */
  private int refreshState = TAP_TO_REFRESH;

  /**
   * The last state given to onScrollStateChanged; onScroll reads it to tell a finger drag from a
   * fling.
   */
  private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

  public PullToRefreshWrappedListView(Activity activity, DetailsProvider.ForList<BusinessObjectClass, ViewClass> forListProvider)
  {
    super(activity, forListProvider);
  }

  public void setOnRefreshListener(OnRefreshListener onRefreshListener)
  {
    this.onRefreshListener = onRefreshListener;
  }

  /**
   * Ends the refresh in progress, if any: the header reads "tap to refresh" again, and scrolls out of sight.
   */
  public void completeRefresh()
  {
    resetHeader();
    final ListView listView = getListView();
    // Scrolls only when the header row is at least partly visible, so a user scrolled further down
    // keeps their place; position 1 is the first row after the header.
    if (listView != null && listView.getFirstVisiblePosition() == 0)
    {
      listView.setSelection(1);
    }
  }

  /**
   * The list view starts with the refresh header, before the other header views.
   */
  @Override
  protected ListView computeListView(Activity activity)
  {
    final ListView listView = new ListView(activity)
    {

      @Override
      protected void onAttachedToWindow()
      {
        super.onAttachedToWindow();
        // Starts with row 1 at the top, which keeps the header hidden above it until the user
        // pulls it down.
        setSelection(1);
      }

      @Override
      public boolean onTouchEvent(MotionEvent event)
      {
        // Only a finger lift while the header row is visible and no refresh runs can start or
        // cancel a refresh; the event still reaches the ListView so its own scrolling and clicks
        // keep working.
        if (event.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0 && refreshState != REFRESHING)
        {
          if (refreshState == RELEASE_TO_REFRESH)
          {
            refresh();
          }
          else if (refreshState == PULL_TO_REFRESH)
          {
            // Not pulled far enough: the header goes out of sight again
            resetHeader();
            setSelection(1);
          }
        }
        return super.onTouchEvent(event);
      }

    };

    // Turns the arrow half a turn about its own centre in 250 ms, and setFillAfter keeps the
    // turned pose afterwards; reverseFlipAnimation turns it back upright.
    flipAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    flipAnimation.setInterpolator(new LinearInterpolator());
    flipAnimation.setDuration(250);
    flipAnimation.setFillAfter(true);
    reverseFlipAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    reverseFlipAnimation.setInterpolator(new LinearInterpolator());
    reverseFlipAnimation.setDuration(250);
    reverseFlipAnimation.setFillAfter(true);

    refreshView = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh_header, listView, false);
    refreshViewText = (TextView) refreshView.findViewById(R.id.pull_to_refresh_text);
    refreshViewImage = (ImageView) refreshView.findViewById(R.id.pull_to_refresh_image);
    refreshViewProgress = (ProgressBar) refreshView.findViewById(R.id.pull_to_refresh_progress);
    refreshView.setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View view)
      {
        if (refreshState == TAP_TO_REFRESH)
        {
          refresh();
        }
      }

    });
    // Added as not selectable so it is no item the user can select; being added here it is
    // position 0, which the firstVisibleItem checks and setSelection(1) rely on.
    listView.addHeaderView(refreshView, null, false);

    listView.setOnScrollListener(new AbsListView.OnScrollListener()
    {

      public void onScrollStateChanged(AbsListView view, int newScrollState)
      {
        scrollState = newScrollState;
      }

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
      {
        if (refreshState == REFRESHING)
        {
          return;
        }
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
        {
          if (firstVisibleItem == 0)
          {
            // The header asks to be released once it shows whole
            if (refreshView.getTop() >= 0 && refreshState != RELEASE_TO_REFRESH)
            {
              refreshViewText.setText(R.string.pulltorefresh_release);
              refreshViewImage.clearAnimation();
              refreshViewImage.startAnimation(flipAnimation);
              refreshState = RELEASE_TO_REFRESH;
            }
            else if (refreshView.getTop() < 0 && refreshState != PULL_TO_REFRESH)
            {
              refreshViewText.setText(R.string.pulltorefresh_pull);
              // The arrow is flipped back only when it had been turned, that is when coming from
              // RELEASE_TO_REFRESH; coming from TAP_TO_REFRESH it is already upright.
              if (refreshState == RELEASE_TO_REFRESH)
              {
                refreshViewImage.clearAnimation();
                refreshViewImage.startAnimation(reverseFlipAnimation);
              }
              refreshState = PULL_TO_REFRESH;
            }
          }
          else
          {
            // Scrolling the header fully out of view drops any pending pull state.
            resetHeader();
          }
        }
        else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && firstVisibleItem == 0)
        {
          // A fling does not pull the header: it stops before it
          view.setSelection(1);
        }
      }

    });
    return listView;
  }

  private void refresh()
  {
    // Set before the listener runs, so that scrolls and lifts during and after the callback are
    // ignored until completeRefresh().
    refreshState = REFRESHING;
    refreshViewImage.clearAnimation();
    // The spinning progress bar takes the arrow's place; resetHeader() swaps them back.
    refreshViewImage.setVisibility(View.GONE);
    refreshViewProgress.setVisibility(View.VISIBLE);
    refreshViewText.setText(R.string.pulltorefresh_refreshing);
    if (onRefreshListener != null)
    {
      onRefreshListener.onRefresh();
    }
  }

  private void resetHeader()
  {
    // Does nothing when already at rest, so the calls onScroll makes on every drag event below the
    // header cost no view updates.
    if (refreshState != TAP_TO_REFRESH)
    {
      refreshState = TAP_TO_REFRESH;
      refreshViewText.setText(R.string.pulltorefresh_tap);
      refreshViewImage.clearAnimation();
      refreshViewImage.setVisibility(View.VISIBLE);
      refreshViewProgress.setVisibility(View.GONE);
    }
  }

}
