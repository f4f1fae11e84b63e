/*
 * Signs the user in and out against the web services, sends a password recovery, and opens account
 * creation. The framework lifecycle binds the views once in onRetrieveDisplayObjects, and onResume
 * then switches the form between its signed-out and signed-in layouts from the stored email. Each
 * network action runs as a dialog-guarded command off the UI thread and posts its view changes
 * back through runOnUiThread. The email and password preferences are the shared state:
 * rememberSignin writes them with the session, signout removes them, and a null email means signed
 * out.
 */
package lu.dralera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.app.SmartCommands;

import lu.dralera.ws.DraleraServices;

/**
 * Signs the user in or out, sends a forgotten password, and leads to the account creation.
 * <ul>
 * <li><b>Input :</b> when redirected here, the intent of the screen which requires the authentication, under the
 * {@link ActivityController#CALLING_INTENT} key, which is started again once signed in.</li>
 * <li><b>Output :</b> {@link #RESULT_OK} once signed in.</li>
 * </ul>
 */
public final class SigninActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements DraleraApplication.BelongsToSignin, AppPublics.SendLoadingIntent, View.OnClickListener
{

  /**
   * Preference key of the signed-in email; whether it is present is what getEmail, and so
   * updateSigninState, reads as the signed-in flag.
   */
  private static final String EMAIL_PREFERENCE_KEY = "email";

  private static final String PASSWORD_PREFERENCE_KEY = "password";

  /**
   * @return the email of the signed-in user, {@code null} when the user is not signed in
   */
  public static String getEmail(SharedPreferences preferences)
  {
    return preferences.getString(SigninActivity.EMAIL_PREFERENCE_KEY, null);
  }

  /**
   * @return the password of the signed-in user, {@code null} when the user is not signed in
   */
  public static String getPassword(SharedPreferences preferences)
  {
    return preferences.getString(SigninActivity.PASSWORD_PREFERENCE_KEY, null);
  }

  /**
   * Remembers the signed-in user and the authenticated session, and makes the web services use that user.
   */
  static void rememberSignin(SharedPreferences preferences, String email, String password, String sessionId)
  {
    // commit() writes synchronously, so the credentials are stored before the session and the web
    // services' email change; callers run this off the UI thread, inside a command.
    preferences.edit().putString(SigninActivity.EMAIL_PREFERENCE_KEY, email).putString(SigninActivity.PASSWORD_PREFERENCE_KEY, password).commit();
    DraleraSplashScreenActivity.rememberSession(preferences, sessionId);
    DraleraServices.getInstance().setEmail(email);
  }

  private EditText emailView;

  private EditText passwordView;

  private View signinButtonsLayout;

  private Button signoutButton;

  private View forgotView;

  /**
   * Binds the views and registers this activity as listener for the four ids that onClick
   * dispatches; the fields stay null until this runs, which onResume checks.
   */
  public void onRetrieveDisplayObjects()
  {
    setTitle(R.string.Signin_label);
    setContentView(R.layout.signin);
    emailView = (EditText) findViewById(R.id.email);
    passwordView = (EditText) findViewById(R.id.password);
    signinButtonsLayout = findViewById(R.id.signinButtonsLayout);
    signoutButton = (Button) findViewById(R.id.signout);
    forgotView = findViewById(R.id.forgot);
    findViewById(R.id.signin).setOnClickListener(this);
    findViewById(R.id.create).setOnClickListener(this);
    signoutButton.setOnClickListener(this);
    forgotView.setOnClickListener(this);
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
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

  @Override
  protected void onResume()
  {
    super.onResume();
    // The user may have signed in through the account creation meanwhile; a redirected screen has no views
    if (emailView != null)
    {
      updateSigninState();
    }
  }

  /**
   * Shows the sign-in form to a signed-out user, and the email with the sign-out button to a signed-in one.
   */
  private void updateSigninState()
  {
    // Everything below follows from this one value: signed in, the email field is disabled and
    // shows the stored email, the password, sign-in buttons and forgot link are gone, and only
    // sign-out shows; signed out, the reverse.
    final String email = SigninActivity.getEmail(getPreferences());
    final boolean signedIn = email != null;
    emailView.setEnabled(signedIn == false);
    if (signedIn == true)
    {
      emailView.setText(email);
    }
    // The password is cleared on every update, so a typed password does not survive a sign-out or
    // a return to this screen.
    passwordView.setText(null);
    passwordView.setVisibility(signedIn == true ? View.GONE : View.VISIBLE);
    signinButtonsLayout.setVisibility(signedIn == true ? View.GONE : View.VISIBLE);
    forgotView.setVisibility(signedIn == true ? View.GONE : View.VISIBLE);
    signoutButton.setVisibility(signedIn == true ? View.VISIBLE : View.GONE);
  }

  public void onClick(View view)
  {
    // Ids other than these four fall through and do nothing.
    switch (view.getId())
    {
    case R.id.signin:
      signin();
      break;
    case R.id.signout:
      signout();
      break;
    case R.id.forgot:
      askForPasswordReset();
      break;
    case R.id.create:
      startActivity(new Intent(getApplicationContext(), CreateAccountActivity.class));
      break;
    }
  }

  private void showErrorDialog(int titleResourceId, int messageResourceId)
  {
    new AlertDialog.Builder(this).setTitle(titleResourceId).setMessage(messageResourceId).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(
        android.R.string.ok, null).show();
  }

  private void signin()
  {
    final String email = emailView.getText().toString().trim();
    final String password = passwordView.getText().toString();
    // Checked before any network call and in this order, so with both fields empty only the email
    // error dialog shows.
    if (email.length() == 0)
    {
      showErrorDialog(R.string.Signin_dialogTitle_emailError, R.string.Signin_dialogMessage_emailError);
      return;
    }
    if (password.length() == 0)
    {
      showErrorDialog(R.string.Signin_dialogTitle_passwordError, R.string.Signin_dialogMessage_passwordError);
      return;
    }
    // The progress dialog is created before the command runs; runGuardedDialog runs off the UI
    // thread, and onThrowable decides which failures reach the command's own error handling.
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand<SigninActivity>(this, "Cannot sign in", R.string.toast_actionFailure, DraleraApplication.showProgressDialog(this))
    {

      @Override
      protected void runGuardedDialog()
          throws Exception
      {
        // authenticate throws when the service refuses, so rememberSignin is reached only on
        // success and a failed attempt leaves the stored credentials as they were.
        final String sessionId = DraleraServices.getInstance().authenticate(email, password);
        SigninActivity.rememberSignin(getPreferences(), email, password, sessionId);
        // The toast, the navigation and finish touch the UI, so they are posted to the UI thread.
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            Toast.makeText(SigninActivity.this, R.string.Signin_toast_successfullySigned, Toast.LENGTH_SHORT).show();
            // Back to the screen which required the authentication, if any
            final Intent callingIntent = getIntent().getParcelableExtra(ActivityController.CALLING_INTENT);
            if (callingIntent != null)
            {
              // CLEAR_TOP brings back the waiting screen's instance if it is already in the task,
              // closing the screens above it instead of stacking a copy.
              callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(callingIntent);
            }
            // The result is set before finish so the caller receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
          }
        });
      }

      // searchForCause walks the cause chain, so a refusal wrapped in another exception still
      // shows the sign-in error dialog; returning null marks it as handled, and any other failure
      // is returned unchanged for the command's handling.
      @Override
      public Throwable onThrowable(Throwable throwable)
      {
        // The web services refuse the email and password
        if (ActivityController.AbstractExceptionHandler.searchForCause(throwable, DraleraServices.DraleraException.class) != null)
        {
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              showErrorDialog(R.string.Signin_dialogTitle_signinError, R.string.Signin_dialogMessage_signinError);
            }
          });
          return null;
        }
        return throwable;
      }

    });
  }

  /**
   * The authenticated session is discarded, and an anonymous one is opened.
   */
  private void signout()
  {
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand<SigninActivity>(this, "Cannot sign out", R.string.toast_actionFailure, DraleraApplication.showProgressDialog(this))
    {

      @Override
      protected void runGuardedDialog()
          throws Exception
      {
        final SharedPreferences preferences = getPreferences();
        // The anonymous session is opened first; if this call throws, the old session and the
        // stored credentials are left untouched, so the user stays signed in.
        final String sessionId = DraleraServices.getInstance().openSession("deviceID", "1,0", DraleraApplication.getLocale(preferences) + "-BE", true).getSession();
        DraleraSplashScreenActivity.discardSession(preferences);
        DraleraSplashScreenActivity.rememberSession(preferences, sessionId);
        DraleraServices.getInstance().setEmail(null);
        // Once the email is removed, getEmail returns null, and the updateSigninState call below
        // shows the sign-in form again.
        preferences.edit().remove(SigninActivity.EMAIL_PREFERENCE_KEY).remove(SigninActivity.PASSWORD_PREFERENCE_KEY).commit();
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            // The email field is cleared explicitly because updateSigninState only sets its text
            // when signed in.
            emailView.setText(null);
            updateSigninState();
          }
        });
      }

    });
  }

  private void askForPasswordReset()
  {
    // The dialog's field is prefilled with whatever the main email field holds, so the user need
    // not type it again.
    final View view = getLayoutInflater().inflate(R.layout.reset_password, null);
    final EditText resetEmailView = (EditText) view.findViewById(R.id.editText1);
    resetEmailView.setText(emailView.getText());
    new AlertDialog.Builder(this).setTitle(R.string.ResetPassword_title).setView(view).setNegativeButton(android.R.string.cancel, null).setPositiveButton(
        R.string.ResetPassword_label, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // The text is trimmed here; sendRecoverPassword then rejects what is left empty.
            sendRecoverPassword(resetEmailView.getText().toString().trim());
          }
        }).show();
  }

  private void sendRecoverPassword(final String email)
  {
    // An empty email is refused locally with an error dialog, with no service call.
    if (email.length() == 0)
    {
      showErrorDialog(R.string.ResetPassword_title, R.string.ResetPassword_dialogMessage_emptyEmail);
      return;
    }
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand<SigninActivity>(this, "Cannot send the password recovery", R.string.ResetPassword_toast_resetUnsuccessfull, DraleraApplication.showProgressDialog(this))
    {

      @Override
      protected void runGuardedDialog()
          throws Exception
      {
        // The success dialog follows only when this call returns without throwing; a failure goes
        // to the command's handling with the reset-unsuccessful message given above.
        DraleraServices.getInstance().sendRecoverPassword(email);
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            new AlertDialog.Builder(SigninActivity.this).setTitle(R.string.ResetPassword_title).setMessage(R.string.ResetPassword_dialogMessage_resetSuccessful).setPositiveButton(
                android.R.string.ok, null).show();
          }
        });
      }

    });
  }

}
