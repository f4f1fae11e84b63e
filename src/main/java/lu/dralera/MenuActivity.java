/*
 * Home screen: binds the shortcut buttons, title-bar search and scan actions and the logo, then
 * routes each click to the matching screen. A scan starts ScanActivity for a result; the scanned
 * code, carried as the result intent's action, is looked up by EAN in the chosen store behind a
 * progress dialog, and the product detail screen opens. A not-found status shows a toast instead.
 * The activity restarts itself when the language-loaded broadcast arrives, and reports a home-page
 * statistic each time its views are built. Views bound in onRetrieveDisplayObjects are used by the
 * later fulfil and synchronise steps and by onClick.
 */
package lu.dralera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lu.dralera.analytics.AnalyticsManager;
import lu.dralera.bo.ComparioProduct;
import lu.dralera.ws.DraleraServices;

/**
 * The home page of the application.
 */
public final class MenuActivity extends
		SmartActivity<TitleBar.TitleBarAggregate> implements
		LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent,
		AppPublics.BroadcastListenerProvider, View.OnClickListener {

	/**
	 * The request code for barcode scan.
	 */
	private final static int CODE_SCAN_REQUEST_CODE = 0;

	/**
	 * onClick identifies each button by reference, so these fields must hold the views bound from
	 * the layout.
	 */
	private ImageButton promoButton;

	private ImageButton storeButton;

	private ImageButton listsButton;

	private ImageButton productsButton;

	private ImageButton basketButton;

	private ImageButton ordersButton;

	private ImageView infoButton;

	private ImageView infoLinkButton;

	/**
	 * The stored locale is reapplied before any strings are loaded, so the dialog and toasts
	 * appear in the app's chosen language.
	 */
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, final Intent data) {
		// When we started a barcode scanner and have some result.
		final Configuration configuration = getBaseContext().getResources()
				.getConfiguration();
		DraleraApplication.forceLocale(this, getPreferences(), configuration);
		switch (requestCode) {
		case CODE_SCAN_REQUEST_CODE:
			// A result is handled only if it is OK, carries an intent and has a non-empty action;
			// anything else is silently ignored.
			if (resultCode == RESULT_OK && data != null
					&& data.getAction().length() > 0) {
				// start progress dialog while the catalog web service is being
				// called
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.working));
				progressDialog.setIndeterminate(true);
				// The dialog cannot be cancelled and is handed to the guarded command, which keeps
				// it on screen while the lookup runs.
				progressDialog.setCancelable(false);
				progressDialog.show();
				SmartCommands.execute(new SmartCommands.DialogGuardedCommand(
						MenuActivity.this, getString(R.string.scan_result_no_item_found),
						R.string.toast_actionFailure, progressDialog) {
					@Override
					protected void runGuardedDialog() throws Exception {
						// The product is looked up in the store currently chosen in preferences,
						// using the scanned code from the intent action.
						final String storeId = StoreChooserActivity
								.getStoreUID(MenuActivity.this.getPreferences());
						final ComparioProduct comparioProduct = DraleraServices
								.getInstance().getComparioProductByEAN(false, storeId,
										data.getAction(), 1);

						startActivity(new Intent(getApplicationContext(),
								ProductDetailActivity.class).putExtra(
								"productFullObject",
								comparioProduct).putExtra(
								"productDetailFrom",
								ProductDetailActivity.FROM_FULL));
					}

					// Searches the cause chain for a DraleraException. Status 301 is treated as
					// "no product for this code": a toast is shown on the UI thread and null is
					// returned instead of passing the error to the default handling.
					@Override
					public Throwable onThrowable(Throwable throwable) {
						Throwable result;

						DraleraServices.DraleraException draleraException = (DraleraServices.DraleraException) ActivityController.AbstractExceptionHandler
								.searchForCause(throwable,
										DraleraServices.DraleraException.class);
						if (draleraException != null
								&& draleraException.getStatusCode() == 301) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.scan_result_no_item_found, Toast.LENGTH_LONG).show();
								}
							});
							result = null;
						}
						else {
							result = super.onThrowable(throwable);
						}
						return result;
					}
				});
			}
			break;
		default:
			// Any other request code goes to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * The filter matches only LANGUAGE_LOADED_ACTION. On receipt the activity finishes and starts
	 * a fresh instance, so the screen is rebuilt with the new locale.
	 */
	public AppPublics.BroadcastListener getBroadcastListener() {
		return new AppPublics.BroadcastListener() {
			public IntentFilter getIntentFilter() {
				return new IntentFilter(LanguageCountryUtils.LANGUAGE_LOADED_ACTION);
			}

			public void onReceive(Intent intent) {
				if (LanguageCountryUtils.LANGUAGE_LOADED_ACTION.equals(intent
						.getAction()) == true) {
					MenuActivity.this.finish();
					MenuActivity.this.startActivity(new Intent(
							MenuActivity.this.getApplicationContext(),
							MenuActivity.class));
				}
			}
		};
	}

	public void onRetrieveDisplayObjects() {
		setContentView(R.layout.menu);

		// Connectivity is given this activity as the one currently shown.
		Connectivity.getInstance().setActivity(this);

		promoButton = (ImageButton) findViewById(R.id.home_button_promo);
		storeButton = (ImageButton) findViewById(R.id.home_button_store);
		listsButton = (ImageButton) findViewById(R.id.home_button_lists);
		productsButton = (ImageButton) findViewById(R.id.home_button_products);
		basketButton = (ImageButton) findViewById(R.id.home_button_basket);
		ordersButton = (ImageButton) findViewById(R.id.home_button_orders);
		infoLinkButton = (ImageView) findViewById(R.id.logo_home);
		infoButton = (ImageView) findViewById(R.id.icon_info);

		// Both title-bar actions use this activity as click listener and are told apart in onClick
		// by comparing with action1 and action2.
		getAggregate().getAttributes().setShowAction1(R.drawable.btn_search,
				this);
		getAggregate().getAttributes().setShowAction2(R.drawable.btn_scan, this);

		// various stats
		sendStatsHomePage();
	}

	public void onRetrieveBusinessObjects() {
	}

	public void onFulfillDisplayObjects() {
		promoButton.setOnClickListener(this);
		storeButton.setOnClickListener(this);
		listsButton.setOnClickListener(this);
		productsButton.setOnClickListener(this);
		basketButton.setOnClickListener(this);
		ordersButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		infoLinkButton.setOnClickListener(this);
	}

	/**
	 * Only country "LU" gets its own logo; every other value keeps the default one.
	 */
	public void onSynchronizeDisplayObjects() {
		final String selectedCountry = DraleraApplication.getCountry(getPreferences());
		int idLogo = R.drawable.logo_home;

		if (selectedCountry.equals("LU"))
		{
			idLogo = R.drawable.logo_home_lu;
		}
		infoLinkButton.setImageDrawable(getResources().getDrawable(idLogo));
	}


	/**
	 * Adds two option-menu entries, info and settings, each opening its screen.
	 */
	@Override
	public List<StaticMenuCommand> getMenuCommands() {
		final List<StaticMenuCommand> menuCommands = new ArrayList<StaticMenuCommand>();

		menuCommands.add(new StaticMenuCommand(R.string.Menu_info, '1', 'i',
				android.R.drawable.ic_menu_info_details, new Commands.StaticEnabledExecutable() {
					public void run() {
						MenuActivity.this.startActivity(new Intent(
								MenuActivity.this.getApplicationContext(),
								InfoActivity.class));
					}
				}));

		menuCommands.add(new StaticMenuCommand(R.string.Menu_menu_settings, '2',
				's', android.R.drawable.ic_menu_preferences,
				new Commands.StaticEnabledExecutable() {
					public void run() {
						MenuActivity.this.startActivity(new Intent(
								MenuActivity.this.getApplicationContext(),
								SettingsActivity.class));
					}
				}));

		return menuCommands;
	}

	public void onClick(View view) {
		if (view == promoButton) {
			startActivity(new Intent(getApplicationContext(),
					ProductListActivity.class).putExtra("fromPromo", true));
		} else if (view == storeButton) {
			startActivity(new Intent(getApplicationContext(),
					StoreLocatorGroupActivity.class));
		} else if (view == listsButton) {
			startActivity(new Intent(getApplicationContext(),
					PersonalListGalleryActivity.class));
		} else if (view == productsButton) {
			startActivity(new Intent(getApplicationContext(),
					HomeCatalogActivity.class));
		} else if (view == basketButton) {
			startActivity(new Intent(getApplicationContext(),
					BasketActivity.class));
		} else if (view == ordersButton) {
			startActivity(new Intent(getApplicationContext(),
					MyOrdersActivity.class));
		} else if (view == infoButton || view == infoLinkButton) {
			startActivity(new Intent(getApplicationContext(),
					ContentsActivity.class).putExtra(
					ContentsActivity.CONTENT_PREFIX,
					"android-mws-FAQ-DD-01").putExtra(
					ContentsActivity.TITLE,
					getString(R.string.Menu_DraleraDirect_FAQ)));
		} else if (view == getAggregate().getAttributes().action1) {
			// Opens the system search with an empty query, the initial query text selected and no
			// app data.
			startSearch("", true, null, false);
		} else if (view == getAggregate().getAttributes().action2) {
			// force the stored locale before starting the scanner
			final Configuration configuration = getBaseContext().getResources().getConfiguration();
			DraleraApplication.forceLocale(this, getPreferences(), configuration);
			// start scanner with intent
			startActivityForResult(new Intent(getApplicationContext(),
					ScanActivity.class), CODE_SCAN_REQUEST_CODE);
		}
	}

	/**
	 * Sends the various statistics in case of the home page is reached.
	 */
	private void sendStatsHomePage() {
		// The stored locale is upper-cased into a page name, for example "fr" gives "FR:HomePage",
		// and is also sent as the language argument.
		final String currentLang = DraleraApplication.getLocale(getPreferences()).toUpperCase(Locale.getDefault());
		final String pageName = String.format("%s:HomePage", currentLang);
		AnalyticsManager.sendStats(pageName, "HomePage",
				null, null, null, null, null,
				null, currentLang, getApplication(), getPreferences());
	}
}
