/*
 * Copies the whole content behind the intent's data URI into an in-memory byte buffer, then opens
 * the personal list gallery with those bytes as the "importPersonalListBytes" extra and closes
 * itself. The buffer is the only shared state: it is filled in onRetrieveBusinessObjects and read
 * in onFulfillDisplayObjects, so the retrieval step must complete first.
 */
package lu.dralera;

import android.content.Intent;
import android.net.Uri;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.SmartActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Imports a personal list from the content designated by the intent data, and hands it over to the gallery.
 */
public final class PersonalListImporterActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements ActivityController.EscapeToRedirector, TitleBar.TitleBarDiscarded, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
{

  /**
   * Filled during business-object retrieval and read when display objects are fulfilled.
   */
  private ByteArrayOutputStream outputStream;

  @Override
  public void onRetrieveDisplayObjects()
  {
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final Uri resource = getIntent().getData();
    // Try-with-resources closes the input stream however the copy ends.
    try (final InputStream inputStream = getContentResolver().openInputStream(resource))
    {
      outputStream = new ByteArrayOutputStream();
      int readSize;
      final byte[] bytes = new byte[8192];
      // Copies in 8192-byte chunks and stops once read returns a count that is not positive, such
      // as -1 at end of stream.
      do
      {
        readSize = inputStream.read(bytes);
        if (readSize > 0)
        {
          outputStream.write(bytes, 0, readSize);
        }
      } while (readSize > 0);
    }
    catch (FileNotFoundException exception)
    {
      // Both an unopenable resource and a read failure are reported to the lifecycle as
      // unavailable business objects.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    catch (IOException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    startActivity(new Intent(PersonalListImporterActivity.this, PersonalListGalleryActivity.class)
        .putExtra("importPersonalListBytes", outputStream.toByteArray()));
    finish();
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }
}
