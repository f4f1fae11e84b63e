package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Intent;

/**
 * Controls the framework's screens: it may redirect them elsewhere when they are created, lets an interceptor act on their life-cycle
 * events, and hands their failures to an exception handler. The application registers these at its start.
 */
public final class ActivityController
{

  /**
   * The extra under which a redirection intent carries the intent of the screen it replaces.
   */
  public static final String CALLING_INTENT = "com.talvovel.droid4me.callingIntent";

  /**
   * Marks a screen which is never redirected.
   */
  public static interface EscapeToRedirector
  {
  }

  /**
   * Decides whether a screen being created should give way to another.
   */
  public static interface Redirector
  {

    /**
     * @return the intent of the screen to start instead of the given one, {@code null} to let it be
     */
    Intent getRedirection(Activity activity);

  }

  /**
   * Told of each framework screen's life-cycle events, on the UI thread; typically it attaches an aggregate through
   * {@link Smarted#setAggregate(Object)} on {@link InterceptorEvent#onCreate}.
   */
  public static interface Interceptor
  {

    /**
     * No event is sent for a screen which has been redirected, not even onDestroy.
     */
    public static enum InterceptorEvent
    {
      /**
       * The screen is created, before its display objects are retrieved.
       */
      onCreate,
      /**
       * The screen's content view has been set.
       */
      onContentChanged,
      /**
       * Sent at every resume, before the synchronization that the resume may trigger.
       */
      onResume,
      /**
       * Sent after the screen's broadcast receivers have been unregistered.
       */
      onDestroy
    }

    void onLifeCycleEvent(Activity activity, InterceptorEvent event);

  }

  /**
   * Handles, on the UI thread, the failures that the screens and the guarded commands do not handle themselves.
   */
  public static interface ExceptionHandler
  {

    /**
     * @return whether the throwable has been handled; otherwise it is logged
     */
    boolean onException(Activity activity, Throwable throwable);

  }

  public static abstract class AbstractExceptionHandler
      implements ExceptionHandler
  {

    /**
     * @return the first throwable of the cause chain, starting with the given one, which is an instance of the given class, {@code null} if
     *         none
     */
    public static Throwable searchForCause(Throwable throwable, Class<? extends Throwable> exceptionClass)
    {
      Throwable cause = throwable;
      while (cause != null)
      {
        // The given throwable itself counts, so a matching top-level exception is returned as is;
        // a null throwable gives null.
        if (exceptionClass.isInstance(cause) == true)
        {
          return cause;
        }
        cause = cause.getCause();
      }
      return null;
    }

  }

  /**
   * Built eagerly, so registrations and lookups never race on its creation.
   */
  private static final ActivityController instance = new ActivityController();

  public static ActivityController getInstance()
  {
    return instance;
  }

  private Redirector redirector;

  private Interceptor interceptor;

  private ExceptionHandler exceptionHandler;

  private ActivityController()
  {
  }

  public synchronized void registerRedirector(Redirector redirector)
  {
    this.redirector = redirector;
  }

  public synchronized void registerInterceptor(Interceptor interceptor)
  {
    this.interceptor = interceptor;
  }

  public synchronized void registerExceptionHandler(ExceptionHandler exceptionHandler)
  {
    this.exceptionHandler = exceptionHandler;
  }

  /**
   * Starts the redirection screen, with the original intent under {@link #CALLING_INTENT}, and finishes the given one, when the redirector
   * asks for it.
   * 
   * @return whether the screen has been redirected
   */
  boolean redirect(Activity activity)
  {
    final Redirector redirector;
    // The registered value is read under the lock, so a registration made on another thread is
    // seen; the call runs outside the lock, so a slow redirector never holds up registrations.
    synchronized (this)
    {
      redirector = this.redirector;
    }
    // Screens marked with EscapeToRedirector are never asked about, so a redirection screen can be
    // reached without being redirected again.
    if (redirector == null || activity instanceof EscapeToRedirector)
    {
      return false;
    }
    final Intent redirection = redirector.getRedirection(activity);
    if (redirection == null)
    {
      return false;
    }
    // The replaced screen's intent travels with the redirection, so the redirection screen can
    // start it again later.
    activity.startActivity(redirection.putExtra(CALLING_INTENT, activity.getIntent()));
    // The redirected screen is finished, so it does not stay behind the redirection screen.
    activity.finish();
    return true;
  }

  void onLifeCycleEvent(Activity activity, Interceptor.InterceptorEvent event)
  {
    final Interceptor interceptor;
    synchronized (this)
    {
      interceptor = this.interceptor;
    }
    if (interceptor != null)
    {
      interceptor.onLifeCycleEvent(activity, event);
    }
  }

  /**
   * @return whether the registered exception handler has handled the throwable
   */
  boolean handleException(Activity activity, Throwable throwable)
  {
    final ExceptionHandler exceptionHandler;
    synchronized (this)
    {
      exceptionHandler = this.exceptionHandler;
    }
    // With no registered handler the throwable counts as unhandled, and callers then log it.
    return exceptionHandler != null && exceptionHandler.onException(activity, throwable);
  }

}
