package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

/**
 * A splash screen: it shows its display objects, checks the external storage if it requires it, retrieves its business object, and then
 * lets {@link #onRetrieveBusinessObjectsCustomOver(Object, Runnable)} start the next activity.
 */
public abstract class SmartSplashScreenActivity<AggregateClass, BusinessObjectClass>
    extends SmartActivity<AggregateClass>
{

  /**
   * Set once, during onRetrieveDisplayObjects(). When true, neither the retrieval nor the start of
   * the next activity happens.
   */
  private boolean noExternalStorage;

  private BusinessObjectClass businessObject;

  /**
   * @return the activity started when the splash screen is over
   */
  protected abstract Class<? extends Activity> getNextActivity();

  /**
   * @return whether the business objects retrieval needs a mounted external storage; {@code false} by default
   */
  protected boolean requiresExternalStorage()
  {
    return false;
  }

  /**
   * Called on the UI thread instead of the business objects retrieval when the external storage is required but not mounted.
   */
  protected void onNoExternalStorage()
  {
  }

  protected abstract void onRetrieveDisplayObjectsCustom();

  /**
   * Runs under the activity's retrieval policy.
   */
  protected abstract BusinessObjectClass onRetrieveBusinessObjectsCustom()
      throws BusinessObjectUnavailableException;

  /**
   * Called on the UI thread once the business object is retrieved; by default, it runs the given runnable, which starts the
   * {@link #getNextActivity() next activity} and finishes the splash screen.
   */
  protected void onRetrieveBusinessObjectsCustomOver(BusinessObjectClass businessObject, Runnable finishRunnable)
  {
    finishRunnable.run();
  }

  public final void onRetrieveDisplayObjects()
  {
    // The custom display goes first, so the splash shows even when the storage turns out to be
    // missing.
    onRetrieveDisplayObjectsCustom();
    // Checked only when required. Any state other than mounted, read-only included, counts as
    // missing.
    if (requiresExternalStorage() == true && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
    {
      noExternalStorage = true;
      onNoExternalStorage();
    }
  }

  public final void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException
  {
    if (noExternalStorage == false)
    {
      // Left null when the storage check failed.
      businessObject = onRetrieveBusinessObjectsCustom();
    }
  }

  public final void onFulfillDisplayObjects()
  {
  }

  public final void onSynchronizeDisplayObjects()
  {
    if (noExternalStorage == false)
    {
      // If an override never runs the runnable, the splash stays on screen.
      onRetrieveBusinessObjectsCustomOver(businessObject, new Runnable()
      {

        public void run()
        {
          startActivity(new Intent(SmartSplashScreenActivity.this, getNextActivity()));
          // Finishing removes the splash, so going back from the next activity does not return to
          // it.
          finish();
        }

      });
    }
  }

}
