/*
 * Robolectric test of BitmapDownloader against an HTTP server on the loopback address. A request
 * sets the default drawable on the view at once, then a background download posts the bitmap,
 * scaled to the requested bounds, to the main looper. A missing image leaves the default in place,
 * and a bitmap already fetched is set on another view at once from memory.
 */
package com.talvovel.droid4me.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class BitmapDownloaderTest
{

  private HttpServer server;

  /** Serves an 8x4 PNG at /pic.png, and 404 elsewhere. */
  @Before
  public void serve()
      throws IOException
  {
    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
    // Port 0 lets the system pick a free port, which the test reads back to build its URLs.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange)
          throws IOException
      {
        final boolean found = exchange.getRequestURI().getPath().equals("/pic.png");
        // A length of -1 tells HttpExchange that the 404 response has no body.
        exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
        final OutputStream outputStream = exchange.getResponseBody();
        outputStream.write(found ? png.toByteArray() : new byte[0]);
        outputStream.close();
      }
    });
    server.start();
  }

  @After
  public void stop()
  {
    server.stop(0);
  }

  @Test
  public void setsTheBitmapOrTheDefault()
      throws Exception
  {
    final String url = "http://127.0.0.1:" + server.getAddress().getPort();
    final Handler handler = new Handler(Looper.getMainLooper());
    final BitmapDownloader downloader = BitmapDownloader.getInstance(0);
    final ImageView view = new ImageView(RuntimeEnvironment.getApplication());

    // An 8x4 image within 4x4 bounds is expected to come back as 4x2, keeping its proportions.
    downloader.get(view, url + "/pic.png", new DownloadSpecs.SizedImageSpecs(android.R.drawable.ic_delete, 4, 4), handler, new BitmapDownloader.Instructions());
    // Before the download completes, the view already shows the default drawable.
    assertEquals(android.R.drawable.ic_delete, shadowOf(view.getDrawable()).getCreatedFromResId());
    awaitPost();
    final Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
    assertEquals(4, bitmap.getWidth());
    assertEquals(2, bitmap.getHeight());

    // This path gets a 404, so after the post the view shows this call's default drawable.
    downloader.get(view, url + "/missing.png", new DownloadSpecs.SizedImageSpecs(android.R.drawable.ic_menu_help, 4, 4), handler, new BitmapDownloader.Instructions());
    awaitPost();
    assertEquals(android.R.drawable.ic_menu_help, shadowOf(view.getDrawable()).getCreatedFromResId());

    // The bitmap got once is in memory: another view has it at once
    final ImageView otherView = new ImageView(RuntimeEnvironment.getApplication());
    downloader.get(otherView, url + "/pic.png", new DownloadSpecs.SizedImageSpecs(android.R.drawable.ic_delete, 4, 4), handler, new BitmapDownloader.Instructions());
    // Identity, not equality: the very Bitmap object from the first download is reused.
    assertTrue(((BitmapDrawable) otherView.getDrawable()).getBitmap() == bitmap);
  }

  /** Waits for the downloader to post to the UI thread, and runs what it posted. */
  private static void awaitPost()
      throws InterruptedException
  {
    final long end = System.currentTimeMillis() + 10000;
    // Sleeps while the main looper has nothing queued, up to ten seconds, then runs whatever was
    // posted.
    while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
    {
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

}
