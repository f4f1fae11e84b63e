package com.talvovel.droid4me.log;

import android.util.Log;

/**
 * Gives the {@link Logger loggers}, which write through {@link android.util.Log}.
 */
public final class LoggerFactory
{

  /**
   * The lowest {@link android.util.Log} level which is issued, read every time a message is logged.
   */
  public static int logLevel = Log.WARN;

  /**
   * The level is read on every call, so changing logLevel affects loggers already given.
   */
  private static final class AndroidLogger
      implements Logger
  {

    private final String tag;

    private AndroidLogger(String tag)
    {
      this.tag = tag;
    }

    public void debug(String message)
    {
      if (isDebugEnabled())
      {
        Log.d(tag, message);
      }
    }

    public void info(String message)
    {
      if (isInfoEnabled())
      {
        Log.i(tag, message);
      }
    }

    public void warn(String message)
    {
      if (isWarnEnabled())
      {
        Log.w(tag, message);
      }
    }

    public void warn(String message, Throwable throwable)
    {
      if (isWarnEnabled())
      {
        Log.w(tag, message, throwable);
      }
    }

    public void error(String message)
    {
      if (isErrorEnabled())
      {
        Log.e(tag, message);
      }
    }

    public void error(String message, Throwable throwable)
    {
      if (isErrorEnabled())
      {
        Log.e(tag, message, throwable);
      }
    }

    public boolean isDebugEnabled()
    {
      // Log levels rise from DEBUG through INFO and WARN to ERROR. With the default WARN, only
      // warnings and errors are issued.
      return logLevel <= Log.DEBUG;
    }

    public boolean isInfoEnabled()
    {
      return logLevel <= Log.INFO;
    }

    public boolean isWarnEnabled()
    {
      return logLevel <= Log.WARN;
    }

    public boolean isErrorEnabled()
    {
      return logLevel <= Log.ERROR;
    }

  }

  private LoggerFactory()
  {
  }

  /**
   * @return a logger whose tag is the simple name of the given class
   */
  public static Logger getInstance(Class<?> theClass)
  {
    // A new logger is made on each call; classes with the same simple name share a tag.
    return new AndroidLogger(theClass.getSimpleName());
  }

}
