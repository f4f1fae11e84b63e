/*
 * Checks the embedded catalogue database three ways: a generation run against the service must
 * store the same cache uris as the parts shipped in the assets, the installed parts must answer a
 * hierarchy read after the service is stopped, and the Import command must reject bad commands and
 * split a database into parts it can join back. join and readUris are shared by the checks: join
 * gunzips the numbered parts in order and concatenates them, and readUris writes that result to a
 * temporary file and lists its uris. readUris is an instance method because it needs the folder
 * rule.
 */
package lu.dralera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.talvovel.droid4me.cache.Persistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import lu.dralera.script.Import;
import lu.dralera.ws.DraleraServices;

/**
 * The embedded catalogue database: made by script/Import from the service, shipped in the assets, installed at start.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedDatabaseTest
{

  /**
   * Read by readUris as the reference set of parts, and overwritten only when the ship property is
   * set.
   */
  private static final File SHIPPED = new File("src/main/assets/db");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The shipped parts hold what the import gets from the service stand-in. With {@code -DshipEmbeddedDatabase=true}, the parts made are
   * shipped instead (see the README).
   */
  @Test
  public void generatedFromTheService()
      throws Exception
  {
    AppDriver.startService();
    try
    {
      AppDriver.mountExternalStorage();
      Robolectric.buildActivity(GenerateDatabaseActivity.class).setup().get().findViewById(R.id.bt_generate).performClick();
      AppDriver.settle();
      assertEquals("Import successful", ShadowToast.getTextOfLatestToast());
    }
    finally
    {
      // Stopped in finally so a failed click or assertion still leaves no service running for the
      // next test.
      AppDriver.stopService();
    }
    // The parts that the generation made, in the "final" folder of its own folder on the external storage
    File generated = null;
    for (File made : Environment.getExternalStorageDirectory().listFiles())
    {
      // Keeps the last folder on the external storage that holds final/db; if none does, generated
      // stays null and the checks below fail.
      generated = new File(made, "final/db").isDirectory() == true ? new File(made, "final/db") : generated;
    }
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case. All
    // old parts are deleted first so that a shorter new set leaves no stale higher part behind.
    if (Boolean.getBoolean("shipEmbeddedDatabase") == true)
    {
      for (File part : SHIPPED.listFiles())
      {
        part.delete();
      }
      // Parts are numbered from 001 without gaps; the loop stops at the first missing number.
      for (int part = 1; new File(generated, "cache_lu_fr.db.00" + part).exists() == true; part++)
      {
        Files.copy(new File(generated, "cache_lu_fr.db.00" + part).toPath(), new File(SHIPPED, "cache_lu_fr.db.00" + part).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      }
    }
    final List<String> uris = readUris(generated);
    assertTrue(uris.toString().contains("StoreService.svc/GetListStores") && uris.toString().contains("CatalogService.svc/SearchComparioProducts"));
    // Comparing the sorted uri lists checks that the shipped database holds the same entries as a
    // fresh import without comparing the files byte for byte.
    assertEquals(uris, readUris(SHIPPED));
  }

  @Test
  public void installedThenReadWhileTheServiceIsDown()
      throws Exception
  {
    AppDriver.startService();
    AppDriver.stopService();
    final File database = new File(Persistence.getInstance(Constants.DB_INSTANCE_DRALERA).getStorageDirectoryPath(), "dralera.db");
    database.getParentFile().mkdirs();
    // A one-byte file at the database path shows whether installation replaced it.
    Files.write(database.toPath(), new byte[] { 1 });
    DraleraApplication.ensureEmbeddedDatabase(RuntimeEnvironment.getApplication(), "fr", "LU", false);
    // With false the existing file is kept, so its length is still 1; with true it is replaced,
    // and the label read afterwards comes from the installed data while the service is stopped.
    assertEquals(1, database.length());
    DraleraApplication.ensureEmbeddedDatabase(RuntimeEnvironment.getApplication(), "fr", "LU", true);
    assertEquals("Épicerie", DraleraServices.getInstance().getRootHierarchies(false, "24064704").get(1).getLabel());
    try
    {
      // Returning normally would reach fail(); only an IOException passes.
      DraleraApplication.ensureEmbeddedDatabase(RuntimeEnvironment.getApplication(), "fr", "BE", true);
      fail();
    }
    catch (IOException exception)
    {
      // There are no parts for Belgium
    }
  }

  @Test
  public void importCommands()
      throws Exception
  {
    final File temporary = folder.newFolder("tmp");
    final File output = folder.newFolder("final");
    final PrintStream errorStream = System.err;
    final ByteArrayOutputStream error = new ByteArrayOutputStream();
    // Standard error is captured to count the usage messages the two rejected commands print;
    // finally restores it even when Import throws.
    System.setErr(new PrintStream(error));
    try
    {
      Import.main(new String[] { "fill", temporary.getPath() });
      Import.main(new String[] { "copy", temporary.getPath(), output.getPath() });
    }
    finally
    {
      System.setErr(errorStream);
    }
    // Each rejected command prints "Usage: " once, so two occurrences split the text into three
    // pieces: 3 - 1 = 2.
    assertEquals(2, error.toString().split("Usage: ").length - 1);
    // Neither rejected command may leave a db folder in the output.
    assertFalse(new File(output, "db").exists());

    // "fill", "delete" and "split" in one command, run in that order: copied, split into gzip parts of 1 MiB, deleted
    final byte[] database = new byte[2 * 1048576 + 10];
    // Seeded so the content is the same on every run.
    new Random(1).nextBytes(database);
    Files.write(new File(temporary, "dralera.db").toPath(), database);
    Import.main(new String[] { "deletesplitfill", temporary.getPath(), output.getPath() });
    final File db = new File(output, "db");
    assertFalse(new File(db, "cache_lu_fr.db").exists());
    // 2 MiB + 10 bytes in 1 MiB parts gives 001 and 002 of 1 MiB each and 003 of 10 bytes, so 004
    // must not exist.
    assertFalse(new File(db, "cache_lu_fr.db.004").exists());
    assertArrayEquals(database, join(db));
  }

  /**
   * @return the unzipped parts of the directory, joined
   */
  private static byte[] join(File directory)
      throws IOException
  {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int part = 1; new File(directory, "cache_lu_fr.db.00" + part).exists() == true; part++)
    {
      // Each part is a gzip stream of its own, unzipped separately and appended in number order.
      bytes.write(Persistence.toBytes(new GZIPInputStream(new FileInputStream(new File(directory, "cache_lu_fr.db.00" + part)))));
    }
    return bytes.toByteArray();
  }

  private List<String> readUris(File directory)
      throws IOException
  {
    final File file = folder.newFile();
    Files.write(file.toPath(), join(directory));
    // Opened read-only because the query only reads.
    final SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    final Cursor cursor = database.rawQuery("SELECT uri FROM data ORDER BY uri", null);
    final List<String> uris = new ArrayList<String>();
    while (cursor.moveToNext() == true)
    {
      uris.add(cursor.getString(0));
    }
    cursor.close();
    database.close();
    return uris;
  }

}
