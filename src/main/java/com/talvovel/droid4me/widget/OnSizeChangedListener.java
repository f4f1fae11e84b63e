package com.talvovel.droid4me.widget;

/**
 * A listener to be advised when the dimensions of a widget have changed.
 */
public interface OnSizeChangedListener<WidgetClass>
{

  /**
   * Called with both the new and the previous dimensions, so a listener can compare them without
   * keeping its own copy of the last size.
   */
  void onSizeChanged(WidgetClass widget, int width, int height, int oldWidth, int oldHeight);

}
