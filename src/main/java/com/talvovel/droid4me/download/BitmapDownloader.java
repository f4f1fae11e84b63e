package com.talvovel.droid4me.download;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WebServiceClient;

/**
 * Sets bitmaps on image views, from memory, else from a persistence, else from the network, off the
 * UI thread; the view shows the default resource of the specs while the bitmap loads, and when it
 * cannot be had. Each numbered instance keeps its own bitmaps in memory.
 */
public class BitmapDownloader
{

  /**
   * What the application tells the downloader about its bitmaps.
   */
  public static class Instructions
  {

    /**
     * Returns the URL of the bitmap; by default the bitmap UID is its URL.
     */
    public String computeUrl(String bitmapUid, DownloadSpecs.SizedImageSpecs imageSpecs)
    {
      return bitmapUid;
    }

    /**
     * Returns the persistence that keeps the downloaded bitmaps, by their URL; by default none.
     */
    public Persistence getPersistence()
    {
      return null;
    }

  }

  private static final String TAG = "BitmapDownloader";

  /**
   * Instances are only ever added to this map, so each one lives as long as the class.
   */
  private static final Map<Integer, BitmapDownloader> instances = new HashMap<Integer, BitmapDownloader>();

  /**
   * At most two bitmaps load at once, and later requests queue. The threads are daemons, so they
   * do not keep the process alive.
   */
  private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory()
  {
    public Thread newThread(Runnable runnable)
    {
      final Thread thread = new Thread(runnable, TAG);
      thread.setDaemon(true);
      return thread;
    }
  });

  /**
   * Returns the instance of the given number, created when first asked for.
   */
  public static synchronized BitmapDownloader getInstance(int position)
  {
    BitmapDownloader instance = instances.get(position);
    if (instance == null)
    {
      instance = new BitmapDownloader();
      instances.put(position, instance);
    }
    return instance;
  }

  /**
   * With the default entry size, this holds up to 64 bitmaps per instance, dropping the least
   * recently used first.
   */
  private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(64);

  /**
   * The last bitmap asked for each view, so that a view reused for another bitmap meanwhile is left
   * alone.
   */
  private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

  /**
   * Shows on the view the bitmap identified by its UID, through the handler's thread.
   */
  public void get(final ImageView view, String bitmapUid, final DownloadSpecs.SizedImageSpecs imageSpecs, final Handler handler,
      final Instructions instructions)
  {
    final String url = instructions.computeUrl(bitmapUid, imageSpecs);
    // The size is part of the key, so one URL asked in two boxes is cached twice, as in "u@100x50"
    // and "u@200x100".
    final String key = url + "@" + imageSpecs.width + "x" + imageSpecs.height;
    synchronized (requests)
    {
      // The key is recorded before anything is shown, so show() accepts it. A later get() on the
      // same view supersedes every load still pending for it.
      requests.put(view, key);
    }
    final Bitmap bitmap = url == null ? null : bitmaps.get(key);
    // The cached bitmap, or else the default resource, is shown at once.
    show(view, key, bitmap, imageSpecs.defaultImageResourceId, handler);
    if (url == null || bitmap != null)
    {
      return;
    }
    executor.execute(new Runnable()
    {
      public void run()
      {
        Bitmap loadedBitmap = null;
        try
        {
          loadedBitmap = load(url, imageSpecs, instructions.getPersistence());
        }
        catch (Exception exception)
        {
          // On failure the bitmap stays null, so the default resource is shown below.
          Log.w(TAG, "Cannot get the bitmap at '" + url + "'", exception);
        }
        if (loadedBitmap != null)
        {
          // Only successful loads are cached, so a failure is tried again on the next get().
          bitmaps.put(key, loadedBitmap);
        }
        show(view, key, loadedBitmap, imageSpecs.defaultImageResourceId, handler);
      }
    });
  }

  private Bitmap load(String url, DownloadSpecs.SizedImageSpecs imageSpecs, Persistence persistence)
      throws Exception
  {
    final Values.Info<InputStream> persisted = persistence == null ? null : persistence.readInputStream(url);
    InputStream inputStream;
    if (persisted != null)
    {
      inputStream = persisted.value;
    }
    else
    {
      inputStream = new WebServiceClient().get(url);
      if (persistence != null)
      {
        // Decoding reads the stream that writeInputStream returns, not the network stream itself.
        inputStream = persistence.writeInputStream(url, new Values.Info<InputStream>(inputStream, new Date(), Business.Source.UriStreamer));
      }
    }
    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
    if (bitmap == null)
    {
      return null;
    }
    // The bitmap is shrunk to fit in the box of the specs, keeping its proportions
    final float ratio = Math.min((float) imageSpecs.width / bitmap.getWidth(), (float) imageSpecs.height / bitmap.getHeight());
    if (ratio >= 1)
    {
      return bitmap;
    }
    // Each side is kept at one pixel at least, even for very elongated bitmaps.
    return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
  }

  /**
   * Sets the bitmap, or the resource when there is no bitmap, on the view through the handler's
   * thread, unless the view was asked another bitmap meanwhile.
   */
  private void show(final ImageView view, final String key, final Bitmap bitmap, final int resourceId, Handler handler)
  {
    final Runnable runnable = new Runnable()
    {
      public void run()
      {
        synchronized (requests)
        {
          // A result for a key the view no longer asks for is dropped.
          if (key.equals(requests.get(view)) == false)
          {
            return;
          }
        }
        if (bitmap != null)
        {
          view.setImageBitmap(bitmap);
        }
        else
        {
          view.setImageResource(resourceId);
        }
      }
    };
    // On the handler's thread the view is set before get() returns; otherwise the change is
    // posted.
    if (Looper.myLooper() == handler.getLooper())
    {
      runnable.run();
    }
    else
    {
      handler.post(runnable);
    }
  }

}
