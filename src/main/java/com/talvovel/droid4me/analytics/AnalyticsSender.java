package com.talvovel.droid4me.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Defined in order to deliver the analytics events that were aggregated
 * 
 */
public interface AnalyticsSender<DictionaryType>
{

  /**
   * Sends to the proper analytics engine an event.
   * 
   * @param context
   *          the context from which the event is sent
   * @param tag
   *          the event to be sent
   * @param dictionary
   *          the dictionary of keys and values
   */
  void logEvent(Context context, String tag, DictionaryType dictionary);

  /**
   * Sends to the proper analytics engine a view controller appears. It may be used by the underlying analytics system in several ways, according to the system.
   * 
   * @param activity
   *          the activity that is currently displayed
   * @param tag
   *          the name of the view controller that is displayed
   * @param dictionary
   *          the dictionary of keys and values
   */
  void onStartActivity(Activity activity, String tag, DictionaryType dictionary);

  /**
   * Sends to the proper analytics engine an end activity event.It may be used by the underlying analytics system in several ways, according to the system.
   * 
   * @param activity
   *          the activity that is closed
   */
  void onEndActivity(Activity activity);

}
