package lu.dralera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import com.talvovel.droid4me.app.WrappedSmartListActivity;

import lu.dralera.ws.DraleraServices;

/**
 * The seeded user signed in, with the store of her basket, against the service stand-in; and the moves of the basket and order
 * screens' tests, which extend it to be signed in before each test, the service stand-in being stopped after it.
 */
public abstract class ShopSession
{

  /**
   * Same store as the one a first launch picks.
   */
  static final String STORE = "24064704";

  static final String EMAIL = "marie.dupont@example.com";

  /**
   * Order matters: storage and service come before the cache database, the session before the
   * authentication. The remembered credentials make the screens treat the user as signed in.
   */
  static void signIn()
      throws Exception
  {
    AppDriver.mountExternalStorage();
    AppDriver.startService();
    AppDriver.setFirstRunOver();
    DraleraApplication.ensureCacheDatabase();
    final DraleraServices services = DraleraServices.getInstance();
    services.openSession("deviceID", "1,0", "fr-BE", true);
    SigninActivity.rememberSignin(AppDriver.getPreferences(), ShopSession.EMAIL, "Herve1234", services.authenticate(ShopSession.EMAIL, "Herve1234"));
  }

  @Before
  public void signInBefore()
      throws Exception
  {
    ShopSession.signIn();
  }

  @After
  public void stopService()
  {
    AppDriver.stopService();
  }

  static ListView list(Activity activity)
  {
    return (ListView) ((WrappedSmartListActivity<?>) activity).getWrappedListView().getListView();
  }

  /**
   * @return the number of rows, headers and footers excluded
   */
  static int rows(Activity activity)
  {
    final ListView listView = ShopSession.list(activity);
    return listView.getAdapter().getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
  }

  /**
   * @return the view of the row at the given index, headers excluded
   */
  static View row(Activity activity, int index)
  {
    final ListView listView = ShopSession.list(activity);
    final int position = index + listView.getHeaderViewsCount();
    // The list creates no child views until it is measured and laid out; 4000 px tall lets many
    // rows exist at once.
    listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000,
        View.MeasureSpec.EXACTLY));
    listView.layout(0, 0, 480, 4000);
    // Children exist only for visible rows, so the adapter position is shifted by the first
    // visible one.
    return listView.getChildAt(position - listView.getFirstVisiblePosition());
  }

  /**
   * @return the view with that id, once the list has laid its rows and footers out
   */
  static View find(Activity activity, int id)
  {
    // Laying the list out also creates its footers, so ids inside them can be found.
    ShopSession.row(activity, 0);
    return activity.findViewById(id);
  }

  static String text(View view, int id)
  {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  static void click(Activity activity, int index)
  {
    final ListView listView = ShopSession.list(activity);
    final int position = index + listView.getHeaderViewsCount();
    listView.performItemClick(ShopSession.row(activity, index), position, listView.getItemIdAtPosition(position));
    AppDriver.settle();
  }

  static AlertDialog dialog()
  {
    // The most recently shown dialog, so call this right after the action that opens one.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String message(AlertDialog dialog)
  {
    return shadowOf(dialog).getMessage().toString();
  }

  static void press(AlertDialog dialog, int which)
  {
    dialog.getButton(which).performClick();
    // Lets the work started by the button finish before the next check.
    AppDriver.settle();
  }

  static Intent next()
  {
    return AppDriver.nextStartedActivity();
  }

}
