/*
 * Base list screen that puts a loading layout in the list's empty view while items are fetched,
 * then swaps in an empty-state layout once synchronization leaves the filtered items empty.
 * Subclasses change that layout through getEmptyViewLayoutResourceId.
 */
package lu.dralera;

import android.view.LayoutInflater;
import android.view.View;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.WrappedSmartListActivity;

/**
 * An abstract {@link WrappedSmartListActivity activity} specific to the Dralera application.
 */
public abstract class DraleraListActivity
    extends WrappedSmartListActivity<TitleBar.TitleBarAggregate>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent
{

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    // Set after super so the loading layout replaces any empty view the base class installed.
    setLoadingList(R.layout.list_loading);
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    super.onSynchronizeDisplayObjects();
    // Posted to the UI thread because it changes views; the loading view stays if items exist.
    runOnUiThread(new Runnable()
    {

      @Override
      public void run()
      {
        setEmptyListIfEmpty();
      }
    });
  }

  protected final boolean isEmpty()
  {
    return getFilteredObjects().size() <= 0;
  }

  protected final void setEmptyListIfEmpty()
  {
    if (isEmpty() == true)
    {
      setEmptyList();
    }
  }

  protected void setEmptyList()
  {
    final LayoutInflater layoutInflater = LayoutInflater.from(this);
    final View layout = layoutInflater.inflate(getEmptyViewLayoutResourceId(), null);
    getWrappedListView().setEmptyView(layout);
  }

  /**
   * Override to show a screen-specific empty layout; the default is list_empty.
   */
  protected int getEmptyViewLayoutResourceId()
  {
    return R.layout.list_empty;
  }

  private void setLoadingList(int contentResourceId)
  {
    final LayoutInflater layoutInflater = LayoutInflater.from(this);
    final View layout = layoutInflater.inflate(contentResourceId, null);
    getWrappedListView().setEmptyView(layout);
  }

}
