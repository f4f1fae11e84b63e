package com.talvovel.droid4me.framework;

/**
 * Gathers the executables that commands run.
 */
public final class Commands
{

  /**
   * Runs with no parameter, and tells whether it may currently run.
   */
  public static abstract class StaticExecutable
      implements Runnable
  {

    /**
     * Asked again every time the command is about to be shown.
     * 
     * @return {@code true} by default
     */
    public boolean isEnabled()
    {
      // Override this to disable the command; the answer is never kept, since it is asked again
      // each time.
      return true;
    }

  }

  /**
   * An executable which is always enabled.
   */
  public static abstract class StaticEnabledExecutable
      extends StaticExecutable
  {

  }

  /**
   * An executable which always stays visible, and is enabled as {@link #isEnabled()} says.
   */
  public static abstract class StaticVisibleExecutable
      extends StaticExecutable
  {

  }

  private Commands()
  {
  }

}
