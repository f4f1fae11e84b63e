/*
 * Runs a screen's LifeCycle from its activity callbacks. onCreate either lets the controller
 * redirect the screen or retrieves its display objects, wraps each BroadcastListener in a
 * registered receiver, and starts the first refresh. A refresh retrieves the business objects,
 * inline or on a shared daemon pool, then displays them on the UI thread: fulfilling once,
 * synchronizing each time and running the onOver callbacks. The refresh flags, guarded by
 * synchronized(this), let only one refresh run at a time. Requests made meanwhile merge into one
 * pending refresh, which refreshOver posts when the current one ends. Menu commands map to item
 * ids Menu.FIRST + index.
 */
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the {@link LifeCycle} of a framework screen, whichever activity class it extends, and keeps its handler, aggregate, broadcast
 * receivers and menu.
 */
final class LifeCycleDriver<AggregateClass>
{

  private static final Logger log = LoggerFactory.getInstance(LifeCycleDriver.class);

  /**
   * Threads are created on demand and reused, and they are daemons, so an unfinished retrieval
   * does not keep the process alive.
   */
  private static final ExecutorService retrievalExecutor = Executors.newCachedThreadPool(new ThreadFactory()
  {

    public Thread newThread(Runnable runnable)
    {
      final Thread thread = new Thread(runnable, "BusinessObjectsRetrieval");
      thread.setDaemon(true);
      return thread;
    }

  });

  static SharedPreferences getPreferences(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  private final Activity activity;

  private final LifeCycle lifeCycle;

  /**
   * Bound to the main looper, so whatever it posts runs on the UI thread, whichever thread built
   * the driver.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private AggregateClass aggregate;

  private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

  private List<StaticMenuCommand> menuCommands;

  /**
   * Set when the screen was redirected in onCreate; the later callbacks then skip the interceptor,
   * and onDestroy has no receivers to unregister.
   */
  private boolean redirected;

  private boolean destroyed;

  /**
   * Set before onFulfillDisplayObjects is called, so that call happens at most once, even if it
   * throws.
   */
  private boolean fulfilled;

  /**
   * Stays false until the first onResume, so the resume that follows onCreate does not repeat the
   * refresh that onCreate started.
   */
  private boolean resumed;

  private boolean refreshing;

  /**
   * Along with refreshing and pendingRetrieval, guarded by this; at most one refresh waits,
   * however many requests arrive while one runs.
   */
  private boolean refreshPending;

  private boolean pendingRetrieval;

  /**
   * The callbacks of requests made during a refresh; the pending refresh runs them.
   */
  private final List<Runnable> pendingOnOvers = new ArrayList<Runnable>();

  LifeCycleDriver(Activity activity)
  {
    this.activity = activity;
    // The activity must implement LifeCycle, or this cast throws while the driver is built.
    this.lifeCycle = (LifeCycle) activity;
  }

  Handler getHandler()
  {
    return handler;
  }

  AggregateClass getAggregate()
  {
    return aggregate;
  }

  void setAggregate(AggregateClass aggregate)
  {
    this.aggregate = aggregate;
  }

  /**
   * Redirects the screen if need be; otherwise retrieves its display objects, registers its broadcast listeners and starts the first
   * business objects retrieval.
   */
  void onCreate()
  {
    if (ActivityController.getInstance().redirect(activity) == true)
    {
      redirected = true;
      return;
    }
    // Fired before the display objects are retrieved, so an aggregate the interceptor attaches
    // here is seen by the listener check below.
    ActivityController.getInstance().onLifeCycleEvent(activity, ActivityController.Interceptor.InterceptorEvent.onCreate);
    lifeCycle.onRetrieveDisplayObjects();
    if (activity instanceof AppPublics.BroadcastListener)
    {
      registerBroadcastListener((AppPublics.BroadcastListener) activity);
    }
    if (activity instanceof AppPublics.BroadcastListenerProvider)
    {
      registerBroadcastListener(((AppPublics.BroadcastListenerProvider) activity).getBroadcastListener());
    }
    if (aggregate instanceof AppPublics.BroadcastListener)
    {
      registerBroadcastListener((AppPublics.BroadcastListener) aggregate);
    }
    // Started from the calling thread, so without the asynchronous policy the whole retrieval and
    // display happen inside onCreate.
    refreshBusinessObjectsAndDisplay(true, null, true);
  }

  void onContentChanged()
  {
    if (redirected == false)
    {
      ActivityController.getInstance().onLifeCycleEvent(activity, ActivityController.Interceptor.InterceptorEvent.onContentChanged);
    }
  }

  /**
   * Synchronizes the display objects again at every resume but the first, once the first business objects retrieval has succeeded.
   */
  void onResume()
  {
    if (redirected == false)
    {
      ActivityController.getInstance().onLifeCycleEvent(activity, ActivityController.Interceptor.InterceptorEvent.onResume);
      // Also requires fulfilled, so a resume that comes while the first retrieval is still
      // running, or after it failed, triggers nothing.
      if (resumed == true && fulfilled == true)
      {
        refreshBusinessObjectsAndDisplay(false, null, true);
      }
      resumed = true;
    }
  }

  void onDestroy()
  {
    // Set even for a redirected screen, so that a late display skips its work and refreshOver
    // drops any pending refresh.
    destroyed = true;
    if (redirected == false)
    {
      for (BroadcastReceiver receiver : receivers)
      {
        activity.unregisterReceiver(receiver);
      }
      // Cleared so that a second onDestroy does not unregister the same receivers again.
      receivers.clear();
      ActivityController.getInstance().onLifeCycleEvent(activity, ActivityController.Interceptor.InterceptorEvent.onDestroy);
    }
  }

  private void registerBroadcastListener(final AppPublics.BroadcastListener listener)
  {
    final BroadcastReceiver receiver = new BroadcastReceiver()
    {

      @Override
      public void onReceive(Context context, Intent intent)
      {
        listener.onReceive(intent);
      }

    };
    // From API 33 on, the receiver is registered as not exported, so broadcasts from other
    // applications do not reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      activity.registerReceiver(receiver, listener.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }
    else
    {
      activity.registerReceiver(receiver, listener.getIntentFilter());
    }
    receivers.add(receiver);
  }

  /**
   * Never re-entrant: while a refresh is under way, the request is remembered and served once it is over.
   */
  void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately)
  {
    final List<Runnable> onOvers = new ArrayList<Runnable>();
    synchronized (this)
    {
      if (onOver != null)
      {
        (refreshing == true ? pendingOnOvers : onOvers).add(onOver);
      }
      if (refreshing == true)
      {
        refreshPending = true;
        // Requests are ORed: a synchronize-only request followed by a retrieving one leaves a
        // single pending refresh that retrieves.
        pendingRetrieval |= retrieveBusinessObjects;
        return;
      }
      refreshing = true;
    }
    if (immediately == true)
    {
      refresh(retrieveBusinessObjects, onOvers);
    }
    else
    {
      postRefresh(retrieveBusinessObjects, onOvers);
    }
  }

  private void postRefresh(final boolean retrieveBusinessObjects, final List<Runnable> onOvers)
  {
    handler.post(new Runnable()
    {

      public void run()
      {
        refresh(retrieveBusinessObjects, onOvers);
      }

    });
  }

  private void refresh(final boolean retrieveBusinessObjects, final List<Runnable> onOvers)
  {
    // With no retrieval, the display goes straight to the UI thread, and runs inline if already
    // there.
    if (retrieveBusinessObjects == false)
    {
      runOnUiThread(new Runnable()
      {

        public void run()
        {
          display(false, onOvers);
        }

      });
      return;
    }
    final Runnable retrieval = new Runnable()
    {

      public void run()
      {
        sendLoadingIntent(true);
        try
        {
          lifeCycle.onRetrieveBusinessObjects();
        }
        catch (final Throwable throwable)
        {
          sendLoadingIntent(false);
          runOnUiThread(new Runnable()
          {

            public void run()
            {
              try
              {
                if (ActivityController.getInstance().handleException(activity, throwable) == false && log.isErrorEnabled())
                {
                  log.error("The business objects of '" + activity.getClass().getName() + "' are not available", throwable);
                }
              }
              finally
              {
                refreshOver();
              }
            }

          });
          return;
        }
        runOnUiThread(new Runnable()
        {

          public void run()
          {
            display(true, onOvers);
          }

        });
      }

    };
    // Without the policy, the retrieval runs on the caller's thread, the UI thread when it comes
    // from onCreate, onResume or a posted refresh.
    if (activity instanceof LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy)
    {
      retrievalExecutor.execute(retrieval);
    }
    else
    {
      retrieval.run();
    }
  }

  private void display(boolean businessObjectsRetrieved, List<Runnable> onOvers)
  {
    try
    {
      // A finishing or destroyed screen is not displayed, but the finally block still stops the
      // loading and releases the refresh.
      if (activity.isFinishing() == false && destroyed == false)
      {
        if (businessObjectsRetrieved == true && activity instanceof SmartActivity)
        {
          ((SmartActivity<?>) activity).onBusinessObjectsRetrieved();
        }
        if (fulfilled == false)
        {
          fulfilled = true;
          lifeCycle.onFulfillDisplayObjects();
        }
        lifeCycle.onSynchronizeDisplayObjects();
        // The callbacks run only after a successful synchronization, in the order they were
        // requested.
        for (Runnable onOver : onOvers)
        {
          onOver.run();
        }
      }
    }
    finally
    {
      // Only a retrieval sent the loading-start intent, so only then is it paired with a stop.
      if (businessObjectsRetrieved == true)
      {
        sendLoadingIntent(false);
      }
      refreshOver();
    }
  }

  private void refreshOver()
  {
    final boolean retrieveBusinessObjects;
    final List<Runnable> onOvers;
    synchronized (this)
    {
      // Ending here clears refreshing, so the next request starts at once.
      if (refreshPending == false || destroyed == true)
      {
        refreshing = false;
        return;
      }
      refreshPending = false;
      retrieveBusinessObjects = pendingRetrieval;
      pendingRetrieval = false;
      onOvers = new ArrayList<Runnable>(pendingOnOvers);
      pendingOnOvers.clear();
    }
    // The pending refresh is always posted rather than run inline, so it starts after the current
    // UI task returns instead of nesting inside it.
    postRefresh(retrieveBusinessObjects, onOvers);
  }

  private void sendLoadingIntent(boolean loading)
  {
    if (activity instanceof AppPublics.SendLoadingIntent)
    {
      // The screen is identified by its identity hash code, so listeners can tell apart the
      // screens that load.
      activity.sendBroadcast(new Intent(AppPublics.UI_LOAD_ACTION).putExtra(AppPublics.UI_LOAD_ACTION_LOADING, loading).putExtra(
          AppPublics.UI_LOAD_ACTION_ACTIVITY, System.identityHashCode(activity)));
    }
  }

  private void runOnUiThread(Runnable runnable)
  {
    // Comparing loopers tells whether the caller already is the UI thread; posting is avoided
    // then.
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      runnable.run();
    }
    else
    {
      handler.post(runnable);
    }
  }

  /**
   * @return {@code false}, for no menu, when there are no commands
   */
  boolean onCreateOptionsMenu(Menu menu, List<StaticMenuCommand> menuCommands)
  {
    // Kept for prepare and select; null means no menu, and both later callbacks then do nothing.
    this.menuCommands = menuCommands;
    if (menuCommands == null)
    {
      return false;
    }
    for (int index = 0; index < menuCommands.size(); index++)
    {
      final StaticMenuCommand command = menuCommands.get(index);
      // For example, the third command gets id Menu.FIRST + 2, which onOptionsItemSelected maps
      // back to index 2.
      menu.add(Menu.NONE, Menu.FIRST + index, Menu.NONE, command.titleResourceId).setShortcut(command.numericalShortcut,
          command.alphabeticalShortcut).setIcon(command.iconResourceId);
    }
    return true;
  }

  void onPrepareOptionsMenu(Menu menu)
  {
    if (menuCommands != null)
    {
      for (int index = 0; index < menuCommands.size(); index++)
      {
        // Each command's enabled state is read again every time the menu is prepared.
        menu.findItem(Menu.FIRST + index).setEnabled(menuCommands.get(index).executable.isEnabled());
      }
    }
  }

  boolean onOptionsItemSelected(MenuItem item)
  {
    // Ids outside the command range return false, so SmartActivity falls back to the superclass
    // handling.
    final int index = item.getItemId() - Menu.FIRST;
    if (menuCommands == null || index < 0 || index >= menuCommands.size())
    {
      return false;
    }
    menuCommands.get(index).executable.run();
    return true;
  }

}
