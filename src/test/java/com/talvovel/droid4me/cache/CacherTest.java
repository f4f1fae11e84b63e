/*
 * Robolectric tests of Cacher over a Business.ObjectCached whose source is a string in memory,
 * persisted through one database-backed Persistence instance inside a temporary folder. They check
 * where each lookup's value comes from: the source first, then the cacher's memory, then the
 * persisted copy once memory is gone. They also check that a source without a stream yields
 * onNullInputStream()'s answer without persisting it, and that a value set through one cacher
 * reads back through another with its timestamp.
 */
package com.talvovel.droid4me.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talvovel.droid4me.bo.Business;

@RunWith(RobolectricTestRunner.class)
public class CacherTest
{

  /** An object cached under "local://" + parameter, whose source gives sourceValue when it is set. */
  private static final class Cached
      extends Business.ObjectCached<String, String, Business.NoUriInputStreamerException>
  {

    String sourceValue;

    Cached(Persistence persistence)
    {
      super(persistence);
    }

    @Override
    public String computeUri(String parameter)
    {
      return "local://" + parameter;
    }

    @Override
    public String onNullInputStream(String parameter, String uri)
    {
      return "nothing at " + uri;
    }

    @Override
    public InputStream getInputStream(String parameter, String uri)
    {
      try
      {
        // serialize() gives the stream that a real source would return; a null sourceValue makes
        // the source yield no stream.
        return sourceValue == null ? null : serialize(parameter, sourceValue);
      }
      catch (Business.BusinessException exception)
      {
        throw new RuntimeException(exception);
      }
    }

  }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Persistence persistence;

  @Before
  public void configure()
  {
    // This static configuration must be in place before getInstance(0) below: one instance with
    // one file and one table.
    Persistence.CACHE_DIRECTORY_PATHS = new String[] { new File(folder.getRoot(), "cache").getAbsolutePath() };
    DbPersistence.FILE_NAMES = new String[] { "cache.db" };
    DbPersistence.TABLE_NAMES = new String[] { "data" };
    Persistence.INSTANCES_COUNT = 1;
    Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();
    persistence = Persistence.getInstance(0);
  }

  @After
  public void close()
  {
    persistence.close();
  }

  private Cacher<String, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> newCacher(
      Cached cached)
  {
    return new Cacher<String, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(cached);
  }

  @Test
  public void readsMemoryThenPersistenceThenSource()
      throws Exception
  {
    final Cached cached = new Cached(persistence);
    cached.sourceValue = "from the source";
    final Cacher<String, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> cacher = newCacher(cached);
    // Nothing is cached yet, so the first lookup reaches the source.
    assertInfo("from the source", Business.Source.UriStreamer, cacher.getCachedValue("lists"));

    cached.sourceValue = "changed at the source";
    // Memory now answers, so the changed source value goes unseen.
    assertInfo("from the source", Business.Source.Memory, cacher.getCachedValue("lists"));
    // A new cacher does not see the first one's memory and reads the persisted copy; after
    // emptying all memory caches the first cacher does the same.
    assertInfo("from the source", Business.Source.IOStreamer, newCacher(cached).getCachedValue("lists"));
    Values.Caching.emptyAll();
    assertInfo("from the source", Business.Source.IOStreamer, cacher.getCachedValue("lists"));

    // With no stream anywhere, the answer is onNullInputStream()'s, and it is not persisted
    cached.sourceValue = null;
    assertEquals("nothing at local://favorites", cacher.getCachedValue("favorites").value);
    // No entry exists under the computed URI, so the null-stream answer was not written.
    assertNull(persistence.readInputStream("local://favorites"));
  }

  @Test
  public void objectCachedWritesAndReadsBack()
      throws Exception
  {
    // Date(42L) lets the test check that the timestamp survives the round trip through
    // persistence.
    newCacher(new Cached(persistence)).setValue("lists", new Values.Info<String>("kept", new Date(42L), Business.Source.IOStreamer));
    final Values.Info<String> info = newCacher(new Cached(persistence)).getCachedValue("lists");
    assertInfo("kept", Business.Source.IOStreamer, info);
    assertEquals(42L, info.timestamp.getTime());
  }

  private static void assertInfo(String value, Business.Source source, Values.Info<String> info)
  {
    assertEquals(value, info.value);
    assertEquals(source, info.source);
  }

}
