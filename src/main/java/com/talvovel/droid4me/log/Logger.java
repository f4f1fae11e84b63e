package com.talvovel.droid4me.log;

/**
 * A logger, whose messages are only issued at or above the {@link LoggerFactory#logLevel}.
 */
public interface Logger
{

  void debug(String message);

  void info(String message);

  void warn(String message);

  void warn(String message, Throwable throwable);

  void error(String message);

  void error(String message, Throwable throwable);

  /**
   * Lets callers skip building a message which would not be issued.
   */
  boolean isDebugEnabled();

  boolean isInfoEnabled();

  boolean isWarnEnabled();

  boolean isErrorEnabled();

}
