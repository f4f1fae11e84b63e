package com.talvovel.droid4me.framework;

/**
 * Gathers the call-backs of events.
 */
public final class Events
{

  /**
   * Told when a business operation is done, with its result.
   */
  public static interface OnBusinessCompletion<BusinessObjectClass>
  {

    void done(BusinessObjectClass businessObject);

  }

  private Events()
  {
  }

}
