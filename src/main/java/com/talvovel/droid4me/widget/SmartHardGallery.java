package com.talvovel.droid4me.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A gallery which moves by a single item on each fling, whatever the fling velocity.
 */
public class SmartHardGallery
    extends Gallery
{

  public SmartHardGallery(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * A fling towards the left shows the next item, a fling towards the right the previous one.
   */
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    // A positive velocity is a fling towards the right, which shows the previous item.
    final int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
    onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    // The parent onFling() is never called, so the velocity never scrolls further than one item.
    return true;
  }

}
