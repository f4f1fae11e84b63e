package com.talvovel.droid4me.app;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.List;

/**
 * An activity which goes through the {@link LifeCycle} as a {@link SmartActivity} does, and hosts one sub-activity at a time between a
 * header and a footer view.
 */
public abstract class SmartGroupActivity<AggregateClass>
    extends ActivityGroup
    implements Smarted<AggregateClass>, LifeCycle
{

  protected static final Logger log = LoggerFactory.getInstance(SmartGroupActivity.class);

  private final LifeCycleDriver<AggregateClass> lifeCycleDriver = new LifeCycleDriver<AggregateClass>(this);

  private FrameLayout body;

  private String currentActivityId;

  /**
   * @return the intent of the sub-activity with the given identifier
   */
  protected abstract Intent getSubIntent(String activityId);

  /**
   * @return the view shown above the sub-activity, called once by {@link #onRetrieveDisplayObjects()}
   */
  protected abstract View getHeaderView();

  /**
   * @return the view shown below the sub-activity, called once by {@link #onRetrieveDisplayObjects()}
   */
  protected abstract View getFooterView();

  /**
   * Super first, so the activity is set up before the driver starts the life cycle.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The superclass's answer is ignored: whether a menu shows depends on the driver and on
    // getMenuCommands().
    super.onCreateOptionsMenu(menu);
    return lifeCycleDriver.onCreateOptionsMenu(menu, getMenuCommands());
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    lifeCycleDriver.onPrepareOptionsMenu(menu);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The superclass gets the item only when the driver did not handle it.
    return lifeCycleDriver.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
  }

  /**
   * Lays out the header view, the area of the sub-activities and the footer view.
   */
  public void onRetrieveDisplayObjects()
  {
    // Header on top, the sub-activity area in the middle, the footer at the bottom.
    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(getHeaderView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    body = new FrameLayout(this);
    // Zero height with weight 1: the body takes whatever height the header and footer leave.
    layout.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    layout.addView(getFooterView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    setContentView(layout);
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  /**
   * Starts, or brings back, the sub-activity with the given identifier, through {@link #getSubIntent(String)}, and shows it in place of the
   * current one.
   */
  public void switchToActivity(String activityId)
  {
    // Needs onRetrieveDisplayObjects() to have run, else body is null. The window is started
    // before the body is emptied, so a failing start leaves the shown sub-activity in place.
    final View view = getLocalActivityManager().startActivity(activityId, getSubIntent(activityId)).getDecorView();
    // The body never holds more than one sub-activity view.
    body.removeAllViews();
    body.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Set only once the view is in place; null until the first switch.
    currentActivityId = activityId;
  }

  /**
   * @return the identifier of the shown sub-activity, {@code null} if none
   */
  public String getCurrentActivityId()
  {
    return currentActivityId;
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
   * @return the commands of the options menu, {@code null} for no menu
   */
  public List<StaticMenuCommand> getMenuCommands()
  {
    return null;
  }

}
