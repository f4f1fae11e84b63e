/*
 * Drives the sign-in, sign-out, password reset, account creation, newsletter and settings screens
 * under Robolectric, against the local service that AppDriver starts before each test and stops
 * after it. setUp leaves each test with first-run preferences, a cache database and a fresh
 * anonymous session stored in the preferences. Tests that need a user call signIn first. Screens
 * are driven through click, which waits for the background work to end before it checks the dialog
 * that ShopSession.dialog returns. Settings rows are found by their titles through rows and
 * clickRow.
 */
package lu.dralera;

import static lu.dralera.ShopSession.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvovel.droid4me.app.ActivityController;

import java.util.ArrayList;
import java.util.List;

import lu.dralera.ws.DraleraServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs (sign in and out, forgotten password, account creation, newsletters, settings), against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{

  /**
   * The account that signIn authenticates. Account creation is expected to report it as already
   * existing.
   */
  private static final String EMAIL = "marie.dupont@example.com";

  private static final String PASSWORD = "Herve1234";

  private Application application;

  private SharedPreferences preferences;

  /**
   * The anonymous session opened in setUp, kept so tests can check that signing in or out replaces
   * it.
   */
  private String anonymousSessionId;

  @Before
  public void setUp()
      throws Exception
  {
    // The service must be running before openSession below calls it.
    AppDriver.startService();
    AppDriver.setFirstRunOver();
    application = RuntimeEnvironment.getApplication();
    preferences = AppDriver.getPreferences();
    DraleraApplication.ensureCacheDatabase();
    // Done before the session is opened, so the instance returned by getInstance holds no email
    // from an earlier test when openSession runs.
    DraleraServices.getInstance().setEmail(null);
    anonymousSessionId = DraleraServices.getInstance().openSession("deviceID", "1,0", "fr-BE", true).getSession();
    // Storing the session in the preferences lets the screens start with it. Tests then compare
    // the "sessionId" preference against it.
    DraleraSplashScreenActivity.rememberSession(preferences, anonymousSessionId);
  }

  @After
  public void tearDown()
  {
    // Stopping here lets the next setUp start the service again on a new free port.
    AppDriver.stopService();
  }

  /**
   * Clicks the view, lets the work it starts end, and checks the message of the dialog it shows, if one is given.
   */
  private void click(Activity activity, int viewId, int messageResourceId)
  {
    // performClick only starts the work. settle waits until the main looper is idle and the worker
    // threads are quiet, so any resulting dialog exists before it is checked.
    activity.findViewById(viewId).performClick();
    AppDriver.settle();
    // Callers pass 0 when the click should succeed, or when they check the dialog themselves, as
    // createAccount does for the phone message that takes a format argument.
    if (messageResourceId != 0)
    {
      assertTrue(dialog().isShowing());
      assertEquals(application.getString(messageResourceId), shadowOf(dialog()).getMessage().toString());
      dialog().dismiss();
    }
  }

  private static void setText(Activity activity, int viewId, String text)
  {
    ((EditText) activity.findViewById(viewId)).setText(text);
  }

  private void signIn()
      throws Exception
  {
    // Signs in without the screen: authenticates against the service and hands the email, password
    // and result to rememberSignin. Tests then see the result through getEmail, getPassword and
    // the "sessionId" preference.
    SigninActivity.rememberSignin(preferences, EMAIL, PASSWORD, DraleraServices.getInstance().authenticate(EMAIL, PASSWORD));
  }

  @Test
  public void signinChecksItsFieldsThenGoesBackToTheScreenWhichRequiredIt()
      throws Exception
  {
    // The calling intent names MyOrdersActivity. After a successful sign-in, the screen is
    // expected to start it, which the last assertion checks.
    final Intent callingIntent = new Intent().setClassName(application, "lu.dralera.MyOrdersActivity");
    final SigninActivity activity = Robolectric.buildActivity(SigninActivity.class,
        new Intent(application, SigninActivity.class).putExtra(ActivityController.CALLING_INTENT, callingIntent)).setup().get();

    // The checks come in order: a missing email, then a missing password, then a password the
    // service rejects. Each refused click leaves the form open with what was typed.
    click(activity, R.id.signin, R.string.Signin_dialogMessage_emailError);
    setText(activity, R.id.email, EMAIL);
    click(activity, R.id.signin, R.string.Signin_dialogMessage_passwordError);
    setText(activity, R.id.password, "wrong");
    click(activity, R.id.signin, R.string.Signin_dialogMessage_signinError);
    // A refused sign-in stores no email.
    assertNull(SigninActivity.getEmail(preferences));

    setText(activity, R.id.password, PASSWORD);
    click(activity, R.id.signin, 0);
    assertTrue(activity.isFinishing());
    assertEquals(EMAIL, SigninActivity.getEmail(preferences));
    assertEquals(PASSWORD, SigninActivity.getPassword(preferences));
    // A successful sign-in replaces the anonymous session opened in setUp.
    assertNotEquals(anonymousSessionId, preferences.getString("sessionId", null));
    // The session is the user's one
    assertEquals(EMAIL, DraleraServices.getInstance().getUser(false, EMAIL).getEmail());
    // getNextStartedActivity gives the intent started after sign-in, which is expected to be the
    // calling intent passed in the extra.
    assertEquals("lu.dralera.MyOrdersActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void signoutOpensAnAnonymousSession()
      throws Exception
  {
    signIn();
    final String signedInSessionId = preferences.getString("sessionId", null);
    // Built after signIn, so the screen opens signed in: it shows the stored email and hides the
    // sign-in button.
    final SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
    assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.email)).getText().toString());
    assertFalse(activity.findViewById(R.id.signin).isShown());

    click(activity, R.id.signout, 0);
    assertNull(SigninActivity.getEmail(preferences));
    assertNull(SigninActivity.getPassword(preferences));
    // Sign-out both clears the stored credentials and replaces the session again, and the sign-in
    // button comes back.
    assertNotEquals(signedInSessionId, preferences.getString("sessionId", null));
    assertTrue(activity.findViewById(R.id.signin).isShown());
  }

  @Test
  public void forgottenPasswordNeedsAnEmail()
      throws Exception
  {
    final SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();

    // The click opens the reset dialog. Its content is not checked, hence 0.
    click(activity, R.id.forgot, 0);
    // Confirming while the email field is still empty must produce the emptyEmail message.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
    assertEquals(application.getString(R.string.ResetPassword_dialogMessage_emptyEmail), shadowOf(dialog()).getMessage().toString());
    dialog().dismiss();

    click(activity, R.id.forgot, 0);
    ((EditText) dialog().findViewById(R.id.editText1)).setText(EMAIL);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
    assertEquals(application.getString(R.string.ResetPassword_dialogMessage_resetSuccessful), shadowOf(dialog()).getMessage().toString());
  }

  /**
   * Fills the three pages of the account creation form with the given email, and finishes it; when asked, each page is first tried
   * with a mistake.
   */
  private CreateAccountActivity createAccount(String email, boolean withMistakes)
  {
    // setup() takes the activity through create, start and resume, so its first form page is ready
    // to fill.
    final CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
    ((Spinner) activity.findViewById(R.id.salutation)).setSelection(1);
    setText(activity, R.id.firstname, "Jean");
    setText(activity, R.id.birthdate, "12/05/1980");
    // First page mistake: the last name is left empty, so the screen stays on that page.
    if (withMistakes == true)
    {
      click(activity, R.id.accountcreation_next, R.string.Accountcreation_user_lastNameError);
    }
    setText(activity, R.id.lastname, "Muller");
    click(activity, R.id.accountcreation_next, 0);

    setText(activity, R.id.addressstreet, "rue de la Gare");
    setText(activity, R.id.addressnumber, "12");
    setText(activity, R.id.addresszipcode, "1611");
    setText(activity, R.id.addresscity, "Luxembourg");
    ((Spinner) activity.findViewById(R.id.addresscountry)).setSelection(2);
    // +352, Luxembourg
    ((Spinner) activity.findViewById(R.id.addressextmobilephone)).setSelection(2);
    if (withMistakes == true)
    {
      // Eight digits, one short of the nine in "621 123 456", which is accepted below. The error
      // message is formatted with the Luxembourg-specific argument, so it is checked here instead
      // of through click.
      setText(activity, R.id.addressmobilephone, "621 123 45");
      click(activity, R.id.accountcreation_next, 0);
      assertEquals(application.getString(R.string.Accountcreation_address_gsmformat3error,
          application.getString(R.string.Accountcreation_address_gsmformat3error_lu)), shadowOf(dialog()).getMessage().toString());
      dialog().dismiss();
    }
    setText(activity, R.id.addressmobilephone, "621 123 456");
    click(activity, R.id.accountcreation_next, 0);

    setText(activity, R.id.addressemail, email);
    setText(activity, R.id.addresspassword, "secret");
    if (withMistakes == true)
    {
      // The confirmation differs from "secret" only in the case of its last letter, so the screen
      // must compare the two with case taken into account.
      setText(activity, R.id.addressconfirmationpassword, "secreT");
      click(activity, R.id.accountcreation_next, R.string.Accountcreation_account_confirmPasswordError);
    }
    setText(activity, R.id.addressconfirmationpassword, "secret");
    // This click submits the form. Returning the activity lets callers check whether it finished
    // or showed a refusal.
    click(activity, R.id.accountcreation_next, 0);
    return activity;
  }

  @Test
  public void accountCreationChecksEachPageThenSignsInAndAsksForTheNewsletters()
      throws Exception
  {
    // With mistakes enabled, each page is first refused once before it is completed.
    final CreateAccountActivity activity = createAccount("jean.muller@example.com", true);
    assertTrue(activity.isFinishing());
    // A successful creation finishes the form and leads to the newsletter screen.
    assertEquals(NewsletterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertEquals("jean.muller@example.com", SigninActivity.getEmail(preferences));
    // The account now exists on the service under the new email.
    assertEquals("jean.muller@example.com", DraleraServices.getInstance().getUser(false, "jean.muller@example.com").getEmail());
    // The remembered password is the one of the account
    DraleraServices.getInstance().authenticate("jean.muller@example.com", SigninActivity.getPassword(preferences));
  }

  @Test
  public void accountCreationTellsAnExistingUser()
      throws Exception
  {
    // No mistakes are made, since only the final refusal for an existing email matters here.
    final CreateAccountActivity activity = createAccount(EMAIL, false);
    assertEquals(application.getString(R.string.Accountcreation_dialogMessage_userAlreadyExistError), shadowOf(dialog()).getMessage().toString());
    // A refused creation keeps the form open and stores no email.
    assertFalse(activity.isFinishing());
    assertNull(SigninActivity.getEmail(preferences));
  }

  @Test
  public void newsletterChoicesLeadToTheStoreChooser()
      throws Exception
  {
    signIn();
    final NewsletterActivity activity = Robolectric.buildActivity(NewsletterActivity.class).setup().get();
    // One newsletter box is ticked before the step is finished.
    activity.findViewById(R.id.newsletterDraleraCheckbox).performClick();
    click(activity, R.id.newsletter_end, 0);
    assertTrue(activity.isFinishing());
    // Ending the newsletter step records that signin is completed in the preferences.
    assertTrue(preferences.getBoolean("signinCompleted", false));
    final Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(StoreChooserActivity.class.getName(), next.getComponent().getClassName());
    // The extra tells the store chooser that it follows account creation.
    assertTrue(next.getBooleanExtra(CreateAccountActivity.FROM_CREATEACCOUNT, false));
  }

  private static List<String> rows(SettingsActivity activity)
  {
    final ListView listView = activity.getWrappedListView().getListView();
    final List<String> rows = new ArrayList<String>();
    // Builds each row's view from the adapter, with no view to reuse, and reads its title. The
    // result reflects the adapter's content, not what is laid out on screen.
    for (int position = 0; position < listView.getAdapter().getCount(); position++)
    {
      rows.add(((TextView) listView.getAdapter().getView(position, null, listView).findViewById(R.id.title)).getText().toString());
    }
    return rows;
  }

  private void clickRow(SettingsActivity activity, int titleResourceId)
  {
    final ListView listView = activity.getWrappedListView().getListView();
    // The title must be present: indexOf returns -1 when it is missing, and that position is then
    // used for the click.
    final int position = rows(activity).indexOf(application.getString(titleResourceId));
    // The click is made with a freshly built row view and an item id of 0.
    listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, 0);
    AppDriver.settle();
  }

  @Test
  public void settingsSwitchTheSmsAlertAndSetTheCartePlusOfTheSignedInUser()
      throws Exception
  {
    // AppDriver.start settles the activity before returning it, so its rows are already loaded.
    final SettingsActivity signedOutActivity = (SettingsActivity) AppDriver.start(new Intent(application, SettingsActivity.class));
    // Signed out, there is no SMS alert row, and the account row leads to the sign-in screen.
    assertFalse(rows(signedOutActivity).contains(application.getString(R.string.Settings_smsAlertLabel)));
    clickRow(signedOutActivity, R.string.Settings_accountLabel);
    assertEquals(SigninActivity.class.getName(), shadowOf(signedOutActivity).getNextStartedActivity().getComponent().getClassName());

    signIn();
    final SettingsActivity activity = (SettingsActivity) AppDriver.start(new Intent(application, SettingsActivity.class));
    // The user starts with the SMS alert off. One click on its row turns it on at the service.
    assertFalse(DraleraServices.getInstance().getUser(false, EMAIL).getSMSAlert());
    clickRow(activity, R.string.Settings_smsAlertLabel);
    assertTrue(DraleraServices.getInstance().getUser(false, EMAIL).getSMSAlert());

    // A three-digit code is refused with a wrong-length toast. The thirteen-digit code entered
    // next is stored on the user.
    clickRow(activity, R.string.Settings_cartePlusLabel);
    ((EditText) dialog().findViewById(R.id.cartePlusBarCode)).setText("123");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
    assertEquals(application.getString(R.string.CartePlus_toast_wrongLength), ShadowToast.getTextOfLatestToast());
    clickRow(activity, R.string.Settings_cartePlusLabel);
    ((EditText) dialog().findViewById(R.id.cartePlusBarCode)).setText("2100000099999");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
    assertEquals("2100000099999", DraleraServices.getInstance().getUser(false, EMAIL).getCartePlus());
    // The SMS alert is kept
    assertTrue(DraleraServices.getInstance().getUser(false, EMAIL).getSMSAlert());
    assertTrue(rows(activity).contains(application.getString(R.string.Settings_cartePlusLabel)));
  }

  @Test
  public void countryChangeResetsTheDataAndSignsTheUserInAgain()
      throws Exception
  {
    // Belgium is stored first, so choosing Luxembourg is a real change from the country that
    // setFirstRunOver writes.
    DraleraApplication.rememberCountry(preferences, "BE");
    signIn();
    final String signedInSessionId = preferences.getString("sessionId", null);
    final SettingsActivity activity = (SettingsActivity) AppDriver.start(new Intent(application, SettingsActivity.class));

    clickRow(activity, R.string.Settings_countryLabel);
    // Luxembourg, then the confirmation
    shadowOf(dialog()).clickOnItem(1);
    assertEquals(application.getString(R.string.CountryChooser_warningLanguage), shadowOf(dialog()).getMessage().toString());
    // Confirms the language warning that follows the country choice.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppDriver.settle();

    assertEquals("LU", DraleraApplication.getCountry(preferences));
    // The embedded database of that country has been installed
    assertTrue(DraleraApplication.getIsEmbeddedDbUpdated(preferences));
    // After the change, the locale is French and the session is new, but the service still knows
    // the signed-in user.
    assertEquals("fr", DraleraApplication.getLocale(preferences));
    assertNotEquals(signedInSessionId, preferences.getString("sessionId", null));
    // The new session is the user's one
    assertEquals(EMAIL, DraleraServices.getInstance().getUser(false, EMAIL).getEmail());
    // The store UID equals the value that setFirstRunOver writes.
    assertEquals("24064704", preferences.getString("storeUID", null));
    final List<String> actions = new ArrayList<String>();
    // Gathers the actions of every broadcast the application has sent during the test.
    for (Intent intent : shadowOf(application).getBroadcastIntents())
    {
      actions.add(intent.getAction());
    }
    assertTrue(actions.contains(LanguageCountryUtils.LANGUAGE_LOADED_ACTION));
    assertTrue(actions.contains(LanguageCountryUtils.COUNTRY_LOADED_ACTION));
  }

  @Test
  public void settingsShowTheWithdrawalStoreThatTheChooserSetsAndTheAbout()
      throws Exception
  {
    final SettingsActivity activity = (SettingsActivity) AppDriver.start(new Intent(application, SettingsActivity.class));
    // The row position is read once and reused after the chooser returns.
    final int storeRow = rows(activity).indexOf(application.getString(R.string.Settings_withdrawalStoreLabel));
    final ListView listView = activity.getWrappedListView().getListView();
    // With the store that setFirstRunOver marks as the default, the row shows no withdrawal store.
    // Once defaultStoreSet is false and another storeUID is written, it shows that store's name.
    assertEquals(application.getString(R.string.Settings_noWithdrawalStore),
        ((TextView) listView.getAdapter().getView(storeRow, null, listView).findViewById(R.id.detail)).getText().toString());
    clickRow(activity, R.string.Settings_withdrawalStoreLabel);
    // The chooser is started for a result, so receiveResult below hands the answer back.
    final Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(StoreChooserActivity.class.getName(), chooser.getComponent().getClassName());
    // As the chooser leaves the preferences
    preferences.edit().putString("storeUID", "24064706").putBoolean("defaultStoreSet", false).commit();
    // The result carries no data, so the new name can only come from the preferences written just
    // before.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    AppDriver.settle();
    assertEquals("Dralera Market Esch", ((TextView) listView.getAdapter().getView(storeRow, null, listView).findViewById(R.id.detail)).getText()
        .toString());

    clickRow(activity, R.string.Menu_menu_about);
    // The about dialog holds a WebView. Its shadow records the HTML passed to loadDataWithBaseURL.
    final android.webkit.WebView about = (android.webkit.WebView) dialog().findViewById(R.id.webView);
    assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("Dralera Direct"));
  }
}
