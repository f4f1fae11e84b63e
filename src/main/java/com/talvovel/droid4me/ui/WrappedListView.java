package com.talvovel.droid4me.ui;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.menu.MenuCommand;

/**
 * Wraps a list view with its adapter, its empty view and the layouts around it, and runs the life cycle of the list
 * business objects through a {@link DetailsProvider.ForList}.
 * <p>
 * This is not a view: {@link #createWrapperLayout(Context)} builds the layout which should be displayed.
 * </p>
 */
public abstract class WrappedListView<BusinessObjectClass, ListViewClass extends AbsListView, ViewClass>
    implements LifeCycle
{

  /**
   * Is notified of the user interface events on the business objects of the list.
   */
  public interface OnEventObjectListener<BusinessObjectClass>
  {

    void onClickedObject(View view, BusinessObjectClass clickedObject, int position);

    void onSelectedObject(View view, BusinessObjectClass selectedObject, int position);

    boolean onWipedObject(View view, BusinessObjectClass wipedObject, boolean fromLeftToRight, int position);

  }

  /**
   * An adapter which displays the filtered business objects of a list, through its provider.
   * <p>
   * It keeps the filtered list which it has been notified of last, so that a retrieval running meanwhile does not
   * change its content.
   * </p>
   */
  public static class SmartAdapter<BusinessObjectClass, ViewClass>
      extends BaseAdapter
  {

    private final WrappedListView<BusinessObjectClass, ?, ViewClass> wrappedListView;

    private final DetailsProvider.ForList<BusinessObjectClass, ViewClass> forListProvider;

    /**
     * This stays null until the first notifyDataSetChanged(), so the list shows no row meanwhile.
     */
    private List<? extends BusinessObjectClass> objects;

    public SmartAdapter(WrappedListView<BusinessObjectClass, ?, ViewClass> wrappedListView,
        DetailsProvider.ForList<BusinessObjectClass, ViewClass> forListProvider)
    {
      this.wrappedListView = wrappedListView;
      this.forListProvider = forListProvider;
    }

    /**
     * Takes the current filtered business objects of the list, and redraws it.
     */
    @Override
    public void notifyDataSetChanged()
    {
      // The list is taken only here, so a retrieval changing the wrapper's objects shows nothing
      // until the next notification.
      objects = wrappedListView.getFilteredObjects();
      super.notifyDataSetChanged();
    }

    public int getCount()
    {
      return objects == null ? 0 : objects.size();
    }

    public BusinessObjectClass getItem(int position)
    {
      return objects.get(position);
    }

    public long getItemId(int position)
    {
      return forListProvider.getObjectId(getItem(position));
    }

    @Override
    public int getViewTypeCount()
    {
      return forListProvider.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position)
    {
      return forListProvider.getViewType(getItem(position), position);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
      // False makes the list ask isEnabled() for every row.
      return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
      return forListProvider.isEnabled(getItem(position));
    }

    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent)
    {
      final BusinessObjectClass businessObject = getItem(position);
      // A recycled view is bound again as it is, and only a missing one is created. The view type
      // keeps recycled views of the matching kind.
      final View view = convertView != null ? convertView : (View) forListProvider.getNewView(businessObject);
      forListProvider.updateView((ViewClass) view, businessObject, position);
      return view;
    }

  }

  /**
   * A header or footer view, kept until the list view exists.
   */
  private static final class HeaderFooterView
  {

    private final boolean header;

    private final boolean isSelectable;

    private final View view;

    private HeaderFooterView(boolean header, boolean isSelectable, View view)
    {
      this.header = header;
      this.isSelectable = isSelectable;
      this.view = view;
    }

  }

  protected static final Logger log = LoggerFactory.getInstance(WrappedListView.class);

  /**
   * The root layout, built by {@link #createWrapperLayout(Context)}.
   */
  protected ViewGroup wrapperLayout;

  /**
   * The layout which holds the list view and its empty view.
   */
  protected ViewGroup listWrapperLayout;

  private final Activity activity;

  private final DetailsProvider.ForList<BusinessObjectClass, ViewClass> forListProvider;

  private ListViewClass listView;

  private SmartAdapter<BusinessObjectClass, ViewClass> adapter;

  private OnEventObjectListener<BusinessObjectClass> onEventObjectListener;

  private View emptyView;

  /**
   * These are kept in the order they were added, until createWrapperLayout() runs.
   */
  private final List<HeaderFooterView> pendingHeaderFooterViews = new ArrayList<HeaderFooterView>();

  /**
   * This is never null once onRetrieveBusinessObjects() has run.
   */
  private List<? extends BusinessObjectClass> businessObjects;

  /**
   * This is null until the first filtering, and the adapter then shows no row.
   */
  private List<? extends BusinessObjectClass> filteredObjects;

  public WrappedListView(Activity activity, DetailsProvider.ForList<BusinessObjectClass, ViewClass> forListProvider)
  {
    this.activity = activity;
    this.forListProvider = forListProvider;
  }

  /**
   * Creates the list view, when the wrapper layout is created.
   */
  protected abstract ListViewClass computeListView(Activity activity);

  public Activity getActivity()
  {
    return activity;
  }

  public DetailsProvider.ForList<BusinessObjectClass, ViewClass> getForListProvider()
  {
    return forListProvider;
  }

  /**
   * @return {@code null} until {@link #createWrapperLayout(Context)} has been invoked
   */
  public ListViewClass getListView()
  {
    return listView;
  }

  public ViewGroup getListWrapperLayout()
  {
    return listWrapperLayout;
  }

  /**
   * Sets the adapter that the list will use, instead of the default one; it must be invoked before
   * {@link #onRetrieveDisplayObjects()}.
   */
  public void setAdapter(SmartAdapter<BusinessObjectClass, ViewClass> adapter)
  {
    this.adapter = adapter;
  }

  /**
   * The listener which receives the user interface events on the list business objects.
   */
  public void setOnEventObjectListener(OnEventObjectListener<BusinessObjectClass> onEventObjectListener)
  {
    this.onEventObjectListener = onEventObjectListener;
  }

  /**
   * Builds the list view, the layout which wraps it with its empty view, and the root layout which wraps the latter.
   * 
   * @return the root layout
   */
  public ViewGroup createWrapperLayout(Context context)
  {
    listView = computeListView(activity);
    listWrapperLayout = new FrameLayout(context);
    listWrapperLayout.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    final LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    // A zero height with weight 1 makes the list take all the height its siblings leave.
    linearLayout.addView(listWrapperLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    wrapperLayout = linearLayout;
    // Pending views are added in order, then forgotten so that a later call does not add them
    // twice.
    for (HeaderFooterView headerFooterView : pendingHeaderFooterViews)
    {
      addHeaderFooterView(headerFooterView);
    }
    pendingHeaderFooterViews.clear();
    return wrapperLayout;
  }

  /**
   * Adds a view which scrolls with the list rows, before or after them. The view is added once the list view exists.
   * 
   * @param header
   *          whether the view goes before the rows, or after them
   * @param isSelectable
   *          whether the view can be selected like a row
   */
  public void addHeaderFooterView(boolean header, boolean isSelectable, View view)
  {
    final HeaderFooterView headerFooterView = new HeaderFooterView(header, isSelectable, view);
    // Before createWrapperLayout(), the view waits in the pending list.
    if (listView == null)
    {
      pendingHeaderFooterViews.add(headerFooterView);
    }
    else
    {
      addHeaderFooterView(headerFooterView);
    }
  }

  private void addHeaderFooterView(HeaderFooterView headerFooterView)
  {
    // The list lays its headers and footers out with its own layout parameters: the size set for another layout is kept
    final ViewGroup.LayoutParams layoutParams = headerFooterView.view.getLayoutParams();
    // Only the width and height of a foreign layout parameter carry over.
    if (layoutParams != null && (layoutParams instanceof AbsListView.LayoutParams) == false)
    {
      headerFooterView.view.setLayoutParams(new AbsListView.LayoutParams(layoutParams.width, layoutParams.height));
    }
    if (headerFooterView.header == true)
    {
      ((ListView) listView).addHeaderView(headerFooterView.view, null, headerFooterView.isSelectable);
    }
    else
    {
      ((ListView) listView).addFooterView(headerFooterView.view, null, headerFooterView.isSelectable);
    }
  }

  /**
   * Displays the given view instead of the list while the list has no row; it replaces the previous empty view.
   */
  public void setEmptyView(View view)
  {
    // This requires createWrapperLayout() to have run, since it uses the list view and its layout.
    if (emptyView != null)
    {
      listWrapperLayout.removeView(emptyView);
    }
    emptyView = view;
    listWrapperLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // While the adapter has no row, the list hides itself and shows this view.
    listView.setEmptyView(view);
  }

  /**
   * @return the business objects which the list displays, or {@code null} before the first retrieval
   */
  public List<? extends BusinessObjectClass> getFilteredObjects()
  {
    return filteredObjects;
  }

  /**
   * Redraws the list rows; must be invoked from the UI thread.
   * 
   * @param filterAgain
   *          whether the business objects should be filtered again first
   */
  public void notifyDataSetChanged(boolean filterAgain)
  {
    // With false the rows are only redrawn, on the filtered objects already held.
    if (filterAgain == true)
    {
      // The business objects are null if no retrieval has run yet.
      filteredObjects = forListProvider.getFilteredObjects(businessObjects);
    }
    // The adapter exists only once onRetrieveDisplayObjects() has run.
    adapter.notifyDataSetChanged();
  }

  /**
   * @return the commands of the contextual menu of the given business object, or {@code null} if it has none
   */
  protected List<MenuCommand<BusinessObjectClass>> getContextualMenuCommands(BusinessObjectClass businessObject)
  {
    return null;
  }

  /**
   * Sets the adapter on the list view, and listens to the user interface events on its rows.
   */
  public void onRetrieveDisplayObjects()
  {
    // An adapter given through setAdapter() is kept.
    if (adapter == null)
    {
      adapter = new SmartAdapter<BusinessObjectClass, ViewClass>(this, forListProvider);
    }
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The list position counts the headers; the index does not.
        final int index = getIndex(position);
        if (onEventObjectListener != null && index >= 0)
        {
          onEventObjectListener.onClickedObject(view, adapter.getItem(index), index);
        }
      }

    });
    listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {

      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        final int index = getIndex(position);
        if (onEventObjectListener != null && index >= 0)
        {
          onEventObjectListener.onSelectedObject(view, adapter.getItem(index), index);
        }
      }

      public void onNothingSelected(AdapterView<?> parent)
      {
      }

    });
    listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {

      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
        final int index = getIndex(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        if (index < 0)
        {
          return;
        }
        final BusinessObjectClass businessObject = adapter.getItem(index);
        final List<MenuCommand<BusinessObjectClass>> menuCommands = getContextualMenuCommands(businessObject);
        // Without commands, no menu item and no header title are added.
        if (menuCommands == null)
        {
          return;
        }
        menu.setHeaderTitle(forListProvider.getBusinessObjectName(businessObject));
        for (int commandIndex = 0; commandIndex < menuCommands.size(); commandIndex++)
        {
          final MenuCommand<BusinessObjectClass> menuCommand = menuCommands.get(commandIndex);
          // Item ids follow the command order: the third command gets Menu.FIRST + 2.
          menu.add(Menu.NONE, Menu.FIRST + commandIndex, Menu.NONE, menuCommand.titleResourceId).setShortcut(
              menuCommand.numericalShortcut, menuCommand.alphabeticalShortcut).setIcon(menuCommand.iconResourceId);
        }
      }

    });
  }

  /**
   * @return the index of the business object at the given list position, or -1 if a header or a footer is there
   */
  private int getIndex(int position)
  {
    // Headers give a negative index, and footers an index at or past the count. With 2 headers and
    // 5 rows, position 1 gives -1 and position 7 gives 5, which is refused.
    final int index = position - (listView instanceof ListView ? ((ListView) listView).getHeaderViewsCount() : 0);
    return index < adapter.getCount() ? index : -1;
  }

  /**
   * Retrieves the business objects through the provider; may run off the UI thread.
   */
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Only businessObjects changes here, so the adapter and the filtered objects are left as they
    // were.
    final List<? extends BusinessObjectClass> retrievedObjects = forListProvider.retrieveBusinessObjectsList();
    // A provider which has nothing to display yet gives no list
    businessObjects = retrievedObjects == null ? new ArrayList<BusinessObjectClass>() : retrievedObjects;
  }

  /**
   * Filters the business objects which have just been retrieved.
   */
  public void onBusinessObjectsRetrieved()
  {
    // The adapter sees the new filtering only when onSynchronizeDisplayObjects() runs.
    filteredObjects = forListProvider.getFilteredObjects(businessObjects);
  }

  public void onFulfillDisplayObjects()
  {
  }

  /**
   * Displays the filtered business objects.
   */
  public void onSynchronizeDisplayObjects()
  {
    // The adapter takes the filtered objects now, and this must run on the UI thread.
    adapter.notifyDataSetChanged();
  }

}
