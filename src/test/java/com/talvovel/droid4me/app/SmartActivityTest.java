/*
 * Robolectric tests of SmartActivity's life cycle, run through small subclasses whose callbacks
 * append their name and the thread they ran on, so each test can compare an ordered event list.
 * The tests also cover refresh ordering, unavailable business objects reaching the registered
 * exception handler, toasting of failed dialog-guarded commands, reload broadcasts, redirection
 * that carries the calling intent, and menu command enabling. Asynchronous steps finish on
 * background threads, so the tests poll while idling the main looper until the expected events
 * arrive. Every test shares the controller singleton, so its redirector and exception handler are
 * cleared before and after each one.
 */
package com.talvovel.droid4me.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartActivityTest
{

  /**
   * Flags set before create() make retrieval fail, request a refresh from inside fulfilment, or
   * enable the menu command; reloads and edits count how often the broadcast listener and the
   * command ran.
   */
  public static class Recording
      extends SmartActivity<Void>
      implements AppPublics.BroadcastListenerProvider
  {

    /**
     * Synchronized because the asynchronous subclasses append from a background thread while the
     * test thread reads the list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    boolean unavailable;

    boolean refreshOnFulfil;

    boolean editable;

    int reloads;

    int edits;

    private void record(String event)
    {
      // The suffix is "@ui" on the main looper and "@bg" elsewhere, so one expected list checks
      // both order and threading.
      events.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : "@bg"));
    }

    public void onRetrieveDisplayObjects()
    {
      record("display");
    }

    public void onRetrieveBusinessObjects()
        throws BusinessObjectUnavailableException
    {
      record("business");
      // The throw is what stops the pass before fulfilment in the unavailable-objects test.
      if (unavailable)
      {
        throw new BusinessObjectUnavailableException("unavailable");
      }
    }

    public void onFulfillDisplayObjects()
    {
      record("fulfil");
      if (refreshOnFulfil)
      {
        // Issued while the first pass is still running, which is the re-entrant case the refresh
        // test checks.
        refreshBusinessObjectsAndDisplay();
      }
    }

    public void onSynchronizeDisplayObjects()
    {
      record("sync");
    }

    public AppPublics.BroadcastListener getBroadcastListener()
    {
      // Built with the runtime class, so a Recording instance counts reloads broadcast for
      // Recording.class but not those for Async.class.
      return new AppPublics.ReloadBroadcastListener(getClass())
      {

        @Override
        protected void onReload()
        {
          reloads++;
        }

      };
    }

    @Override
    public List<StaticMenuCommand> getMenuCommands()
    {
      // The single command reads editable each time it is asked, so its enabled state follows the
      // flag at every menu preparation.
      return Arrays.asList(new StaticMenuCommand(android.R.string.copy, '1', 'e', android.R.drawable.ic_menu_edit, new Commands.StaticVisibleExecutable()
      {

        public void run()
        {
          edits++;
        }

        @Override
        public boolean isEnabled()
        {
          return editable;
        }

      }));
    }

  }

  /**
   * Same recording, but with the asynchronous retrieval policy, under which the tests expect
   * onRetrieveBusinessObjects() off the UI thread.
   */
  public static class Async
      extends Recording
      implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
  {
  }

  /**
   * Marked as an escape from redirection; the redirection test expects it to start normally while
   * a redirector is registered.
   */
  public static class Escaping
      extends Recording
      implements com.talvovel.droid4me.app.ActivityController.EscapeToRedirector
  {
  }

  /**
   * Registrations on this singleton outlive a test, hence the clearing before and after each one.
   */
  private static final com.talvovel.droid4me.app.ActivityController controller = com.talvovel.droid4me.app.ActivityController.getInstance();

  // The application's redirector would send these screens to the first launch ones
  @Before
  @After
  public void unregister()
  {
    controller.registerRedirector(null);
    // Clearing the handler as well keeps one test's handler from receiving another test's
    // failures.
    controller.registerExceptionHandler(null);
  }

  /** Runs the UI thread's queue until the condition holds, while background threads work. */
  private static void await(Callable<Boolean> condition)
      throws Exception
  {
    // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so work
    // posted from background threads gets delivered; the last assertion fails the test if the
    // condition never held.
    for (int attempt = 0; attempt < 500 && condition.call() == false; attempt++)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.call());
  }

  private static Callable<Boolean> eventCount(final Recording activity, final int count)
  {
    return new Callable<Boolean>()
    {

      public Boolean call()
      {
        // At-least rather than equality, so the wait ends even if extra events arrive; exact lists
        // are asserted afterwards.
        return activity.events.size() >= count;
      }

    };
  }

  @Test
  public void lifeCycleRunsInOrderOnItsThreads()
      throws Exception
  {
    // Without the asynchronous policy all four callbacks run inside create(), so the list is
    // already complete.
    final Recording inline = Robolectric.buildActivity(Recording.class).create().get();
    assertEquals(Arrays.asList("display@ui", "business@ui", "fulfil@ui", "sync@ui"), inline.events);

    final Async async = Robolectric.buildActivity(Async.class).create().get();
    // With the policy, retrieval finishes later on a background thread, so the four events are
    // awaited.
    await(eventCount(async, 4));
    assertEquals(Arrays.asList("display@ui", "business@bg", "fulfil@ui", "sync@ui"), async.events);
  }

  @Test
  public void refreshRetrievesAndSynchronizesWithoutFulfillingAgain()
      throws Exception
  {
    final ActivityController<Async> built = Robolectric.buildActivity(Async.class);
    // Taking the instance before create() lets the flag be set before the life cycle starts.
    final Async activity = built.get();
    // Asked during the first pass, the refresh follows it instead of recursing
    activity.refreshOnFulfil = true;
    built.create();
    await(eventCount(activity, 6));
    // Six events: one full pass, then only retrieval and synchronization for the refresh, with no
    // second display or fulfil.
    assertEquals(Arrays.asList("display@ui", "business@bg", "fulfil@ui", "sync@ui", "business@bg", "sync@ui"), activity.events);

    final List<String> atOver = new ArrayList<String>();
    // The runnable snapshots the events when it runs; eight entries show it ran only after this
    // refresh's synchronization.
    activity.refreshBusinessObjectsAndDisplay(true, new Runnable()
    {

      public void run()
      {
        atOver.addAll(activity.events);
      }

    }, false);
    await(eventCount(activity, 8));
    // Indices 6 and 7 hold this second refresh's events.
    assertEquals(Arrays.asList("business@bg", "sync@ui"), activity.events.subList(6, 8));
    assertEquals(8, atOver.size());
  }

  @Test
  public void unavailableBusinessObjectsSkipTheDisplayAndReachTheExceptionHandler()
      throws Exception
  {
    final List<Object> handled = new ArrayList<Object>();
    controller.registerExceptionHandler(new com.talvovel.droid4me.app.ActivityController.ExceptionHandler()
    {

      public boolean onException(Activity activity, Throwable throwable)
      {
        handled.add(activity);
        handled.add(throwable);
        return true;
      }

    });
    final ActivityController<Async> built = Robolectric.buildActivity(Async.class);
    // Set before create() so the very first retrieval throws.
    built.get().unavailable = true;
    built.create();
    await(new Callable<Boolean>()
    {

      public Boolean call()
      {
        return handled.size() == 2;
      }

    });
    assertSame(built.get(), handled.get(0));
    assertTrue(handled.get(1) instanceof LifeCycle.BusinessObjectUnavailableException);
    // Only two events: after the throw neither fulfil nor sync runs.
    assertEquals(Arrays.asList("display@ui", "business@bg"), built.get().events);
  }

  /** Runs a command which fails, and waits until it is over with its dialog dismissed. */
  private static void runFailingCommand(final Activity activity, final boolean handles)
      throws Exception
  {
    final ProgressDialog progressDialog = new ProgressDialog(activity);
    // Shown first, so the final check proves the failing command dismissed it.
    progressDialog.show();
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand<Activity>(activity, "failed", android.R.string.ok, progressDialog)
    {

      @Override
      protected void runGuardedDialog()
          throws Exception
      {
        // The wrapped cause means searchForCause must look past the outer IllegalStateException to
        // find it.
        throw new IllegalStateException(new UnsupportedOperationException());
      }

      @Override
      public Throwable onThrowable(Throwable throwable)
      {
        // Returns null when handling is asked and the cause chain holds
        // UnsupportedOperationException; the toast test expects no toast then, and a toast when
        // the superclass's handling runs.
        return handles && com.talvovel.droid4me.app.ActivityController.AbstractExceptionHandler.searchForCause(throwable,
            UnsupportedOperationException.class) != null ? null : super.onThrowable(throwable);
      }

    });
    final AtomicBoolean over = new AtomicBoolean();
    // A marker command queued after the failing one; waiting for it is taken to mean the failing
    // one is over.
    SmartCommands.execute(new Runnable()
    {

      public void run()
      {
        over.set(true);
      }

    });
    await(new Callable<Boolean>()
    {

      public Boolean call()
      {
        return over.get();
      }

    });
    // One more idle runs whatever the failing command posted to the UI thread before the dialog is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(progressDialog.isShowing());
  }

  @Test
  public void guardedCommandFailureIsToastedUnlessHandled()
      throws Exception
  {
    final Recording activity = Robolectric.buildActivity(Recording.class).create().get();
    runFailingCommand(activity, true);
    // Toast counts add up within the test, so 0 here and 1 below show that only the unhandled run
    // toasted, with the command's android.R.string.ok text.
    assertEquals(0, ShadowToast.shownToastCount());

    runFailingCommand(activity, false);
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(activity.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void reloadBroadcastReachesTheListenerUntilTheActivityIsDestroyed()
  {
    final ActivityController<Recording> built = Robolectric.buildActivity(Recording.class).create();
    final Recording activity = built.get();
    // Broadcast for another class, which this listener must ignore; only the next one counts.
    AppPublics.ReloadBroadcastListener.broadcastReload(activity.getApplicationContext(), Async.class, null);
    AppPublics.ReloadBroadcastListener.broadcastReload(activity.getApplicationContext(), Recording.class, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, activity.reloads);

    // After destroy() further reloads are expected not to arrive, so the count stays at 1.
    built.destroy();
    AppPublics.ReloadBroadcastListener.broadcastReload(activity.getApplicationContext(), Recording.class, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, activity.reloads);
  }

  @Test
  public void redirectionCarriesTheCallingIntent()
  {
    controller.registerRedirector(new com.talvovel.droid4me.app.ActivityController.Redirector()
    {

      public Intent getRedirection(Activity activity)
      {
        return new Intent(activity, Escaping.class);
      }

    });
    // Both the action and the extra are checked on the far side to show the whole intent is
    // carried.
    final Intent calling = new Intent("calling").putExtra("key", "value");
    final Recording redirected = Robolectric.buildActivity(Recording.class, calling).create().get();
    // The redirector returns a target, so the activity finishes before any life-cycle callback and
    // records nothing.
    assertTrue(redirected.isFinishing());
    assertTrue(redirected.events.isEmpty());
    final Intent redirection = shadowOf(redirected).getNextStartedActivity();
    assertEquals(Escaping.class.getName(), redirection.getComponent().getClassName());
    // The calling intent travels as a parcelable extra under this key.
    final Intent carried = redirection.getParcelableExtra("com.talvovel.droid4me.callingIntent");
    assertEquals("calling", carried.getAction());
    assertEquals("value", carried.getStringExtra("key"));

    // Escaping escapes the same redirector, so it stays open and runs all four callbacks.
    final Escaping escaping = Robolectric.buildActivity(Escaping.class, redirection).create().get();
    assertFalse(escaping.isFinishing());
    assertEquals(4, escaping.events.size());
  }

  @Test
  public void menuCommandIsEnabledAsItsExecutableSaysAtEachPreparation()
  {
    final Recording activity = Robolectric.buildActivity(Recording.class).create().get();
    final Menu menu = new RoboMenu(activity);
    assertTrue(activity.onCreateOptionsMenu(menu));
    final MenuItem item = menu.getItem(0);
    // editable is still false, so preparation disables the item.
    activity.onPrepareOptionsMenu(menu);
    assertFalse(item.isEnabled());

    activity.editable = true;
    // Preparing again re-reads isEnabled(), so the state is not fixed when the menu is created.
    activity.onPrepareOptionsMenu(menu);
    assertTrue(item.isEnabled());
    assertTrue(activity.onOptionsItemSelected(item));
    assertEquals(1, activity.edits);
  }

}
