package com.talvovel.droid4me.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import com.talvovel.droid4me.bo.Business;

/**
 * Gathers what describes a cached value and the caching of values in memory.
 */
public final class Values
{

  /**
   * Thrown when a value cannot be retrieved, neither from the cache nor from its source; the cause
   * tells why.
   */
  public static class CacheException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public CacheException(String message, Throwable cause)
    {
      super(message, cause);
    }

    public CacheException(Throwable cause)
    {
      super(cause);
    }

  }

  /**
   * A value with the time it was produced and where it came from.
   */
  public static class Info<BusinessObjectType>
  {

    public final BusinessObjectType value;

    public final Date timestamp;

    public final Business.Source source;

    public Info(BusinessObjectType value, Date timestamp, Business.Source source)
    {
      this.value = value;
      this.timestamp = timestamp;
      this.source = source;
    }

  }

  /**
   * A holder of values in memory: every instance is remembered, so that {@link #emptyAll()} reaches
   * it.
   */
  public static abstract class Caching
  {

    /**
     * The set holds its instances weakly, so registration alone never keeps an instance alive.
     * Every access locks the set, because a weak hash map is not thread-safe.
     */
    private static final Set<Caching> instances = Collections.newSetFromMap(new WeakHashMap<Caching, Boolean>());

    /**
     * Empties the values held in memory by every living instance; the persisted values stay.
     */
    public static void emptyAll()
    {
      final List<Caching> cachings;
      synchronized (instances)
      {
        // The set is copied under the lock so that empty() runs without it held. An instance
        // created meanwhile then does not disturb the iteration.
        cachings = new ArrayList<Caching>(instances);
      }
      for (Caching caching : cachings)
      {
        caching.empty();
      }
    }

    protected Caching()
    {
      synchronized (instances)
      {
        // The instance is registered before any subclass constructor body runs.
        instances.add(this);
      }
    }

    /**
     * Forgets all the values held in memory by this instance.
     */
    public abstract void empty();

  }

  private Values()
  {
  }

}
