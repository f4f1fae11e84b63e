package com.talvovel.droid4me.download;

/**
 * Gathers what describes a download.
 */
public final class DownloadSpecs
{

  /**
   * An image shown in a box of the given size, with the resource shown while it is loading or when
   * it cannot be had.
   */
  public static class SizedImageSpecs
  {

    public final int defaultImageResourceId;

    /**
     * The width and height bound the scaled bitmap and are part of its memory cache key.
     */
    public final int width;

    public final int height;

    public SizedImageSpecs(int defaultImageResourceId, int width, int height)
    {
      this.defaultImageResourceId = defaultImageResourceId;
      this.width = width;
      this.height = height;
    }

  }

  private DownloadSpecs()
  {
  }

}
