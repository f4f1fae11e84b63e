package com.talvovel.droid4me.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * A map activity which goes through the {@link LifeCycle} as a {@link SmartActivity} does, and whose content is a {@link MapView}.
 */
public abstract class SmartMapActivity<AggregateClass>
    extends MapActivity
    implements Smarted<AggregateClass>, LifeCycle
{

  protected static final Logger log = LoggerFactory.getInstance(SmartMapActivity.class);

  private final LifeCycleDriver<AggregateClass> lifeCycleDriver = new LifeCycleDriver<AggregateClass>(this);

  private MapView mapView;

  /**
   * @return the key with which the {@link MapView} is built
   */
  protected abstract String getGoogleMapsApiKey();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Super first, so the map activity is set up before the driver starts the life cycle.
    super.onCreate(savedInstanceState);
    lifeCycleDriver.onCreate();
  }

  @Override
  public void onContentChanged()
  {
    super.onContentChanged();
    lifeCycleDriver.onContentChanged();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    lifeCycleDriver.onResume();
  }

  @Override
  protected void onDestroy()
  {
    // The driver is told before the activity itself is destroyed, the reverse of the creation
    // order.
    lifeCycleDriver.onDestroy();
    super.onDestroy();
  }

  /**
   * Builds the {@link MapView} and makes it the content view.
   */
  public void onRetrieveDisplayObjects()
  {
    // Built in code from the key, so no layout declares the map.
    mapView = new MapView(this, getGoogleMapsApiKey());
    // Without this the map ignores touches and cannot be panned.
    mapView.setClickable(true);
    setContentView(mapView);
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  /**
   * @return the map, available once {@link #onRetrieveDisplayObjects()} has run
   */
  public MapView getMapView()
  {
    return mapView;
  }

  public Handler getHandler()
  {
    return lifeCycleDriver.getHandler();
  }

  public AggregateClass getAggregate()
  {
    return lifeCycleDriver.getAggregate();
  }

  public void setAggregate(AggregateClass aggregate)
  {
    lifeCycleDriver.setAggregate(aggregate);
  }

  /**
   * @return the application's default shared preferences
   */
  public SharedPreferences getPreferences()
  {
    return LifeCycleDriver.getPreferences(this);
  }

  /**
   * @see SmartActivity#refreshBusinessObjectsAndDisplay()
   */
  public void refreshBusinessObjectsAndDisplay()
  {
    lifeCycleDriver.refreshBusinessObjectsAndDisplay(true, null, true);
  }

}
