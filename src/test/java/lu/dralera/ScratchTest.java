package lu.dralera;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest
{
  @Test
  public void missing() throws Exception
  {
    assertTrue(RuntimeEnvironment.getApplication() instanceof DraleraApplication);
    try
    {
      DraleraApplication.ensureEmbeddedDatabase(RuntimeEnvironment.getApplication(), "fr", "BE", true);
      fail();
    }
    catch (IOException e)
    {
      System.out.println("GOT " + e);
    }
    org.acra.ErrorReporter.getInstance().handleSilentException(new RuntimeException("x"));
  }
}
