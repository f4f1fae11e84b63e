/*
 * Robolectric tests of DbPersistence set up through Persistence's static fields: two instances
 * share one database file in a temporary folder but keep separate tables. They check that a second
 * write under a URI replaces the first and is still readable after close(), that one instance does
 * not see the other's entries, that streams round-trip byte for byte, and that remove() and
 * clearAll() delete entries.
 */
package com.talvovel.droid4me.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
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
public class PersistenceTest
{

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Two instances in one file, as script/Import lays them out: tables "data" and "images". */
  @Before
  public void configure()
  {
    final String path = new File(folder.getRoot(), "cache").getAbsolutePath();
    // Both instances get the same directory and file name; only their tables differ.
    Persistence.CACHE_DIRECTORY_PATHS = new String[] { path, path };
    DbPersistence.FILE_NAMES = new String[] { "cache.db", "cache.db" };
    DbPersistence.TABLE_NAMES = new String[] { "data", "images" };
    Persistence.INSTANCES_COUNT = 2;
    Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();
  }

  @After
  public void close()
  {
    Persistence.getInstance(0).close();
    Persistence.getInstance(1).close();
  }

  @Test
  public void roundTrip()
      throws Exception
  {
    final Persistence data = Persistence.getInstance(0);
    data.writeString("http://host/a", new Values.Info<String>("{\"Name\":\"caf\u00e9\"}", new Date(1234L), Business.Source.UriStreamer));
    data.writeString("http://host/a", new Values.Info<String>("{\"Name\":\"th\u00e9\"}", new Date(5678L), Business.Source.UriStreamer));
    assertTrue(new File(data.getStorageDirectoryPath() + "/cache.db").exists());
    // Reads below follow close(), so the instance is expected to reopen the database when used
    // again.
    data.close();

    final Values.Info<String> read = data.readString("http://host/a");
    // The second write's value and timestamp 5678 replace the first write's.
    assertEquals("{\"Name\":\"th\u00e9\"}", read.value);
    assertEquals(5678L, read.timestamp.getTime());
    // Instance 1 uses its own table, so the URI written through instance 0 is absent there.
    assertNull(Persistence.getInstance(1).readInputStream("http://host/a"));

    final InputStream written = Persistence.getInstance(1).writeInputStream("pic", new Values.Info<InputStream>(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), new Date(), Business.Source.UriStreamer));
    // The stream returned by writeInputStream yields the same bytes that were written.
    assertArrayEquals(new byte[] { 1, 2, 3 }, Persistence.toBytes(written));
    assertArrayEquals(new byte[] { 1, 2, 3 }, Persistence.toBytes(Persistence.getInstance(1).readInputStream("pic").value));

    data.remove("http://host/a");
    assertNull(data.readString("http://host/a"));
  }

  @Test
  public void clearAllEmptiesEveryInstance()
      throws Exception
  {
    Persistence.getInstance(0).writeString("a", new Values.Info<String>("1", new Date(), Business.Source.IOStreamer));
    Persistence.getInstance(1).writeString("b", new Values.Info<String>("2", new Date(), Business.Source.IOStreamer));
    // One call is expected to empty both instances' tables.
    Persistence.clearAll();
    assertNull(Persistence.getInstance(0).readString("a"));
    assertNull(Persistence.getInstance(1).readString("b"));
  }

}
