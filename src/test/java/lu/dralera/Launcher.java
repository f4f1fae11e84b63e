/*
 * Walks the app screen by screen: launch() hides the broadcast lines on standard error, starts the
 * launch intent and lets follow() start each activity that was requested until none is left,
 * reaching the home screen. From there it triggers each home button and then each options menu
 * item, follows what they start and presses back to return home. print() writes each screen's
 * activity, title and visible texts, and any new dialog or toast; lastDialog and lastToast carry
 * over between calls so the same dialog or toast is printed once. A Throwable in one area is
 * printed and the walk goes on with the next.
 */
package lu.dralera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric, its host, against the running service stand-in (reached through {@code -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>}): it starts the launcher activity and goes through the screens as a user does, the first launch ones, then
 * each area of the home screen and of its menu in turn, printing what each screen shows: its activity, title and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{

  private static final int[] HOME_BUTTONS = { R.id.home_button_promo, R.id.home_button_products, R.id.home_button_store, R.id.home_button_lists,
      R.id.home_button_basket, R.id.home_button_orders, R.id.icon_info };

  private Dialog lastDialog;

  private String lastToast;

  @Test
  public void launch()
      throws Exception
  {
    // Robolectric writes a line for each broadcast on the error output: they are left out
    final PrintStream errorStream = System.err;
    // Bytes build up until the buffer ends with a newline; the whole line is then dropped if it
    // starts with "Intent = ", otherwise passed to the real error stream, and the buffer is
    // cleared.
    System.setErr(new PrintStream(new ByteArrayOutputStream()
    {
      @Override
      public synchronized void write(byte[] bytes, int offset, int length)
      {
        super.write(bytes, offset, length);
        if (toString().endsWith("\n") == true)
        {
          errorStream.print(toString().startsWith("Intent = ") == true ? "" : toString());
          reset();
        }
      }
    }, true));
    AppDriver.mountExternalStorage();
    final Activity splash = AppDriver.start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("lu.dralera"));
    print(splash);
    final Activity home = follow(splash);
    // If the first screens do not end on the home activity there are no home buttons or menu to
    // try.
    if (home instanceof MenuActivity == false)
    {
      return;
    }
    // The menu is filled by the home activity's own onCreateOptionsMenu, so its items are the ones
    // the app adds.
    final Menu menu = new RoboMenu(home);
    home.onCreateOptionsMenu(menu);
    // Indices 0 to 6 are the seven buttons; from 7 on, the index minus 7 picks a menu item, so
    // index 8 is menu item 1.
    for (int index = 0; index < HOME_BUTTONS.length + menu.size(); index++)
    {
      final boolean button = index < HOME_BUTTONS.length;
      System.out.println("\n>>> Home: " + (button == true ? home.getResources().getResourceEntryName(HOME_BUTTONS[index]) : "menu '"
          + menu.getItem(index - HOME_BUTTONS.length).getTitle() + "'"));
      try
      {
        if (button == true)
        {
          home.findViewById(HOME_BUTTONS[index]).performClick();
        }
        else
        {
          home.onOptionsItemSelected(menu.getItem(index - HOME_BUTTONS.length));
        }
        final Activity area = follow(home);
        // Back is pressed only when a new screen is still open; if the area stayed on home or has
        // finished, there is nothing to leave.
        if (area != home && area.isFinishing() == false)
        {
          System.out.println(">>> Back");
          area.onBackPressed();
          AppDriver.settle();
        }
      }
      catch (Throwable throwable)
      {
        System.out.println("!!! " + throwable);
      }
    }
  }

  /**
   * Starts, prints and follows the screens started, as long as there are; the first launch tutorial is gone through to its end.
   * 
   * @return the last screen
   */
  private Activity follow(Activity activity)
      throws Exception
  {
    Intent intent;
    while ((intent = AppDriver.nextStartedActivity()) != null)
    {
      activity = AppDriver.start(intent);
      print(activity);
      // Looked up once per started activity and used only for the tutorial; the instanceof test
      // comes first, so next is only used when the activity is a FirstTimeActivity.
      final View next = activity.findViewById(R.id.button);
      while (activity instanceof FirstTimeActivity && activity.isFinishing() == false && next.isShown() == true)
      {
        System.out.println(">>> " + ((TextView) next).getText());
        next.performClick();
        AppDriver.settle();
        print(activity);
      }
    }
    return activity;
  }

  private void print(Activity activity)
  {
    System.out.println("\n=== " + activity.getClass().getName() + (activity.isFinishing() == true ? " (finished)" : ""));
    // A finished activity is reported but its views are not read.
    if (activity.isFinishing() == true)
    {
      return;
    }
    // The title bar text is preferred over the activity title, and this view is skipped in the
    // tree walk so it is not printed twice.
    final View title = activity.findViewById(R.id.titleBarTitleText);
    System.out.println("Title: " + (title != null ? ((TextView) title).getText() : activity.getTitle()));
    print(activity.getWindow().getDecorView(), title);
    final Dialog dialog = ShadowDialog.getLatestDialog();
    // lastDialog keeps a dialog that stays the latest from being printed again on each later
    // screen.
    if (dialog != null && dialog != lastDialog && dialog.isShowing() == true)
    {
      lastDialog = dialog;
      System.out.println("Dialog:" + (dialog instanceof AlertDialog ? " " + shadowOf((AlertDialog) dialog).getMessage() : ""));
      print(dialog.getWindow().getDecorView(), null);
    }
    final String toast = ShadowToast.getTextOfLatestToast();
    // Compared by text, so the same message shown twice in a row is printed once.
    if (toast != null && toast.equals(lastToast) == false)
    {
      System.out.println("Toast: " + (lastToast = toast));
    }
  }

  private static void print(View view, View skipped)
  {
    // A view that is not visible hides its whole subtree, so its children are not visited.
    if (view.getVisibility() != View.VISIBLE || view == skipped)
    {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
    {
      // Newlines are replaced so that each text stays on one output line.
      System.out.println("  | " + ((TextView) view).getText().toString().replace('\n', ' '));
    }
    for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++)
    {
      print(((ViewGroup) view).getChildAt(index), skipped);
    }
  }

}
