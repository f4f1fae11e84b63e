package com.talvovel.droid4me.cache;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.talvovel.droid4me.bo.Business;

/**
 * Gives the value of a business object from memory, else from its persistence, else from its
 * source, and remembers what it read in memory and what came from the source in the persistence.
 */
public class Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType extends Exception, StreamerExceptionType extends Exception, InputExceptionType extends Exception>
    extends Values.Caching
{

  private final Business.Cacheable<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType> cacheable;

  /**
   * Keyed by URI, so parameters with equal URIs share one entry; UriType needs consistent equals()
   * and hashCode().
   */
  private final Map<UriType, Values.Info<BusinessObjectType>> memory = new HashMap<UriType, Values.Info<BusinessObjectType>>();

  public Cacher(
      Business.Cacheable<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType> cacheable)
  {
    this.cacheable = cacheable;
  }

  /**
   * Returns the value of the parameter: from memory, else from the persistence, else from the
   * source (then persisted); when the source gives no stream, the business object's
   * {@code onNullInputStream()} answer, which is neither remembered nor persisted.
   */
  public Values.Info<BusinessObjectType> getCachedValue(ParameterType parameter)
      throws ParseExceptionType, StreamerExceptionType, InputExceptionType
  {
    // Computed outside the lock; only the accesses to the map are synchronized.
    final UriType uri = cacheable.computeUri(parameter);
    synchronized (memory)
    {
      final Values.Info<BusinessObjectType> info = memory.get(uri);
      if (info != null)
      {
        // A copy marked as coming from memory. The stored entry keeps its original timestamp and
        // source.
        return new Values.Info<BusinessObjectType>(info.value, info.timestamp, Business.Source.Memory);
      }
    }
    // The lock is not held here, so concurrent calls for one URI may each read and parse. The last
    // one stored wins.
    final Values.Info<InputStream> persisted = cacheable.readInputStream(uri);
    final Values.Info<BusinessObjectType> info;
    if (persisted != null)
    {
      info = new Values.Info<BusinessObjectType>(cacheable.parse(parameter, uri, persisted.value), persisted.timestamp, Business.Source.IOStreamer);
    }
    else
    {
      final InputStream inputStream = cacheable.getInputStream(parameter, uri);
      if (inputStream == null)
      {
        // Neither remembered nor persisted, so the next call asks the persistence and the source
        // again.
        return new Values.Info<BusinessObjectType>(cacheable.onNullInputStream(parameter, uri), new Date(), Business.Source.UriStreamer);
      }
      final Date timestamp = new Date();
      // The source stream goes to the persistence. The object is parsed from the stream it
      // returns, so memory holds what later reads will parse.
      final InputStream persistedInputStream = cacheable.writeInputStream(uri, new Values.Info<InputStream>(inputStream, timestamp, Business.Source.UriStreamer));
      info = new Values.Info<BusinessObjectType>(cacheable.parse(parameter, uri, persistedInputStream), timestamp, Business.Source.UriStreamer);
    }
    synchronized (memory)
    {
      memory.put(uri, info);
    }
    return info;
  }

  /**
   * Sets the value of the parameter, in memory and in the persistence.
   */
  public void setValue(ParameterType parameter, Values.Info<BusinessObjectType> info)
      throws ParseExceptionType, StreamerExceptionType
  {
    final UriType uri = cacheable.computeUri(parameter);
    // Persisted first: if serializing or writing throws, memory is left unchanged.
    cacheable.writeInputStream(uri, new Values.Info<InputStream>(cacheable.serialize(parameter, info.value), info.timestamp, info.source));
    synchronized (memory)
    {
      memory.put(uri, info);
    }
  }

  @Override
  public void empty()
  {
    synchronized (memory)
    {
      // Only memory is emptied; the persistence keeps its entries.
      memory.clear();
    }
  }

}
