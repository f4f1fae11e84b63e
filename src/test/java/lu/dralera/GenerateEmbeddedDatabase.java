package lu.dralera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Regenerates the embedded database shipped in src/main/assets/db: runs the import of GenerateDatabaseActivity (script/Import) against
 * the service stand-in, started here, and copies the gzip parts it makes into the assets. Run it with
 * {@code mvn -B test -Dtest=GenerateEmbeddedDatabase -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class GenerateEmbeddedDatabase
{

  @Test
  public void generate()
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
      AppDriver.stopService();
    }
    final File assetsDirectory = new File("src/main/assets/db");
    assetsDirectory.mkdirs();
    for (File part : assetsDirectory.listFiles())
    {
      part.delete();
    }
    for (File part : new File(Environment.getExternalStorageDirectory(), "delhaizegeneration/final/db").listFiles())
    {
      if (part.getName().startsWith("cache_lu_fr.db.00") == false)
      {
        continue;
      }
      System.out.println("Shipping " + part.getName() + " (" + part.length() + " bytes)");
      Files.copy(part.toPath(), new File(assetsDirectory, part.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    assertTrue(new File(assetsDirectory, "cache_lu_fr.db.001").exists());
  }

}
