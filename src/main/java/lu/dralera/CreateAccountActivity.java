/*
 * Walks the user through a three-page sign-up form and, once every page is valid, creates the
 * account through the web services. showPage switches the visible page and the buttons. onClick
 * checks the current page before moving forward, and after the last page it builds the request in
 * computeUser and sends it in createUser. Each spinner has a no-choice entry at position 0, so
 * every check requires a position above 0 and every lookup subtracts 1. On success, the email,
 * password and session id are remembered and the newsletter screen follows; an email already in
 * use gets its own dialog.
 */
package lu.dralera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.app.SmartCommands;

import dalvalix.dralera.mobile.service.contract.users.SrvInCreateUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lu.dralera.bo.enums.Countries;
import lu.dralera.widget.PageView;
import lu.dralera.ws.DraleraServices;

/**
 * Creates the account of the user, through a form of three pages (identity, address and phones, account), each checked before the
 * next one is shown; the user is then signed in, and asked for the newsletters.
 */
public final class CreateAccountActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements DraleraApplication.BelongsToSignin, AppPublics.SendLoadingIntent, View.OnClickListener
{

  /**
   * The extra, set to {@code true}, of the screen which follows the account creation.
   */
  public static final String FROM_CREATEACCOUNT = "fromCreateAccount";

  /**
   * The error code of the web services when the email is already the one of an account (the contract's
   * {@code ErrorCodes.UserAlreadyExist}).
   */
  private static final int USER_ALREADY_EXIST_CODE = 9;

  /**
   * The countries whose phone numbers are checked, as in the {@code extensions_country} array, with the number of digits of their
   * mobile and other phone numbers, without the leading 0, and the messages which tell them.
   */
  private static final List<String> PHONE_COUNTRIES = Arrays.asList("BE", "DE", "FR", "LU", "NL");

  /**
   * Inclusive minimum and maximum digit counts of mobile numbers, in the order of PHONE_COUNTRIES.
   * For example, index 1 ("DE") accepts 10 or 11 digits.
   */
  private static final int[][] GSM_LENGTHS = { { 9, 9 }, { 10, 11 }, { 9, 9 }, { 9, 9 }, { 9, 9 } };

  /**
   * The same bounds for the other phone number; "LU", at index 3, accepts 5 to 8 digits.
   */
  private static final int[][] TEL_LENGTHS = { { 8, 8 }, { 6, 11 }, { 9, 9 }, { 5, 8 }, { 9, 9 } };

  /**
   * String resources in the same country order. Each one is formatted into the generic length
   * message when a number of that country has the wrong length.
   */
  private static final int[] GSM_LENGTH_ERRORS = { R.string.Accountcreation_address_gsmformat3error_be,
      R.string.Accountcreation_address_gsmformat3error_de, R.string.Accountcreation_address_gsmformat3error_fr,
      R.string.Accountcreation_address_gsmformat3error_lu, R.string.Accountcreation_address_gsmformat3error_nl };

  private static final int[] TEL_LENGTH_ERRORS = { R.string.Accountcreation_address_telformat3error_be,
      R.string.Accountcreation_address_telformat3error_de, R.string.Accountcreation_address_telformat3error_fr,
      R.string.Accountcreation_address_telformat3error_lu, R.string.Accountcreation_address_telformat3error_nl };

  /**
   * A check which failed: the message, and the title of its dialog.
   */
  private static final class FormError
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    /**
     * The dialog title; check always uses the generic error title, while the Carte Plus check
     * gives its own.
     */
    private final int titleResourceId;

    public FormError(int titleResourceId, String message)
    {
      super(message);
      this.titleResourceId = titleResourceId;
    }

  }

  /**
   * The three page views in form order; their indexes are the cases of checkPage and the values
   * taken by currentPage.
   */
  private View[] pages;

  private int currentPage;

  private PageView pageView;

  private Button previousButton;

  private Button nextButton;

  private Spinner salutationView;

  private EditText lastNameView;

  private EditText firstNameView;

  private EditText birthDateView;

  private EditText streetView;

  private EditText streetNumberView;

  private EditText boxView;

  private EditText zipCodeView;

  private EditText cityView;

  private Spinner countryView;

  private Spinner mobilePhoneExtensionView;

  private EditText mobilePhoneView;

  private Spinner phoneExtensionView;

  private EditText phoneView;

  private EditText emailView;

  private EditText passwordView;

  private EditText confirmationPasswordView;

  private EditText cartePlusView;

  private CheckBox smsView;

  public void onRetrieveDisplayObjects()
  {
    setTitle(R.string.Accountcreation_label);
    setContentView(R.layout.create_account);
    pages = new View[] { findViewById(R.id.accountcreation_page1), findViewById(R.id.accountcreation_page2), findViewById(R.id.accountcreation_page3) };
    pageView = (PageView) findViewById(R.id.accountcreation_pageView);
    // One dot per page; showPage keeps the selected dot on the current page.
    pageView.setPagesCount(pages.length, R.drawable.ic_pager, getResources().getDimensionPixelSize(R.dimen.personListGalleryDotEdge));
    previousButton = (Button) findViewById(R.id.accountcreation_previous);
    nextButton = (Button) findViewById(R.id.accountcreation_next);
    previousButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);

    salutationView = (Spinner) findViewById(R.id.salutation);
    lastNameView = (EditText) findViewById(R.id.lastname);
    firstNameView = (EditText) findViewById(R.id.firstname);
    birthDateView = (EditText) findViewById(R.id.birthdate);
    streetView = (EditText) findViewById(R.id.addressstreet);
    streetNumberView = (EditText) findViewById(R.id.addressnumber);
    boxView = (EditText) findViewById(R.id.addressbox);
    zipCodeView = (EditText) findViewById(R.id.addresszipcode);
    cityView = (EditText) findViewById(R.id.addresscity);
    countryView = (Spinner) findViewById(R.id.addresscountry);
    mobilePhoneExtensionView = (Spinner) findViewById(R.id.addressextmobilephone);
    mobilePhoneView = (EditText) findViewById(R.id.addressmobilephone);
    phoneExtensionView = (Spinner) findViewById(R.id.addressextphone);
    phoneView = (EditText) findViewById(R.id.addressphone);
    emailView = (EditText) findViewById(R.id.addressemail);
    passwordView = (EditText) findViewById(R.id.addresspassword);
    confirmationPasswordView = (EditText) findViewById(R.id.addressconfirmationpassword);
    cartePlusView = (EditText) findViewById(R.id.addressCartePlusNumber);
    smsView = (CheckBox) findViewById(R.id.addresssmsToggle);
    findViewById(R.id.icon_mobile_info).setOnClickListener(this);
    // Both info icons open the same phone-format dialog in onClick.
    findViewById(R.id.icon_phone_info).setOnClickListener(this);

    // Each choice list starts with an entry which stands for no choice
    setChoices(salutationView, getString(R.string.Accountcreation_user_salutationsPrompt), getResources().getStringArray(R.array.salutations));
    // The country labels follow the order of Countries.values(), so spinner position p maps back
    // to values()[p - 1] in computeUser.
    final Countries[] countries = Countries.values();
    final String[] countryLabels = new String[countries.length];
    for (int index = 0; index < countries.length; index++)
    {
      countryLabels[index] = getString(countries[index].getIdResLabel());
    }
    setChoices(countryView, getString(R.string.Accountcreation_address_countryDefault), countryLabels);
    setChoices(mobilePhoneExtensionView, getString(R.string.Accountcreation_address_extMobilePhonePrompt), getResources().getStringArray(
        R.array.extensions));
    setChoices(phoneExtensionView, getString(R.string.Accountcreation_address_extPhonePrompt), getResources().getStringArray(R.array.extensions));

    // The form always opens on the first page.
    showPage(0);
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

  /**
   * Puts noChoice in front of the choices, which shifts every real choice one position up. For
   * example, the first salutation sits at position 1.
   */
  private void setChoices(Spinner spinner, String noChoice, String[] choices)
  {
    final List<String> entries = new ArrayList<String>();
    entries.add(noChoice);
    entries.addAll(Arrays.asList(choices));
    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
  }

  /**
   * Hides all pages except the given one. The previous button is made INVISIBLE rather than GONE
   * on the first page, and the next button takes the finish label on the last one.
   */
  private void showPage(int page)
  {
    currentPage = page;
    for (int index = 0; index < pages.length; index++)
    {
      pages[index].setVisibility(index == page ? View.VISIBLE : View.GONE);
    }
    pageView.setSelection(page);
    previousButton.setVisibility(page == 0 ? View.INVISIBLE : View.VISIBLE);
    nextButton.setText(page == pages.length - 1 ? R.string.Accountcreation_footer_finishLabel : R.string.Accountcreation_footer_nextLabel);
  }

  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.accountcreation_previous:
      // Going back performs no check; the checks only run when moving forward.
      showPage(currentPage - 1);
      break;
    case R.id.accountcreation_next:
      try
      {
        // Only the current page is checked. The earlier pages were already checked when the user
        // moved past them, since each forward step runs checkPage.
        checkPage(currentPage);
      }
      catch (FormError error)
      {
        new AlertDialog.Builder(this).setTitle(error.titleResourceId).setMessage(error.getMessage()).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(
            android.R.string.ok, null).show();
        return;
      }
      // From the last page, a valid next click sends the account instead of moving on.
      if (currentPage < pages.length - 1)
      {
        showPage(currentPage + 1);
      }
      else
      {
        createUser();
      }
      break;
    case R.id.icon_mobile_info:
    case R.id.icon_phone_info:
      new AlertDialog.Builder(this).setTitle(R.string.Accountcreation_Toast_PhoneInfoTitle).setMessage(R.string.Accountcreation_Toast_PhoneInfo).setIcon(
          android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).show();
      break;
    }
  }

  /**
   * Every field read through here is trimmed, so a field holding only spaces counts as empty.
   */
  private static String getText(EditText editText)
  {
    return editText.getText().toString().trim();
  }

  /**
   * Turns a failed condition into a FormError with the generic error title and the given message.
   */
  private void check(boolean condition, int messageResourceId)
      throws FormError
  {
    if (condition == false)
    {
      throw new FormError(R.string.Accountcreation_Toast_ErrorTitle, getString(messageResourceId));
    }
  }

  /**
   * @throws FormError
   *           the first check of the page which fails
   */
  private void checkPage(int page)
      throws FormError
  {
    switch (page)
    {
    case 0:
      // The checks stop at the first failure, so their order decides which message the user sees.
      check(salutationView.getSelectedItemPosition() > 0, R.string.Accountcreation_user_salutationsError);
      check(getText(lastNameView).length() > 0, R.string.Accountcreation_user_lastNameError);
      check(getText(firstNameView).length() > 0, R.string.Accountcreation_user_firstNameError);
      check(parseBirthDate() != null, R.string.Accountcreation_user_birthdateError);
      break;
    case 1:
      check(getText(streetView).length() > 0, R.string.Accountcreation_address_streetError);
      check(getText(streetNumberView).length() > 0, R.string.Accountcreation_address_streetNumberError);
      check(getText(zipCodeView).length() > 0, R.string.Accountcreation_address_zipCodeError);
      check(getText(cityView).length() > 0, R.string.Accountcreation_address_cityError);
      check(countryView.getSelectedItemPosition() > 0, R.string.Accountcreation_address_countryError);
      check(getText(mobilePhoneView).length() > 0, R.string.Accountcreation_address_mobilePhoneError);
      // The extension is required before the format check, because checkPhoneNumber indexes with
      // the extension position minus 1.
      check(mobilePhoneExtensionView.getSelectedItemPosition() > 0, R.string.Accountcreation_address_extMobilePhoneError);
      // The number is stripped of its separators by cleanPhoneNumber before the checks, and
      // computeUser sends the same cleaned value.
      checkPhoneNumber(ToolsClass.cleanPhoneNumber(getText(mobilePhoneView)), mobilePhoneExtensionView.getSelectedItemPosition(), true);
      // The other phone is optional
      if (getText(phoneView).length() > 0)
      {
        // Once another phone is typed, its extension becomes required, just as for the mobile
        // number.
        check(phoneExtensionView.getSelectedItemPosition() > 0, R.string.Accountcreation_address_extPhoneError);
        checkPhoneNumber(ToolsClass.cleanPhoneNumber(getText(phoneView)), phoneExtensionView.getSelectedItemPosition(), false);
      }
      break;
    case 2:
      check(Patterns.EMAIL_ADDRESS.matcher(getText(emailView)).matches(), R.string.Accountcreation_account_emailError);
      // The password is neither trimmed nor checked for length, so spaces count. The confirmation
      // must match it character for character.
      check(passwordView.getText().length() > 0, R.string.Accountcreation_account_passwordError);
      check(passwordView.getText().toString().equals(confirmationPasswordView.getText().toString()), R.string.Accountcreation_account_confirmPasswordError);
      // The Carte Plus is optional
      if (getText(cartePlusView).length() > 0 && getText(cartePlusView).length() != getResources().getInteger(R.integer.cartePlusLength))
      {
        throw new FormError(R.string.Accountcreation_account_cartePlusErrorTitle, getString(R.string.Accountcreation_account_cartePlusError));
      }
      break;
    }
  }

  /**
   * @return the birth date, which must be a past day written as "dd/MM/yyyy", {@code null} otherwise
   */
  private Date parseBirthDate()
  {
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    // Strict parsing rejects days that do not exist, such as 31/02/2000, instead of rolling them
    // into the next month.
    dateFormat.setLenient(false);
    try
    {
      final Date birthDate = dateFormat.parse(getText(birthDateView));
      // A date later than the current moment makes this method return null, just as an unparsable
      // text does.
      return birthDate.before(new Date()) == true ? birthDate : null;
    }
    catch (ParseException exception)
    {
      return null;
    }
  }

  /**
   * Checks a phone number, cleaned of its separators, against the country of its extension: digits only, without the leading 0 (the
   * extension replaces it), and as many digits as the numbers of that country have.
   * 
   * @param extensionPosition
   *          the position of the extension in the choice list, whose first entry stands for no choice
   */
  private void checkPhoneNumber(String number, int extensionPosition, boolean mobile)
      throws FormError
  {
    // The number must consist of digits only, so a leading '+' or a letter fails here.
    check(number.matches("[0-9]+"), mobile == true ? R.string.Accountcreation_address_gsmformat1error : R.string.Accountcreation_address_telformat1error);
    // The leading 0 is refused because the chosen extension takes its place.
    check(number.startsWith("0") == false, mobile == true ? R.string.Accountcreation_address_gsmformat2error
        : R.string.Accountcreation_address_telformat2error);
    // Maps the extension position to its country code through extensions_country (position minus
    // 1, skipping the no-choice entry), then to the row index used by the length arrays.
    final int country = CreateAccountActivity.PHONE_COUNTRIES.indexOf(getResources().getStringArray(R.array.extensions_country)[extensionPosition - 1]);
    final int[] lengths = (mobile == true ? CreateAccountActivity.GSM_LENGTHS : CreateAccountActivity.TEL_LENGTHS)[country];
    // The bounds are inclusive. For a DE mobile number, 10 digits pass and 9 digits throw the
    // length error, formatted with the DE message.
    if (number.length() < lengths[0] || number.length() > lengths[1])
    {
      // This error is built directly instead of through check, because its message takes a second
      // string as an argument.
      throw new FormError(R.string.Accountcreation_Toast_ErrorTitle, getString(mobile == true ? R.string.Accountcreation_address_gsmformat3error
          : R.string.Accountcreation_address_telformat3error, getString((mobile == true ? CreateAccountActivity.GSM_LENGTH_ERRORS
          : CreateAccountActivity.TEL_LENGTH_ERRORS)[country])));
    }
  }

  private SrvInCreateUser computeUser()
  {
    final SrvInCreateUser user = new SrvInCreateUser();
    // The title is sent as the raw spinner position, so the first salutation is sent as 1.
    user.setTitle(salutationView.getSelectedItemPosition());
    user.setLastName(getText(lastNameView));
    user.setFirstName(getText(firstNameView));
    // The birth date is parsed again and formatted back in the same pattern. It is not null here
    // because page 0 was checked before this page could be reached.
    user.setBirthDate(new SimpleDateFormat("dd/MM/yyyy").format(parseBirthDate()));
    user.setAddressLine1(getText(streetView));
    user.setStreetNumber(getText(streetNumberView));
    user.setBox(getText(boxView));
    user.setPostalCode(getText(zipCodeView));
    user.setCity(getText(cityView));
    // Subtracting 1 skips the no-choice entry and gives the enum in the order used to build the
    // labels.
    final Countries country = Countries.values()[countryView.getSelectedItemPosition() - 1];
    user.setCountryCode(Integer.toString(country.getId()));
    user.setCountryName(country.getCountryName());
    // The extension is sent as the label shown in the spinner, not as its position.
    user.setGSMExtension((String) mobilePhoneExtensionView.getSelectedItem());
    user.setGSM(ToolsClass.cleanPhoneNumber(getText(mobilePhoneView)));
    if (getText(phoneView).length() > 0)
    {
      user.setTelExtension((String) phoneExtensionView.getSelectedItem());
      user.setTel1(ToolsClass.cleanPhoneNumber(getText(phoneView)));
    }
    user.setEmail(getText(emailView));
    // Sent untrimmed, exactly as compared with the confirmation in checkPage.
    user.setPwd(passwordView.getText().toString());
    if (getText(cartePlusView).length() > 0)
    {
      user.setFidelityCardNumber(getText(cartePlusView));
    }
    user.setSMSAlert(smsView.isChecked());
    // The user is signed in at once; the newsletters are chosen on the next screen
    user.setAuthenticate(true);
    return user;
  }

  private void createUser()
  {
    final SrvInCreateUser user = computeUser();
    // The progress dialog is handed to the guarded command together with the failure message.
    final ProgressDialog progressDialog = DraleraApplication.showProgressDialog(this);
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand<CreateAccountActivity>(this, "Cannot create the account", R.string.Signin_toast_unsuccessfullyCreated, progressDialog)
    {

      @Override
      protected void runGuardedDialog()
          throws Exception
      {
        // The session id returned by the creation is stored together with the credentials, so the
        // user is signed in without a separate call.
        final String sessionId = DraleraServices.getInstance().createUser(user);
        SigninActivity.rememberSignin(getPreferences(), user.getEmail(), user.getPwd(), sessionId);
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            // The toast, the next screen and the result are posted to the UI thread. RESULT_OK is
            // set before finish so that the caller receives it.
            Toast.makeText(CreateAccountActivity.this, R.string.Signin_toast_successfullyCreated, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), NewsletterActivity.class));
            setResult(RESULT_OK);
            finish();
          }
        });
      }

      @Override
      public Throwable onThrowable(Throwable throwable)
      {
        // The DraleraException is looked up through searchForCause, so it is found even when
        // wrapped in another throwable.
        final DraleraServices.DraleraException exception = (DraleraServices.DraleraException) ActivityController.AbstractExceptionHandler.searchForCause(
            throwable, DraleraServices.DraleraException.class);
        if (exception != null && exception.getStatusCode() == CreateAccountActivity.USER_ALREADY_EXIST_CODE)
        {
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              new AlertDialog.Builder(CreateAccountActivity.this).setTitle(R.string.Accountcreation_Toast_ErrorTitle).setMessage(
                  R.string.Accountcreation_dialogMessage_userAlreadyExistError).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(
                  android.R.string.ok, null).show();
            }
          });
          // The already-existing-email case gets its own dialog and returns null; any other
          // throwable is returned as it came in.
          return null;
        }
        return throwable;
      }

    });
  }

}
