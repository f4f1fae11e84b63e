package com.talvovel.droid4me.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stores streams under a URI, with their timestamp. There are {@link #INSTANCES_COUNT} indexed
 * instances of the {@link #IMPLEMENTATION_FQN} class, the instance of index i living in the
 * directory {@code CACHE_DIRECTORY_PATHS[i]}; they are created from that configuration when first
 * asked for, and created anew when the configuration is replaced.
 */
public abstract class Persistence
{

  /**
   * Thrown when a stream cannot be read or written.
   */
  public static class PersistenceException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * The storage directory of each instance, by index.
   */
  public static String[] CACHE_DIRECTORY_PATHS;

  /**
   * How many instances there are.
   */
  public static int INSTANCES_COUNT = 1;

  /**
   * The fully qualified name of the implementation, which has a public
   * {@code (String storageDirectoryPath, int instanceIndex)} constructor.
   */
  public static String IMPLEMENTATION_FQN;

  /**
   * Built for the configuration remembered in the two fields below.
   */
  private static Persistence[] instances;

  private static String[] instancesDirectoryPaths;

  private static String instancesImplementationFqn;

  /**
   * Returns the instance of the given index, created from the current configuration.
   */
  public static synchronized Persistence getInstance(int position)
  {
    // The arrays and the class name are compared by reference. Assigning a new array or another
    // string object rebuilds the instances; changing an element of the current array does not.
    if (instances == null || instances.length != INSTANCES_COUNT || instancesDirectoryPaths != CACHE_DIRECTORY_PATHS || instancesImplementationFqn != IMPLEMENTATION_FQN)
    {
      if (instances != null)
      {
        for (Persistence persistence : instances)
        {
          if (persistence != null)
          {
            // Old instances are closed before being dropped, so their storage is released.
            persistence.close();
          }
        }
      }
      // Emptied slots: each instance is created only when first asked for.
      instances = new Persistence[INSTANCES_COUNT];
      instancesDirectoryPaths = CACHE_DIRECTORY_PATHS;
      instancesImplementationFqn = IMPLEMENTATION_FQN;
    }
    // position must be below INSTANCES_COUNT, and CACHE_DIRECTORY_PATHS must have an entry at it.
    if (instances[position] == null)
    {
      try
      {
        // The implementation needs a public constructor taking the directory path and the index.
        instances[position] = (Persistence) Class.forName(IMPLEMENTATION_FQN).getConstructor(String.class, int.class).newInstance(
            CACHE_DIRECTORY_PATHS[position], position);
      }
      catch (Exception exception)
      {
        // Any reflection failure, a missing class or constructor included, becomes an unchecked
        // exception.
        throw new RuntimeException("Cannot create the persistence instance of index " + position + " with the class '" + IMPLEMENTATION_FQN + "'", exception);
      }
    }
    return instances[position];
  }

  /**
   * Removes every stored entry of every instance.
   */
  public static void clearAll()
  {
    // Also creates every instance not created yet.
    for (int index = 0; index < INSTANCES_COUNT; index++)
    {
      getInstance(index).clear();
    }
  }

  /**
   * Lets every instance reclaim the room that removed entries left.
   */
  public static void cleanUpAll()
  {
    for (int index = 0; index < INSTANCES_COUNT; index++)
    {
      getInstance(index).cleanUp();
    }
  }

  private final String storageDirectoryPath;

  protected Persistence(String storageDirectoryPath)
  {
    this.storageDirectoryPath = storageDirectoryPath;
  }

  /**
   * Returns the directory where this instance stores its entries.
   */
  public String getStorageDirectoryPath()
  {
    return storageDirectoryPath;
  }

  /**
   * Tells whether the storage is open.
   */
  public abstract boolean isInitialized();

  /**
   * Opens the storage, creating it if needed; the other methods open it when it is not.
   */
  public abstract void initialize();

  /**
   * Removes every stored entry.
   */
  public abstract void clear();

  /**
   * Closes the storage.
   */
  public abstract void close();

  /**
   * Reclaims the room that removed entries left.
   */
  protected abstract void cleanUp();

  /**
   * Returns the stream stored under the URI, with its timestamp, or null when nothing is stored
   * there.
   */
  public abstract Values.Info<InputStream> readInputStream(String uri)
      throws PersistenceException;

  /**
   * Stores the stream of the info under the URI with the info's timestamp, replacing what was
   * there, and returns a stream on what was stored.
   */
  public abstract InputStream writeInputStream(String uri, Values.Info<InputStream> info)
      throws PersistenceException;

  /**
   * Removes what is stored under the URI.
   */
  public abstract void remove(String uri)
      throws PersistenceException;

  /**
   * Returns the UTF-8 string stored under the URI, with its timestamp, or null when nothing is
   * stored there.
   */
  public Values.Info<String> readString(String uri)
      throws PersistenceException
  {
    final Values.Info<InputStream> info = readInputStream(uri);
    if (info == null)
    {
      return null;
    }
    try
    {
      // The whole stream is read into memory before being decoded.
      return new Values.Info<String>(new String(toBytes(info.value), StandardCharsets.UTF_8), info.timestamp, info.source);
    }
    catch (IOException exception)
    {
      throw new PersistenceException("Cannot read the string stored under '" + uri + "'", exception);
    }
  }

  /**
   * Stores the string of the info in UTF-8 under the URI with the info's timestamp.
   */
  public void writeString(String uri, Values.Info<String> info)
      throws PersistenceException
  {
    // info.value must not be null.
    writeInputStream(uri, new Values.Info<InputStream>(new ByteArrayInputStream(info.value.getBytes(StandardCharsets.UTF_8)), info.timestamp, info.source));
  }

  /**
   * Reads the whole stream and closes it.
   */
  public static byte[] toBytes(InputStream inputStream)
      throws IOException
  {
    try
    {
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // Reads 8192 bytes at most per call, until the end of the stream.
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, count);
      }
      return outputStream.toByteArray();
    }
    finally
    {
      // Closed even when reading fails, so callers need not close it themselves.
      inputStream.close();
    }
  }

}
