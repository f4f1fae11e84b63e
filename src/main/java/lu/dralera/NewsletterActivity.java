/*
 * Shows two newsletter checkboxes and a next button while the user signs in. Pressing next sends
 * both choices with the stored email to the service in a background command behind a
 * non-cancelable progress dialog. On success it marks sign-in completed, opens the store chooser
 * and finishes. The business-object callbacks do nothing; all views are set up in
 * onRetrieveDisplayObjects.
 */
package lu.dralera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.app.SmartCommands;

import lu.dralera.ws.DraleraServices;

/**
 * Lets the user subscribe to the newsletters while signing in.
 */
public final class NewsletterActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements DraleraApplication.BelongsToFirstTime, DraleraApplication.BelongsToSignin, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, View.OnClickListener
{

   private CheckBox newsletterDraleraView;

   private CheckBox newsletterPartnersView;

   private Button nextButton;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // We do nothing
   }

   public void onRetrieveDisplayObjects()
   {
      // The views must be bound here before any click arrives, since onClick compares against
      // nextButton.
      setContentView(R.layout.newsletter_subscription);
      newsletterDraleraView = (CheckBox) findViewById(R.id.newsletterDraleraCheckbox);
      newsletterPartnersView = (CheckBox) findViewById(R.id.newsletterPartnersCheckbox);
      nextButton = (Button) findViewById(R.id.newsletter_end);
      nextButton.setOnClickListener(this);
   }

   public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
   {
      // Nothing to do
   }

   public void onFulfillDisplayObjects()
   {
      // Nothing to do
   }

   public void onSynchronizeDisplayObjects()
   {
      // Nothing to do
   }

   public void onClick(View v)
   {
      // Only the next button triggers the subscription.
      if (v == nextButton)
      {
         subscribeToNewsletter();
      }
   }

   /**
    * Subscribes to the newsletters according to the user's choices.
    */
   private void subscribeToNewsletter()
   {
      // Checkbox states are read on the UI thread and captured, so the background command does not
      // touch the views.
      final Boolean accountNewsletter = newsletterDraleraView.isChecked();
      final Boolean accountNewsletterPartner = newsletterPartnersView.isChecked();
      final ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.working));
      progressDialog.setIndeterminate(true);
      // Non-cancelable so the user cannot act while the request runs.
      progressDialog.setCancelable(false);
      progressDialog.show();
      SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Cannot push newsletter subscription", R.string.toast_actionFailure, progressDialog) {

         @Override
         protected void runGuardedDialog() throws Exception
         {
            // The email comes from the preferences key "email" and is null when it was never
            // stored.
            DraleraServices.getInstance().pushNewsletterSubscription(getPreferences().getString("email", null), accountNewsletter, accountNewsletterPartner);
            // Only reached when the push returns normally; an exception skips these steps and
            // leaves handling to DialogGuardedCommand with the message and toast given above.
            setResult(RESULT_OK);
            finishActivity();
         }

         private void finishActivity()
         {
            // commit writes the flag synchronously before moving on to the store chooser.
            getPreferences().edit().putBoolean("signinCompleted", true).commit();
            // The store chooser is told through FROM_CREATEACCOUNT that it follows account
            // creation.
            startActivity(new Intent(getApplicationContext(), StoreChooserActivity.class).putExtra(CreateAccountActivity.FROM_CREATEACCOUNT, true));
            finish();
         }

      });
   }

}
