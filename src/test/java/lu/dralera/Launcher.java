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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric, its host, against the running service stand-in (which the JVM reaches through
 * {@code -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>}): it starts the launcher activity and goes through the screens as a user
 * does, the first launch ones, then from the home screen each area in turn, printing what each screen shows: its activity, its title and
 * its visible texts. See the README's "Start" section.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{

  /**
   * The home screen's buttons, then its options menu's commands, in their order.
   */
  private static final int[] HOME_BUTTONS = { R.id.home_button_promo, R.id.home_button_products, R.id.home_button_store, R.id.home_button_lists,
      R.id.home_button_basket, R.id.home_button_orders, R.id.icon_info };

  private Dialog lastDialog;

  private String lastToast;

  @Test
  public void launch()
      throws Exception
  {
    // Robolectric tells each broadcast on the error output: these lines are left out
    final PrintStream errorStream = System.err;
    System.setErr(new PrintStream(new ByteArrayOutputStream()
    {
      @Override
      public synchronized void write(byte[] bytes, int offset, int length)
      {
        super.write(bytes, offset, length);
        final String text = toString();
        if (text.endsWith("\n") == true)
        {
          if (text.startsWith("Intent = ") == false)
          {
            errorStream.print(text);
          }
          reset();
        }
      }
    }, true));
    AppDriver.mountExternalStorage();
    final Activity splash = AppDriver.start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(
        RuntimeEnvironment.getApplication().getPackageName()));
    print(splash);
    final Activity home = follow(splash);
    if (home instanceof MenuActivity == false)
    {
      return;
    }
    for (int button : HOME_BUTTONS)
    {
      System.out.println("\n>>> Home: " + home.getResources().getResourceEntryName(button));
      try
      {
        home.findViewById(button).performClick();
        back(follow(home));
      }
      catch (Throwable throwable)
      {
        System.out.println("!!! " + throwable);
      }
    }
    final Menu menu = new RoboMenu(home);
    home.onCreateOptionsMenu(menu);
    home.onPrepareOptionsMenu(menu);
    for (int index = 0; index < menu.size(); index++)
    {
      System.out.println("\n>>> Home: menu '" + menu.getItem(index).getTitle() + "'");
      try
      {
        home.onOptionsItemSelected(menu.getItem(index));
        back(follow(home));
      }
      catch (Throwable throwable)
      {
        System.out.println("!!! " + throwable);
      }
    }
  }

  /**
   * Starts, prints and follows the screens that the screen starts, as long as there are; the first launch tutorial is gone through to
   * its end.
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
      if (activity instanceof FirstTimeActivity == true)
      {
        final View next = activity.findViewById(R.id.button);
        while (activity.isFinishing() == false && next.isShown() == true)
        {
          System.out.println(">>> " + ((TextView) next).getText());
          next.performClick();
          AppDriver.settle();
          if (activity.isFinishing() == false)
          {
            print(activity);
          }
        }
      }
    }
    return activity;
  }

  private void back(Activity activity)
  {
    if (activity.isFinishing() == false && activity instanceof MenuActivity == false)
    {
      System.out.println(">>> Back");
      activity.onBackPressed();
      AppDriver.settle();
    }
  }

  private void print(Activity activity)
  {
    System.out.println("\n=== " + activity.getClass().getName() + (activity.isFinishing() == true ? " (finished)" : ""));
    if (activity.isFinishing() == true)
    {
      return;
    }
    final View title = activity.findViewById(R.id.titleBarTitleText);
    System.out.println("Title: " + (title != null ? ((TextView) title).getText() : activity.getTitle()));
    print(activity.getWindow().getDecorView(), title);
    final Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog != lastDialog && dialog.isShowing() == true)
    {
      lastDialog = dialog;
      System.out.println("Dialog:");
      if (dialog instanceof AlertDialog)
      {
        System.out.println("  " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
      }
      print(dialog.getWindow().getDecorView(), null);
    }
    final String toast = ShadowToast.getTextOfLatestToast();
    if (toast != null && toast.equals(lastToast) == false)
    {
      lastToast = toast;
      System.out.println("Toast: " + toast);
    }
  }

  private static void print(View root, View skipped)
  {
    final List<String> texts = new ArrayList<String>();
    collectTexts(root, skipped, texts);
    for (String text : texts)
    {
      System.out.println("  | " + text);
    }
  }

  private static void collectTexts(View view, View skipped, List<String> texts)
  {
    if (view.getVisibility() != View.VISIBLE || view == skipped)
    {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
    {
      texts.add(((TextView) view).getText().toString().replace('\n', ' '));
    }
    if (view instanceof ViewGroup)
    {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
      {
        collectTexts(((ViewGroup) view).getChildAt(index), skipped, texts);
      }
    }
  }

}
