/*
 * Robolectric tests of WrappedSmartListActivity showing business view wrappers in a list: a header
 * view, then two text items and a section row with its own view type, narrowed on demand by a name
 * prefix. Retrieval runs on a background thread that waits on a latch, so load() first sees the
 * loading empty view, then releases the latch and idles the main looper until the first
 * synchronization. The tests then check binding and recycling of row views, clicks that start a
 * wrapper's intent or reach its event handler, and how filtering and refreshes replace the loading
 * view with the empty one.
 */
package com.talvovel.droid4me.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.framework.SmartAdapters.ObjectEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrappedSmartListActivityTest
{

  // The application's redirector would send these screens to the first launch ones
  @Before
  public void unregisterRedirector()
  {
    ActivityController.getInstance().registerRedirector(null);
  }

  /**
   * Binds its text as position plus name, where position leaves out the header: adapter row 1
   * shows "0:apple", row 3 shows "2:avocado".
   */
  static final class Item
      extends SmartAdapters.SimpleBusinessViewWrapper<String>
  {

    Item(String name)
    {
      super(name, 0, android.R.layout.simple_list_item_1);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String name)
    {
      // The TextView found here is handed back as attributes on every later bind, including binds
      // of recycled views.
      return view.findViewById(android.R.id.text1);
    }

    @Override
    protected void updateView(Activity activity, Object attributes, View view, String name, int position)
    {
      ((TextView) attributes).setText(position + ":" + name);
    }

    @Override
    public Intent computeIntent(Activity activity, Object attributes, View view, String name, ObjectEvent event, int position)
    {
      // Only clicks build an intent, aimed at Rows with the name as extra; any other event gives
      // null.
      return event == ObjectEvent.Clicked ? new Intent(activity, Rows.class).putExtra("item", name) : null;
    }

  }

  /**
   * Builds its own TextView with view type 1, against 0 for items, and records its object events
   * instead of producing an intent.
   */
  static final class Section
      extends SmartAdapters.BusinessViewWrapper<String>
  {

    final List<String> events = new ArrayList<String>();

    Section(String name)
    {
      super(name);
    }

    @Override
    public int getType(int position, String name)
    {
      // Must stay below getViewTypeCount(), which Rows sets to 2.
      return 1;
    }

    @Override
    protected View createNewView(Activity activity, String name)
    {
      return new TextView(activity);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String name)
    {
      return view;
    }

    @Override
    protected void updateView(Activity activity, Object attributes, View view, String name, int position)
    {
      ((TextView) attributes).setText(name.toUpperCase());
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object attributes, View view, String name, ObjectEvent event, int position)
    {
      // Text comes from the bound attributes, so an entry reads like "Clicked@1:FRUITS", with
      // position 1 since the header is left out.
      events.add(event + "@" + position + ":" + ((TextView) attributes).getText());
      return true;
    }

  }

  /**
   * Shows a loading view until the rows come, and an empty view when the filter leaves none, as the app's lists do.
   */
  public static final class Rows
      extends WrappedSmartListActivity<Void>
      implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
  {

    /**
     * A field so the tests can read its events; the same instance is returned by every retrieval.
     */
    final Section section = new Section("fruits");

    /**
     * Holds retrieval back until load() counts it down, so the loading view can be checked first.
     */
    final CountDownLatch retrievable = new CountDownLatch(1);

    TextView header;

    TextView loading;

    TextView empty;

    /**
     * Volatile because the test thread writes it while filtering may read it from another thread.
     */
    volatile String hiddenPrefix;

    /**
     * Volatile because the polling loop reads it from the test thread.
     */
    volatile int synchronizations;

    public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
        throws LifeCycle.BusinessObjectUnavailableException
    {
      try
      {
        // Blocks the background retrieval thread; an interrupt is turned into an
        // unavailable-objects exception.
        retrievable.await();
      }
      catch (InterruptedException exception)
      {
        throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
      // The section sits between the two items, giving adapter rows 1, 2 and 3 after the header.
      return Arrays.asList(new Item("apple"), section, new Item("avocado"));
    }

    @Override
    public int getViewTypeCount()
    {
      return 2;
    }

    @Override
    public List<? extends SmartAdapters.BusinessViewWrapper<?>> getFilteredObjects(
        List<? extends SmartAdapters.BusinessViewWrapper<?>> fullObjectsList)
    {
      final List<SmartAdapters.BusinessViewWrapper<?>> filtered = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
      for (SmartAdapters.BusinessViewWrapper<?> wrapper : fullObjectsList)
      {
        // Null keeps every wrapper; "a" drops apple and avocado, leaving fruits; an empty prefix
        // drops all, since every name starts with it.
        if (hiddenPrefix == null || wrapper.getName().startsWith(hiddenPrefix) == false)
        {
          filtered.add(wrapper);
        }
      }
      return filtered;
    }

    @Override
    public void onRetrieveDisplayObjects()
    {
      super.onRetrieveDisplayObjects();
      header = new TextView(this);
      loading = new TextView(this);
      empty = new TextView(this);
      // The header takes adapter row 0, which is why counts below are written as 1 plus the rows.
      getWrappedListView().addHeaderFooterView(true, false, header);
      // The loading view stands in while no rows have arrived.
      getWrappedListView().setEmptyView(loading);
    }

    @Override
    public void onSynchronizeDisplayObjects()
    {
      super.onSynchronizeDisplayObjects();
      // Once a synchronization leaves no rows after filtering, the empty view takes over; the
      // filter test expects loading detached afterwards.
      if (getFilteredObjects().isEmpty())
      {
        getWrappedListView().setEmptyView(empty);
      }
      // Counted last, so a waiter sees the new count only after the empty-view swap.
      synchronizations++;
    }

  }

  private static Rows load()
  {
    // setup() drives the activity to resumed while retrieval is still blocked, so loading shows
    // and the list is gone.
    final Rows activity = Robolectric.buildActivity(Rows.class).setup().get();
    assertEquals(View.VISIBLE, activity.loading.getVisibility());
    assertEquals(View.GONE, listOf(activity).getVisibility());
    activity.retrievable.countDown();
    awaitSynchronizations(activity, 1);
    return activity;
  }

  private static void awaitSynchronizations(Rows activity, int count)
  {
    // Gives retrieval up to five seconds, idling the main looper every 5 ms; the exact assertion
    // fails on a count never reached or overshot.
    final long end = System.currentTimeMillis() + 5000;
    while (activity.synchronizations < count && System.currentTimeMillis() < end)
    {
      shadowOf(Looper.getMainLooper()).idle();
      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException exception)
      {
        throw new RuntimeException(exception);
      }
    }
    assertEquals(count, activity.synchronizations);
  }

  private static ListView listOf(Rows activity)
  {
    return activity.getWrappedListView().getListView();
  }

  @Test
  public void rowsAreBoundThroughTheirWrappersWithTheirViewTypes()
  {
    final Rows activity = load();
    final ListView listView = listOf(activity);
    final ListAdapter adapter = listView.getAdapter();
    // One header row plus the three wrappers.
    assertEquals(1 + 3, adapter.getCount());
    assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(adapter.getItemViewType(1), adapter.getItemViewType(2),
        adapter.getItemViewType(3)));
    assertEquals("0:apple", ((TextView) adapter.getView(1, null, listView).findViewById(android.R.id.text1)).getText()
        .toString());
    assertEquals("FRUITS", ((TextView) adapter.getView(2, null, listView)).getText().toString());
    // A recycled row is bound again through the attributes extracted when it was created.
    final View recycled = adapter.getView(1, null, listView);
    // Passed as convertView, the same view comes back, rebound for row 3.
    assertSame(recycled, adapter.getView(3, recycled, listView));
    assertEquals("2:avocado", ((TextView) recycled.findViewById(android.R.id.text1)).getText().toString());
    assertEquals(View.GONE, activity.loading.getVisibility());
    assertEquals(View.VISIBLE, listView.getVisibility());
  }

  @Test
  public void aRowClickStartsTheIntentOfItsWrapperOrElseReachesItsEvent()
  {
    final Rows activity = load();
    final ListView listView = listOf(activity);
    // Apple's row starts Rows, carrying its name in the "item" extra.
    listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 0);
    assertEquals("apple", shadowOf(activity).getNextStartedActivity().getStringExtra("item"));

    listView.performItemClick(listView.getAdapter().getView(2, null, listView), 2, 0);
    listView.performItemClick(activity.header, 0, 0);
    // Neither the section row nor the header starts an activity; only the section records its
    // click.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(Arrays.asList("Clicked@1:FRUITS"), activity.section.events);

    listView.setEnabled(false);
    // With the list disabled, the click is expected not to reach the section, so one event
    // remains.
    listView.performItemClick(listView.getAdapter().getView(2, null, listView), 2, 0);
    assertEquals(1, activity.section.events.size());
  }

  @Test
  public void theFilterNarrowsTheRowsAndTheEmptyViewReplacesTheLoadingOne()
  {
    final Rows activity = load();
    final ListView listView = listOf(activity);
    activity.hiddenPrefix = "a";
    // Reapplies the filter at once, without a new retrieval.
    activity.getWrappedListView().notifyDataSetChanged(true);
    // Only the section is left, shown in adapter row 1.
    assertEquals(1, activity.getFilteredObjects().size());
    assertEquals(1 + 1, listView.getAdapter().getCount());
    assertEquals("FRUITS", ((TextView) listView.getAdapter().getView(1, null, listView)).getText().toString());

    // The empty prefix hides every row; this refresh goes through retrieval and synchronization
    // again.
    activity.hiddenPrefix = "";
    activity.refreshBusinessObjectsAndDisplay();
    awaitSynchronizations(activity, 2);
    // Only the header remains.
    assertEquals(1, listView.getAdapter().getCount());
    // Loading was replaced as the empty view and is no longer attached.
    assertNull(activity.loading.getParent());
    assertEquals(View.VISIBLE, activity.empty.getVisibility());
    assertEquals(View.GONE, listView.getVisibility());

    activity.hiddenPrefix = null;
    // With no filter all three rows come back and the list replaces the empty view.
    activity.refreshBusinessObjectsAndDisplay();
    awaitSynchronizations(activity, 3);
    assertEquals(1 + 3, listView.getAdapter().getCount());
    assertEquals(View.GONE, activity.empty.getVisibility());
    assertTrue(listView.getVisibility() == View.VISIBLE);
  }

}
