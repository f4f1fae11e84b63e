package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.List;

/**
 * An activity which goes through the {@link LifeCycle} when it is created: its display objects are retrieved, then its business objects
 * (on a background thread under the {@link LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy}, inline otherwise), then its display
 * objects are fulfilled once and synchronized after every retrieval.
 */
public abstract class SmartActivity<AggregateClass>
    extends Activity
    implements Smarted<AggregateClass>, LifeCycle
{

  /**
   * A single logger for every SmartActivity subclass.
   */
  protected static final Logger log = LoggerFactory.getInstance(SmartActivity.class);

  /**
   * Built with the activity instance, before onCreate, so its handler can be used from the very
   * start.
   */
  private final LifeCycleDriver<AggregateClass> lifeCycleDriver = new LifeCycleDriver<AggregateClass>(this);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // After super.onCreate, so the window exists when the display objects are retrieved and the
    // content view is set.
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
    // Before super.onDestroy, so the receivers are unregistered and pending displays are skipped
    // while the activity is still valid.
    lifeCycleDriver.onDestroy();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The superclass result is ignored: the menu shows only when there are commands.
    super.onCreateOptionsMenu(menu);
    return lifeCycleDriver.onCreateOptionsMenu(menu, getMenuCommands());
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The enabled states are set before the superclass prepares the menu.
    lifeCycleDriver.onPrepareOptionsMenu(menu);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The superclass only sees the items which are not mapped to a command.
    return lifeCycleDriver.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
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
    // Override to give commands; by default there is no options menu.
    return null;
  }

  /**
   * Retrieves the business objects again, under the activity's policy, then synchronizes the display objects, without fulfilling them
   * again. It may be called from any thread; when a refresh is under way, another one follows it.
   */
  public void refreshBusinessObjectsAndDisplay()
  {
    // Retrieves at once from the calling thread, which is where a synchronous retrieval then runs.
    refreshBusinessObjectsAndDisplay(true, null, true);
  }

  /**
   * @param retrieveBusinessObjects
   *          whether the business objects are retrieved again before the display objects are synchronized
   * @param onOver
   *          run on the UI thread once the display objects are synchronized; may be {@code null}
   * @param immediately
   *          whether the refresh starts from the calling thread; otherwise it is posted to the UI thread
   */
  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately)
  {
    lifeCycleDriver.refreshBusinessObjectsAndDisplay(retrieveBusinessObjects, onOver, immediately);
  }

  /**
   * Called on the UI thread after each successful business objects retrieval, before the display objects are fulfilled or synchronized.
   */
  void onBusinessObjectsRetrieved()
  {
  }

}
