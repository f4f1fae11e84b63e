/*
 * Marker interface for objects that report analytics, with sub-interfaces that add an event tag
 * and then a typed key-value dictionary, plus a runtime annotation that supplies the tag on a type
 * instead.
 */
package com.talvovel.droid4me.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents the capability to deliver analytics events.
 * 
 */
public interface AnalyticsLogger
{

  static interface AnalyticsTagLogger
      extends AnalyticsLogger
  {
    String getTag();
  }

  static interface AnalyticsDictionaryLogger<DictionaryType>
      extends AnalyticsTagLogger
  {
    DictionaryType getDictionary();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface AnalyticsTagLoggerAnnotation
  {
    String tag();
  }

}
