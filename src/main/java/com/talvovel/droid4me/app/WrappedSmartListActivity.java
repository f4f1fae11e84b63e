package com.talvovel.droid4me.app;

import java.util.List;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.menu.MenuCommand;
import com.talvovel.droid4me.ui.SimpleWrappedListView;
import com.talvovel.droid4me.ui.WrappedListView;

/**
 * A {@link SmartActivity} which displays a list of {@link SmartAdapters.BusinessViewWrapper business object wrappers}:
 * it is the provider of its {@link WrappedListView}, and every row is created, bound and reacts through its wrapper.
 */
public abstract class WrappedSmartListActivity<AggregateClass>
    extends SmartActivity<AggregateClass>
    implements DetailsProvider.ForList<SmartAdapters.BusinessViewWrapper<?>, View>
{

  /**
   * Null until onRetrieveDisplayObjects() runs. The life cycle methods and getFilteredObjects()
   * below rely on it being set.
   */
  private WrappedListView<SmartAdapters.BusinessViewWrapper<?>, ListView, View> wrappedListView;

  private ViewGroup contentLayout;

  /**
   * @return the wrapped list, once {@link #onRetrieveDisplayObjects()} has run
   */
  public WrappedListView<SmartAdapters.BusinessViewWrapper<?>, ListView, View> getWrappedListView()
  {
    return wrappedListView;
  }

  /**
   * Creates the wrapped list, at the beginning of {@link #onRetrieveDisplayObjects()}.
   */
  protected WrappedListView<SmartAdapters.BusinessViewWrapper<?>, ListView, View> computeWrappedListView()
  {
    return new SimpleWrappedListView<SmartAdapters.BusinessViewWrapper<?>, View>(this, this);
  }

  /**
   * @return the root layout of the activity, which wraps the list
   */
  public ViewGroup getWrapperLayout()
  {
    return contentLayout;
  }

  public List<? extends SmartAdapters.BusinessViewWrapper<?>> getFilteredObjects()
  {
    return wrappedListView.getFilteredObjects();
  }

  /**
   * @return the commands of the contextual menu of the given row, or {@code null} if it has none
   */
  protected List<MenuCommand<SmartAdapters.BusinessViewWrapper<?>>> getContextualMenuCommands(
      SmartAdapters.BusinessViewWrapper<?> businessObject)
  {
    return null;
  }

  /**
   * Creates the wrapped list and its layout, which becomes the content view; a click or a selection on a row starts
   * the intent that its wrapper computes, or else is given to the wrapper.
   */
  public void onRetrieveDisplayObjects()
  {
    wrappedListView = computeWrappedListView();
    // Clicks, selections and wipes all go through onInternalEvent(); they differ only by their
    // ObjectEvent.
    wrappedListView.setOnEventObjectListener(new WrappedListView.OnEventObjectListener<SmartAdapters.BusinessViewWrapper<?>>()
    {

      public void onClickedObject(View view, SmartAdapters.BusinessViewWrapper<?> clickedObject, int position)
      {
        onInternalEvent(view, clickedObject, SmartAdapters.ObjectEvent.Clicked, position);
      }

      public void onSelectedObject(View view, SmartAdapters.BusinessViewWrapper<?> selectedObject, int position)
      {
        onInternalEvent(view, selectedObject, SmartAdapters.ObjectEvent.Selected, position);
      }

      public boolean onWipedObject(View view, SmartAdapters.BusinessViewWrapper<?> wipedObject, boolean fromLeftToRight,
          int position)
      {
        // Only a wipe reports whether it was handled; for clicks and selections the result is
        // dropped.
        return onInternalEvent(view, wipedObject, fromLeftToRight == true ? SmartAdapters.ObjectEvent.WipedLeftToRight
            : SmartAdapters.ObjectEvent.WipedRightToLeft, position);
      }

    });
    contentLayout = wrappedListView.createWrapperLayout(this);
    wrappedListView.onRetrieveDisplayObjects();
    setContentView(contentLayout);
  }

  private boolean onInternalEvent(View view, SmartAdapters.BusinessViewWrapper<?> businessObject,
      SmartAdapters.ObjectEvent objectEvent, int position)
  {
    // A disabled list ignores every event and reports it unhandled, before the wrapper is asked
    // anything.
    if (wrappedListView.getListView().isEnabled() == false)
    {
      return false;
    }
    final Intent intent;
    // A failing wrapper does not reach the list: the throwable is logged and the event counted as
    // unhandled.
    try
    {
      intent = businessObject.computeIntent(this, view, objectEvent, position);
    }
    catch (Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("The computing of the intent related to the business object with id '" + getObjectId(businessObject)
            + "' and for the UI event '" + objectEvent + "' failed; not taken into account", throwable);
      }
      return false;
    }
    // An intent takes precedence: onObjectEvent() is then never called for this event.
    if (intent != null)
    {
      try
      {
        startActivity(intent);
      }
      catch (ActivityNotFoundException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Could not start the activity computed for the business object with id '"
              + getObjectId(businessObject) + "'", exception);
        }
      }
      // Reported as handled even when no activity matched the intent; that failure is only logged.
      return true;
    }
    try
    {
      // Reached only when the wrapper computed no intent; its answer becomes the result.
      return businessObject.onObjectEvent(this, view, objectEvent, position);
    }
    catch (Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("The action related to the business object with id '" + getObjectId(businessObject)
            + "' and for the UI event '" + objectEvent + "' failed; not taken into account", throwable);
      }
      return false;
    }
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    wrappedListView.onRetrieveBusinessObjects();
  }

  /**
   * Invoked on the UI thread after each business objects retrieval: the list filters them.
   */
  @Override
  public void onBusinessObjectsRetrieved()
  {
    wrappedListView.onBusinessObjectsRetrieved();
  }

  public void onFulfillDisplayObjects()
  {
    wrappedListView.onFulfillDisplayObjects();
  }

  public void onSynchronizeDisplayObjects()
  {
    wrappedListView.onSynchronizeDisplayObjects();
  }

  /**
   * @return 1: every row has the same view type, unless overridden
   */
  public int getViewTypeCount()
  {
    // Raise it when the wrappers' getType() gives more than one value.
    return 1;
  }

  public String getBusinessObjectName(SmartAdapters.BusinessViewWrapper<?> businessObject)
  {
    return businessObject.getName();
  }

  /**
   * @return all the given rows
   */
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> getFilteredObjects(
      List<? extends SmartAdapters.BusinessViewWrapper<?>> fullObjectsList)
  {
    // No filtering by default: the list is returned as given, not copied.
    return fullObjectsList;
  }

  public long getObjectId(SmartAdapters.BusinessViewWrapper<?> businessObject)
  {
    // Also used to name the row in the error logs of onInternalEvent().
    return businessObject.getId();
  }

  public boolean isEnabled(SmartAdapters.BusinessViewWrapper<?> businessObject)
  {
    return businessObject.isEnabled();
  }

  public int getViewType(SmartAdapters.BusinessViewWrapper<?> businessObject, int position)
  {
    return businessObject.getType(position);
  }

  public View getNewView(SmartAdapters.BusinessViewWrapper<?> businessObject)
  {
    return businessObject.getNewView(this);
  }

  public void updateView(View view, SmartAdapters.BusinessViewWrapper<?> businessObject, int position)
  {
    businessObject.updateView(this, view, position);
  }

}
