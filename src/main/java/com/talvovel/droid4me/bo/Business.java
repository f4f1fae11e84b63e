package com.talvovel.droid4me.bo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;

/**
 * Gathers what describes a business object that is cached.
 */
public final class Business
{

  /**
   * Where a value comes from.
   */
  public static enum Source
  {
    /** Held in memory. */
    Memory,
    /** Read from, or written to, the persistence. */
    IOStreamer,
    /** Got from the source of the business object. */
    UriStreamer
  }

  /**
   * Thrown when a business object cannot be built from its stream, or turned into one.
   */
  public static class BusinessException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public BusinessException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * The input exception of a business object that has no source besides its persistence, such as
   * {@link ObjectCached}: it is never thrown.
   */
  public static class NoUriInputStreamerException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

  }

  /**
   * What a {@link com.talvovel.droid4me.cache.Cacher} asks a business object for.
   */
  public static interface Cacheable<BusinessObjectType, UriType, ParameterType, ParseExceptionType extends Exception, StreamerExceptionType extends Exception, InputExceptionType extends Exception>
  {

    /**
     * Returns the URI under which the business object of the parameter is stored.
     */
    UriType computeUri(ParameterType parameter);

    /**
     * Returns the persisted stream with its timestamp, or null when nothing is persisted under the
     * URI.
     */
    Values.Info<InputStream> readInputStream(UriType uri)
        throws StreamerExceptionType;

    /**
     * Persists the stream under the URI and returns a stream on what was persisted.
     */
    InputStream writeInputStream(UriType uri, Values.Info<InputStream> info)
        throws StreamerExceptionType;

    /**
     * Returns the stream of the business object from its source, or null when the source gives
     * none.
     */
    InputStream getInputStream(ParameterType parameter, UriType uri)
        throws InputExceptionType;

    /**
     * Builds the business object from the stream.
     */
    BusinessObjectType parse(ParameterType parameter, UriType uri, InputStream inputStream)
        throws ParseExceptionType;

    /**
     * Turns the business object into a stream that {@link #parse} reads back.
     */
    InputStream serialize(ParameterType parameter, BusinessObjectType businessObject)
        throws ParseExceptionType;

    /**
     * Returns the business object to answer when neither the persistence nor the source gives a
     * stream.
     */
    BusinessObjectType onNullInputStream(ParameterType parameter, UriType uri)
        throws InputExceptionType;

  }

  /**
   * A business object stored as a Java-serialised object in a persistence, with no other source.
   */
  public static abstract class ObjectCached<BusinessObjectType, ParameterType, InputExceptionType extends Exception>
      implements Cacheable<BusinessObjectType, String, ParameterType, BusinessException, Persistence.PersistenceException, InputExceptionType>
  {

    /**
     * Every read and write of this object goes to this one persistence.
     */
    private final Persistence persistence;

    public ObjectCached(Persistence persistence)
    {
      this.persistence = persistence;
    }

    /**
     * Returns the stream which deserialises the persisted object.
     */
    protected ObjectInputStream createObjectInputStream(InputStream inputStream)
        throws IOException
    {
      // Subclasses may override this to change how the persisted bytes are read back, as long as
      // it still reads what serialize() wrote.
      return new ObjectInputStream(inputStream);
    }

    public abstract String computeUri(ParameterType parameter);

    /**
     * Called whenever nothing is persisted under the URI, because getInputStream() always returns
     * null here.
     */
    public abstract BusinessObjectType onNullInputStream(ParameterType parameter, String uri)
        throws InputExceptionType;

    /**
     * Reads the persistence given at construction.
     */
    public Values.Info<InputStream> readInputStream(String uri)
        throws Persistence.PersistenceException
    {
      return persistence.readInputStream(uri);
    }

    /**
     * Writes to the persistence given at construction.
     */
    public InputStream writeInputStream(String uri, Values.Info<InputStream> info)
        throws Persistence.PersistenceException
    {
      return persistence.writeInputStream(uri, info);
    }

    /**
     * Returns null: the object has no source besides the persistence.
     */
    public InputStream getInputStream(ParameterType parameter, String uri)
        throws InputExceptionType
    {
      return null;
    }

    /**
     * Deserialises the object through {@link #createObjectInputStream(InputStream)}.
     */
    @SuppressWarnings("unchecked")
    public BusinessObjectType parse(ParameterType parameter, String uri, InputStream inputStream)
        throws BusinessException
    {
      try
      {
        final ObjectInputStream objectInputStream = createObjectInputStream(inputStream);
        try
        {
          // Unchecked cast: a persisted object of another class is only detected where the result
          // is used.
          return (BusinessObjectType) objectInputStream.readObject();
        }
        finally
        {
          // Closing the object stream also closes the stream given by the persistence, even when
          // reading fails.
          objectInputStream.close();
        }
      }
      catch (IOException | ClassNotFoundException exception)
      {
        // Both an unreadable stream and a class that can no longer be found become a
        // BusinessException naming the URI.
        throw new BusinessException("Cannot deserialise the object stored under '" + uri + "'", exception);
      }
    }

    /**
     * Serialises the object.
     */
    public InputStream serialize(ParameterType parameter, BusinessObjectType businessObject)
        throws BusinessException
    {
      try
      {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ObjectOutputStream objectOutputStream = new ObjectOutputStream(bytes);
        objectOutputStream.writeObject(businessObject);
        // Closing flushes the buffered data of the object stream; calling toByteArray() before it
        // could miss the end of the object.
        objectOutputStream.close();
        // A stream over the bytes in memory, ready to be handed to writeInputStream().
        return new ByteArrayInputStream(bytes.toByteArray());
      }
      catch (IOException exception)
      {
        throw new BusinessException("Cannot serialise the object", exception);
      }
    }

  }

  /**
   * Only a holder of nested types; never instantiated.
   */
  private Business()
  {
  }

}
