package com.talvovel.droid4me.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs commands off the UI thread, one after the other, and handles their failures.
 */
public final class SmartCommands
{

  private static final Logger logger = LoggerFactory.getInstance(SmartCommands.class);

  /**
   * A single thread: commands run one at a time, in submission order; daemon, so it does not keep
   * the process alive.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory()
  {

    public Thread newThread(Runnable runnable)
    {
      final Thread thread = new Thread(runnable, "SmartCommands");
      thread.setDaemon(true);
      return thread;
    }

  });

  /**
   * A command whose failure goes to {@link #onThrowable(Throwable)}, and, when not handled there, to the {@link ActivityController}'s
   * exception handler on the UI thread, else to the log.
   */
  public static abstract class GuardedCommand<ActivityClass extends Activity>
      implements Runnable
  {

    /**
     * Kept so that failures can be reported on the activity's UI thread.
     */
    private final ActivityClass activity;

    public GuardedCommand(ActivityClass activity)
    {
      this.activity = activity;
    }

    protected abstract void runGuarded()
        throws Exception;

    /**
     * Runs on the command's thread.
     * 
     * @return {@code null} when the throwable has been handled, otherwise the throwable, which then gets the default handling
     */
    public Throwable onThrowable(Throwable throwable)
    {
      return throwable;
    }

    public final void run()
    {
      try
      {
        // Any throwable, errors included, goes through onThrowable; none escapes to the executor's
        // thread.
        runGuarded();
      }
      catch (Throwable throwable)
      {
        // Runs on the command's thread, before any UI-thread handling.
        final Throwable unhandled = onThrowable(throwable);
        if (unhandled != null)
        {
          onUnhandled(activity, unhandled);
        }
      }
    }

    void onUnhandled(final ActivityClass activity, final Throwable throwable)
    {
      // The controller's exception handler is always asked on the UI thread.
      activity.runOnUiThread(new Runnable()
      {

        public void run()
        {
          if (ActivityController.getInstance().handleException(activity, throwable) == false && logger.isErrorEnabled())
          {
            logger.error("A command has failed", throwable);
          }
        }

      });
    }

  }

  /**
   * A command whose unhandled failure is logged with its warning message and reported with a toast.
   */
  public static abstract class SimpleGuardedCommand<ActivityClass extends Activity>
      extends GuardedCommand<ActivityClass>
  {

    private final String warningLogMessage;

    private final int toastMessageResourceId;

    public SimpleGuardedCommand(ActivityClass activity, String warningLogMessage, int toastMessageResourceId)
    {
      super(activity);
      this.warningLogMessage = warningLogMessage;
      this.toastMessageResourceId = toastMessageResourceId;
    }

    /**
     * The controller's exception handler is never asked here: the warning is logged on the
     * command's thread, and the toast is shown on the UI thread.
     */
    @Override
    void onUnhandled(final ActivityClass activity, Throwable throwable)
    {
      if (logger.isWarnEnabled())
      {
        logger.warn(warningLogMessage, throwable);
      }
      activity.runOnUiThread(new Runnable()
      {

        public void run()
        {
          Toast.makeText(activity, toastMessageResourceId, Toast.LENGTH_LONG).show();
        }

      });
    }

  }

  /**
   * A command which dismisses its progress dialog when it is over, whether it succeeded or not.
   */
  public static abstract class DialogGuardedCommand<ActivityClass extends Activity>
      extends SimpleGuardedCommand<ActivityClass>
  {

    /**
     * Kept again, because the superclass's field is private.
     */
    private final ActivityClass activity;

    private final ProgressDialog progressDialog;

    public DialogGuardedCommand(ActivityClass activity, String warningLogMessage, int toastMessageResourceId, ProgressDialog progressDialog)
    {
      super(activity, warningLogMessage, toastMessageResourceId);
      this.activity = activity;
      this.progressDialog = progressDialog;
    }

    protected abstract void runGuardedDialog()
        throws Exception;

    @Override
    protected final void runGuarded()
        throws Exception
    {
      // The dismissal is posted whether the command succeeds or throws, and before the failure
      // reaches onThrowable.
      try
      {
        runGuardedDialog();
      }
      finally
      {
        activity.runOnUiThread(new Runnable()
        {

          public void run()
          {
            progressDialog.dismiss();
          }

        });
      }
    }

  }

  /**
   * Runs the command off the UI thread, after the commands executed before.
   */
  public static void execute(Runnable command)
  {
    // Queued, so this returns at once; a command waits for those executed before it.
    executor.execute(command);
  }

  private SmartCommands()
  {
  }

}
