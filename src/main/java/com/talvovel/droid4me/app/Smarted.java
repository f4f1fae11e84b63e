package com.talvovel.droid4me.app;

import android.os.Handler;

/**
 * What the framework's screens have in common: a handler on the UI thread, and an aggregate that an
 * {@link ActivityController.Interceptor} may attach to them.
 */
public interface Smarted<AggregateClass>
{

  /**
   * @return a handler bound to the UI thread
   */
  Handler getHandler();

  /**
   * @return the aggregate attached to the screen, {@code null} if none
   */
  AggregateClass getAggregate();

  /**
   * Replaces the aggregate that getAggregate() returns from then on.
   */
  void setAggregate(AggregateClass aggregate);

}
