/*
 * Builds the settings screen as a list of wrappers, each pairing a business object with a view
 * type and a layout, assembled in display order by retrieveBusinessObjectsList from the stored
 * email, the user, the country and the withdrawal store. Clicking a row runs its Runnable, which
 * opens another activity for a result, shows a dialog, or pushes a change through a guarded
 * command. The list is rebuilt with refreshBusinessObjectsAndDisplay after any activity result and
 * after each country or user change. The shared fromCache flag links the two: a change sets it to
 * false so the next rebuild reads the user fresh, and that rebuild sets it back to true.
 */
package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.SmartAdapters;

import dalvalix.dralera.mobile.service.contract.model.SrvUser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import lu.dralera.ws.DraleraServices;

/**
 * The settings of the application: the account (sign in or out), with the SMS alert and the Carte Plus of a signed-in user; the country,
 * the withdrawal store, the about box and the version.
 */
public final class SettingsActivity
    extends DraleraListActivity
{

  /**
   * A section title, of view type 0.
   */
  static final class SectionWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<String>
  {

    /**
     * Sections use view type 0, which must stay distinct from types 1 and 2 and below the count of
     * 3 from getViewTypeCount, since row views are reused by type.
     */
    public SectionWrapper(String title)
    {
      super(title, 0, R.layout.settings_section);
    }

    @Override
    public boolean isEnabled(String title)
    {
      // Returning false makes section titles separators that cannot be clicked.
      return false;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String title)
    {
      // The title TextView is kept as the view attributes so updateView sets the text without
      // looking the view up again.
      return view.findViewById(R.id.title);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, String title, int position)
    {
      ((TextView) viewAttributes).setText(title);
    }

  }

  private static final class ItemAttributes
  {

    /**
     * Holds the two text views of a row, shared by ItemWrapper and SmsAlertWrapper so a reused row
     * skips findViewById.
     */
    private final TextView title;

    private final TextView detail;

    public ItemAttributes(View view)
    {
      title = (TextView) view.findViewById(R.id.title);
      detail = (TextView) view.findViewById(R.id.detail);
    }

    public void update(String titleLabel, String detailLabel)
    {
      title.setText(titleLabel);
      detail.setText(detailLabel);
      // A null detail hides the line with GONE rather than leaving it blank; for example, a
      // signed-out user has a null email, so the account row shows only its label.
      detail.setVisibility(detailLabel == null ? View.GONE : View.VISIBLE);
    }

  }

  /**
   * A setting, of view type 1, whose business object is run when it is clicked; without one, it cannot be clicked.
   */
  private static final class ItemWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<Runnable>
  {

    private final String title;

    private final String detail;

    public ItemWrapper(String title, String detail, Runnable action)
    {
      // The Runnable is the wrapped business object itself, so isEnabled and onObjectEvent receive
      // it as their argument.
      super(action, 1, R.layout.settings_item);
      this.title = title;
      this.detail = detail;
    }

    @Override
    public boolean isEnabled(Runnable action)
    {
      // A null action, as on the version row, disables the row.
      return action != null;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, Runnable action)
    {
      return new ItemAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, Runnable action, int position)
    {
      ((ItemAttributes) viewAttributes).update(title, detail);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, Runnable action, SmartAdapters.ObjectEvent event,
        int position)
    {
      // Only a click on a row with an action is consumed; every other event goes to the default
      // handling.
      if (event == SmartAdapters.ObjectEvent.Clicked && action != null)
      {
        action.run();
        return true;
      }
      return super.onObjectEvent(activity, viewAttributes, view, action, event, position);
    }

  }

  /**
   * The SMS alert of the signed-in user, of view type 2, which a click switches.
   */
  private final class SmsAlertWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<SrvUser>
  {

    public SmsAlertWrapper(SrvUser user)
    {
      // Type 2 has its own layout with a toggle image, hence a view type of its own.
      super(user, 2, R.layout.settings_switchable_item);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, SrvUser user)
    {
      return new ItemAttributes(view);
    }

    /**
     * Boolean.TRUE.equals reads a null SMS alert as off, so the box is unchecked for both false
     * and null.
     */
    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, SrvUser user, int position)
    {
      ((ItemAttributes) viewAttributes).update(getString(R.string.Settings_smsAlertLabel), getString(R.string.Settings_smsAlertMessage));
      ((ImageView) view.findViewById(R.id.toggle)).setImageResource(Boolean.TRUE.equals(user.getSMSAlert()) == true ? android.R.drawable.checkbox_on_background
          : android.R.drawable.checkbox_off_background);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, SrvUser user, SmartAdapters.ObjectEvent event,
        int position)
    {
      if (event == SmartAdapters.ObjectEvent.Clicked)
      {
        // Sends the opposite of the current flag (null counts as off, so it becomes on) and
        // resends the current card code unchanged; the box only changes once the rebuild after the
        // push reads the user again.
        pushUserInfo(Boolean.TRUE.equals(user.getSMSAlert()) == false, user.getCartePlus());
        return true;
      }
      return super.onObjectEvent(activity, viewAttributes, view, user, event, position);
    }

  }

  /**
   * The countries which the application serves, and their labels.
   */
  private static final List<String> COUNTRIES = Arrays.asList("BE", "LU");

  /**
   * Indices line up with COUNTRIES, index 0 labelling "BE" and index 1 "LU", so both must change
   * together.
   */
  private static final int[] COUNTRY_LABELS = { R.string.Countries_Belgium, R.string.Countries_Luxemburg };

  /**
   * Whether the user may be read from the cache: not after a change.
   */
  private boolean fromCache = true;

  /**
   * Set by each rebuild while an email is stored; editCartePlus reads it, and its row exists only
   * when this was set.
   */
  private SrvUser user;

  @Override
  public void onRetrieveDisplayObjects()
  {
    setTitle(R.string.Settings_label);
    super.onRetrieveDisplayObjects();
  }

  @Override
  public int getViewTypeCount()
  {
    // Type 0 is a section, 1 a plain item, 2 the SMS alert.
    return 3;
  }

  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
    // A null email means no one is signed in, which skips the user rows below.
    final String email = SigninActivity.getEmail(getPreferences());

    wrappers.add(new SectionWrapper(getString(R.string.Settings_accountSection)));
    wrappers.add(new ItemWrapper(getString(R.string.Settings_accountLabel), email, new Runnable()
    {
      public void run()
      {
        // Request code 0 is also used for the store chooser; onActivityResult ignores it and
        // rebuilds in both cases.
        startActivityForResult(new Intent(getApplicationContext(), SigninActivity.class), 0);
      }
    }));
    if (email != null)
    {
      try
      {
        // fromCache is false only right after a change, forcing a fresh read; setting it back to
        // true afterwards lets later rebuilds use the cache. If the read throws, the flag stays
        // false, so the next attempt also reads fresh.
        user = DraleraServices.getInstance().getUser(fromCache, email);
        fromCache = true;
      }
      catch (Values.CacheException exception)
      {
        // A cache failure ends the rebuild with the lifecycle exception instead of returning a
        // partial list.
        throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
      wrappers.add(new SmsAlertWrapper(user));
      wrappers.add(new SectionWrapper(getString(R.string.Settings_cartePlusSection)));
      wrappers.add(new ItemWrapper(getString(R.string.Settings_cartePlusLabel), user.getCartePlus(), new Runnable()
      {
        public void run()
        {
          editCartePlus();
        }
      }));
    }

    wrappers.add(new SectionWrapper(getString(R.string.Settings_generalSection)));
    // indexOf returns -1 for a missing or unknown country, such as null, which selects the
    // no-country label instead of indexing COUNTRY_LABELS out of range.
    final int countryIndex = SettingsActivity.COUNTRIES.indexOf(DraleraApplication.getCountry(getPreferences()));
    wrappers.add(new ItemWrapper(getString(R.string.Settings_countryLabel), getString(countryIndex == -1 ? R.string.Settings_noCountryLabel
        : SettingsActivity.COUNTRY_LABELS[countryIndex]), new Runnable()
    {
      public void run()
      {
        chooseCountry();
      }
    }));
    // A null UID means no non-default store was chosen, so no service call is made.
    final String storeUID = StoreChooserActivity.getNonDefaultStoreUID(getPreferences());
    final String storeName;
    if (storeUID == null)
    {
      storeName = getString(R.string.Settings_noWithdrawalStore);
    }
    else
    {
      try
      {
        storeName = DraleraServices.getInstance().getFullStore(storeUID).getName();
      }
      catch (Values.CacheException exception)
      {
        throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
    }
    wrappers.add(new ItemWrapper(getString(R.string.Settings_withdrawalStoreLabel), storeName, new Runnable()
    {
      public void run()
      {
        startActivityForResult(new Intent(getApplicationContext(), StoreChooserActivity.class), 0);
      }
    }));
    wrappers.add(new ItemWrapper(getString(R.string.Menu_menu_about), null, new Runnable()
    {
      public void run()
      {
        showAbout();
      }
    }));
    String versionName;
    try
    {
      // Flag 0 asks for no extra package information; only versionName is used.
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      // With a null version the row shows just its label, since a null detail hides the detail
      // line.
      versionName = null;
    }
    wrappers.add(new ItemWrapper(getString(R.string.Settings_version), versionName, null));
    return wrappers;
  }

  /**
   * Back from the sign-in or from the store chooser.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Rebuilds whatever the result code, so even a cancelled sign-in refreshes the list.
    refreshBusinessObjectsAndDisplay();
  }

  /**
   * The user chooses a country, then confirms the change, which resets the data of the application for that country.
   */
  private void chooseCountry()
  {
    final String[] labels = new String[SettingsActivity.COUNTRY_LABELS.length];
    // Labels are built in the order of COUNTRIES, so the selected index maps straight to a country
    // code.
    for (int index = 0; index < labels.length; index++)
    {
      labels[index] = getString(SettingsActivity.COUNTRY_LABELS[index]);
    }
    new AlertDialog.Builder(this).setTitle(R.string.CountryChooser_titleFR).setItems(labels, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, final int which)
      {
        // Picking the current country closes the chooser without asking for confirmation.
        if (SettingsActivity.COUNTRIES.get(which).equals(DraleraApplication.getCountry(getPreferences())) == true)
        {
          return;
        }
        new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.CountryChooser_titleFR).setMessage(R.string.CountryChooser_warningLanguage).setNegativeButton(
            android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int button)
          {
            // The final which of the outer listener is captured so the code can be read once the
            // change is confirmed.
            changeCountry(SettingsActivity.COUNTRIES.get(which));
          }
        }).show();
      }
    }).show();
  }

  private void changeCountry(final String country)
  {
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand<SettingsActivity>(this, "Cannot change the country", R.string.toast_actionFailure, DraleraApplication.showProgressDialog(this))
    {

      @Override
      protected void runGuardedDialog()
          throws Exception
      {
        // Once remembered, the country is kept by the reset, which renews the session and the data
        DraleraApplication.rememberCountry(getPreferences(), country);
        LanguageCountryUtils.setDefaultLanguageAndCountry(SettingsActivity.this);
        // Forces the rebuild below to read the user from the service rather than the cache.
        fromCache = false;
        refreshBusinessObjectsAndDisplay();
      }

    });
  }

  private void pushUserInfo(final boolean smsAlert, final String cartePlus)
  {
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand<SettingsActivity>(this, "Cannot save the user's preferences", R.string.toast_actionFailure, DraleraApplication.showProgressDialog(this))
    {

      @Override
      protected void runGuardedDialog()
          throws Exception
      {
        // Both fields are sent each time, so a toggle resends the card code and a card edit
        // resends the alert flag.
        DraleraServices.getInstance().pushUserInfo(SigninActivity.getEmail(getPreferences()), smsAlert, cartePlus);
        // Reached only when the push did not throw; on failure the flag and the list stay as they
        // were.
        fromCache = false;
        refreshBusinessObjectsAndDisplay();
      }

    });
  }

  private void editCartePlus()
  {
    final View view = getLayoutInflater().inflate(R.layout.carte_plus, null);
    final EditText cartePlusView = (EditText) view.findViewById(R.id.cartePlusBarCode);
    // Relies on the user read by the last rebuild, which is non-null whenever this row was shown.
    cartePlusView.setText(user.getCartePlus());
    new AlertDialog.Builder(this).setTitle(R.string.CartePlus_title).setView(view).setNegativeButton(android.R.string.cancel, null).setPositiveButton(
        android.R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            final String cartePlus = cartePlusView.getText().toString().trim();
            // The trimmed code must have exactly the length of the cartePlusLength integer
            // resource; otherwise a toast is shown and nothing is saved, while the dialog still
            // closes.
            if (cartePlus.length() != getResources().getInteger(R.integer.cartePlusLength))
            {
              Toast.makeText(SettingsActivity.this, R.string.CartePlus_toast_wrongLength, Toast.LENGTH_LONG).show();
              return;
            }
            // Keeps the current SMS flag, with null read as off.
            pushUserInfo(Boolean.TRUE.equals(user.getSMSAlert()), cartePlus);
          }
        }).show();
  }

  private void showAbout()
  {
    final View view = getLayoutInflater().inflate(R.layout.about, null);
    final InputStream inputStream = getResources().openRawResource(R.raw.about);
    try
    {
      // The \A delimiter matches only the start of input, so next() returns the whole resource as
      // one string.
      final Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
      ((WebView) view.findViewById(R.id.webView)).loadDataWithBaseURL(null, scanner.next(), "text/html", "UTF-8", null);
    }
    finally
    {
      try
      {
        // Closing in finally releases the raw resource even when loading the page fails; a failure
        // to close is ignored.
        inputStream.close();
      }
      catch (IOException exception)
      {
        // Nothing to do
      }
    }
    // The HTML is already in the WebView, so the dialog is shown after the stream is closed.
    new AlertDialog.Builder(this).setTitle(R.string.Menu_menu_about).setView(view).setPositiveButton(android.R.string.ok, null).show();
  }

}
