/*
 * Drives the first-time help pages, the info screen and the contents screens (questions and terms)
 * under Robolectric, against the service that AppDriver starts before each test, with a session
 * opened first. A test starts a screen through AppDriver, clicks its views, and checks the next
 * started intent or what the gallery or list shows. setContentData rewrites by reflection the XML
 * that the service returns for one content, so a test can shape its items, such as items missing a
 * category or a text. page, rows and text read what is shown.
 */
package lu.dralera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.droid4me.app.ActivityController;

import dalvalix.dralera.mobile.service.contract.model.SrvContent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lu.dralera.ws.DraleraServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.mws.MobileServiceStub;

/**
 * The first-time help pages, the info screen and the contents (FAQ, terms) against the service stand-in, in French for Luxembourg.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsTest
{

  @Before
  public void startService()
      throws Exception
  {
    AppDriver.startService();
    AppDriver.setFirstRunOver();
    // The session is opened before any screen asks the service for its contents.
    DraleraServices.getInstance().openSession("deviceID", "1,0", "fr-BE", true);
  }

  @After
  public void stopService()
  {
    AppDriver.stopService();
  }

  @Test
  public void firstRunShowsTheFiveHelpPagesThenStartGoesOnToTheCallingScreen()
      throws Exception
  {
    // The preference is set back to false so that the help counts as not yet seen, whatever
    // setFirstRunOver left.
    AppDriver.getPreferences().edit().putBoolean("firstTimeOver", false).commit();
    final Intent callingIntent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class);
    final Activity activity = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), FirstTimeActivity.class).putExtra(
        ActivityController.CALLING_INTENT, callingIntent));
    final Button button = (Button) activity.findViewById(R.id.button);
    assertArrayEquals(new String[] { "Bienvenue", "Faites vos courses Dralera depuis votre téléphone." }, page(activity));
    // Four clicks go from page 1 to page 5, and the button offers the next page before each of
    // them.
    for (int index = 1; index < 5; index++)
    {
      assertEquals(activity.getString(R.string.FirstTime_next), button.getText().toString());
      button.performClick();
      AppDriver.settle();
    }
    // Luxembourg has its own pages
    assertArrayEquals(new String[] { "Commande", "Commandez en ligne et retirez vos courses dans votre magasin au Luxembourg." }, page(activity));
    assertEquals(activity.getString(R.string.FirstTime_start), button.getText().toString());
    // There is one dot per page, and only the current page's dot is selected.
    final ViewGroup dots = (ViewGroup) activity.findViewById(R.id.pageView);
    assertEquals(5, dots.getChildCount());
    assertTrue(dots.getChildAt(4).isSelected() == true && dots.getChildAt(3).isSelected() == false);
    // Reaching the last page is not enough; the first run is over only once the start button is
    // clicked.
    assertFalse(FirstTimeActivity.isFirstTimeOver(AppDriver.getPreferences()));

    // Start records the first run as over, goes on to the calling intent with CLEAR_TOP, and
    // finishes the help.
    button.performClick();
    assertTrue(FirstTimeActivity.isFirstTimeOver(AppDriver.getPreferences()));
    final Intent started = AppDriver.nextStartedActivity();
    assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutItsContentTheFirstRunIsOverAtOnce()
      throws Exception
  {
    AppDriver.getPreferences().edit().putBoolean("firstTimeOver", false).commit();
    // With the service stopped the help cannot load, so the screen ends the first run at once and
    // goes on to the calling screen.
    AppDriver.stopService();
    final Activity activity = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), FirstTimeActivity.class).putExtra(
        ActivityController.CALLING_INTENT, new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)));
    assertTrue(FirstTimeActivity.isFirstTimeOver(AppDriver.getPreferences()));
    assertEquals(InfoActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void helpItemsShowOnlyTheirOwnFieldsAndThePagesWithoutAnItemShowNoText()
      throws Exception
  {
    // Four items: both fields, category only, text only, both fields; there is no fifth item for
    // the fifth page.
    setContentData("android-mws-HELP-01-LU", "<contents><item><category>Un</category><fulltext>Premier</fulltext></item>"
        + "<item><category>Deux</category></item><item><fulltext>Troisième</fulltext></item>"
        + "<item><category>Quatre</category><fulltext>Quatrième</fulltext></item></contents>");
    final Activity activity = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), FirstTimeActivity.class));
    final Button button = (Button) activity.findViewById(R.id.button);
    final List<String[]> pages = new ArrayList<String[]>();
    for (int index = 0; index < 5; index++)
    {
      pages.add(page(activity));
      if (index < 4)
      {
        button.performClick();
        AppDriver.settle();
      }
    }
    // A missing field shows as an empty text, never another item's text, and the page without an
    // item shows two empty texts.
    assertArrayEquals(new String[][] { { "Un", "Premier" }, { "Deux", "" }, { "", "Troisième" }, { "Quatre", "Quatrième" }, { "", "" } },
        pages.toArray());
    assertEquals(activity.getString(R.string.FirstTime_start), button.getText().toString());
  }

  @Test
  public void infoShowsTheHelpPagesAgainWithoutTheStartButton()
      throws Exception
  {
    // The info screen's summary opens the help again, this time without a calling intent.
    final Activity info = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class));
    info.findViewById(R.id.summaryLayout).performClick();
    final Intent help = AppDriver.nextStartedActivity();
    assertEquals(FirstTimeActivity.class.getName(), help.getComponent().getClassName());

    final FirstTimeActivity activity = (FirstTimeActivity) AppDriver.start(help);
    final Button button = (Button) activity.findViewById(R.id.button);
    for (int index = 1; index < 5; index++)
    {
      button.performClick();
      AppDriver.settle();
    }
    assertEquals("Commande", page(activity)[0]);
    // Without a calling intent there is nothing to start, so the button is hidden on the last
    // page.
    assertEquals(View.INVISIBLE, button.getVisibility());
    // Back to a former page, the button is there again
    ((Gallery) activity.findViewById(R.id.gallery)).setSelection(3);
    AppDriver.settle();
    assertEquals(View.VISIBLE, button.getVisibility());

    // The title bar action only finishes the help and starts no other screen.
    activity.getAggregate().getAttributes().action1.performClick();
    assertTrue(activity.isFinishing());
    assertNull(AppDriver.nextStartedActivity());
  }

  @Test
  public void infoAsksAQuestionByEmailRatesTheApplicationAndGoesHome()
      throws Exception
  {
    final InfoActivity activity = (InfoActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class));
    final String[][] mails = { { "app-support@mail.example", activity.getString(R.string.Info_askQuestionApplicationSubject) },
        { "contact@mail.example", activity.getString(R.string.Info_askQuestionDraleraDirectSubject) } };
    // The ask dialog has two entries, each opening a mail with one recipient and its own subject.
    for (int entry = 0; entry < 2; entry++)
    {
      activity.findViewById(R.id.askButton).performClick();
      final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(2, dialog.getListView().getCount());
      shadowOf(dialog).clickOnItem(entry);
      final Intent mail = AppDriver.nextStartedActivity();
      assertEquals(Intent.ACTION_SEND, mail.getAction());
      assertEquals("message/rfc822", mail.getType());
      assertArrayEquals(new String[] { mails[entry][0] }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
      assertEquals(mails[entry][1], mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // Rating opens the application's page in the store through a view intent.
    activity.findViewById(R.id.rateButton).performClick();
    final Intent market = AppDriver.nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=lu.dralera", market.getDataString());

    final Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    // Menu item 0 and the title bar's home button both lead to the menu screen.
    activity.onOptionsItemSelected(menu.getItem(0));
    assertEquals(MenuActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    activity.findViewById(R.id.titleBarHome).performClick();
    assertEquals(MenuActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void faqQuestionsAreListedUnderTheirCategoriesAndOneOpensWithItsAnswer()
      throws Exception
  {
    final Activity info = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class));
    info.findViewById(R.id.faqButton).performClick();
    final ContentsActivity activity = (ContentsActivity) AppDriver.start(AppDriver.nextStartedActivity());
    final String faq = activity.getString(R.string.Info_faq);
    assertEquals(faq, activity.getTitle().toString());
    // Each category comes as a header row followed by its questions.
    assertArrayEquals(new String[] { "Application", "Est-elle gratuite ?", "Faut-il être connecté ?", "Compte", "Comment créer un compte ?",
        "Mot de passe oublié ?", "Listes", "Où sont mes listes ?" }, rows(activity));

    // Position 1 is the first question, under the first header.
    shadowOf(list(activity)).performItemClick(1);
    final Activity content = AppDriver.start(AppDriver.nextStartedActivity());
    // The answer screen keeps the title of the list it came from and shows the question above its
    // answer.
    assertEquals(faq, content.getTitle().toString());
    assertEquals("Est-elle gratuite ?", text(content.getWindow().getDecorView(), R.id.title));
    assertEquals("Oui, l'application est gratuite.", text(content.getWindow().getDecorView(), R.id.body));
  }

  @Test
  public void termsKeepACategoryTogetherAndAnItemShowsOnlyItsOwnFields()
      throws Exception
  {
    // Category A appears before and after B, and the last item has no category.
    setContentData("android-mws-CGV-01-LU", "<contents><item><category>A</category><titletext>a1</titletext><fulltext>f1</fulltext></item>"
        + "<item><category>B</category><titletext>b1</titletext></item>"
        + "<item><category>A</category><titletext>a2</titletext><fulltext>f2</fulltext></item>"
        + "<item><titletext>a3</titletext><fulltext>f3</fulltext></item></contents>");
    final Activity info = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class));
    info.findViewById(R.id.eulaButton).performClick();
    final Intent terms = AppDriver.nextStartedActivity();
    assertEquals(info.getString(R.string.Info_eulaTitle), terms.getStringExtra(ContentsActivity.TITLE));
    final ContentsActivity activity = (ContentsActivity) AppDriver.start(terms);
    // Items are grouped by category in the order each one first appears, so a2 comes under A
    // before B; the item without a category comes last, under an empty header.
    assertArrayEquals(new String[] { "A", "a1", "a2", "B", "b1", "", "a3" }, rows(activity));

    // Position 4 is b1, whose item has no full text, so the answer screen shows an empty body.
    shadowOf(list(activity)).performItemClick(4);
    final Activity content = AppDriver.start(AppDriver.nextStartedActivity());
    assertEquals("b1", text(content.getWindow().getDecorView(), R.id.title));
    assertEquals("", text(content.getWindow().getDecorView(), R.id.body));
  }

  @Test
  public void contentsWithoutItemsShowTheEmptyScreen()
      throws Exception
  {
    // The content prefix gets the shop's suffix, so the screen below reads this content.
    setContentData("android-mws-FAQ-DD-01-LU", "<contents></contents>");
    final ContentsActivity activity = (ContentsActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class)
        .putExtra(ContentsActivity.CONTENT_PREFIX, "android-mws-FAQ-DD-01").putExtra(ContentsActivity.TITLE, "FAQ"));
    final View empty = list(activity).getEmptyView();
    // With no items, the list shows its empty view and the empty-list message.
    assertEquals(View.VISIBLE, empty.getVisibility());
    assertEquals(activity.getString(R.string.empty), text(empty, R.id.progressMessage));
  }

  @Test
  public void contentsAreUnavailableWithoutTheService()
      throws Exception
  {
    AppDriver.stopService();
    final ContentsActivity activity = (ContentsActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class)
        .putExtra(ContentsActivity.CONTENT_PREFIX, "android-mws-FAQ-DD-01").putExtra(ContentsActivity.TITLE, "FAQ"));
    // Without the service, the screen asks whether to retry; with the service still stopped,
    // clicking the positive button ends with the screen finishing.
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.connectivityProblemRetry), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.settle();
    assertTrue(activity.isFinishing());
  }

  /**
   * @return the title and the body of the page that the first-time gallery shows
   */
  private static String[] page(Activity activity)
  {
    // The gallery's selected view is the page shown, and its title and body are read.
    final View view = ((Gallery) activity.findViewById(R.id.gallery)).getSelectedView();
    return new String[] { text(view, R.id.title), text(view, R.id.body) };
  }

  private static ListView list(ContentsActivity activity)
  {
    return activity.getWrappedListView().getListView();
  }

  /**
   * @return the texts of the rows of the list, section headers included
   */
  private static String[] rows(ContentsActivity activity)
  {
    final ListView list = list(activity);
    // Every adapter position is read, section headers included, and each row is itself a TextView.
    final String[] texts = new String[list.getAdapter().getCount()];
    for (int index = 0; index < texts.length; index++)
    {
      texts[index] = ((TextView) list.getAdapter().getView(index, null, list)).getText().toString();
    }
    return texts;
  }

  private static String text(View view, int id)
  {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /**
   * Changes the data of a content of the stand-in's French shop, which has no call for it.
   */
  @SuppressWarnings("unchecked")
  private static void setContentData(String uid, String data)
      throws Exception
  {
    // MobileServiceStub keeps its shop in the static field "shop"; its private "data" holds the
    // public map "Contents".
    final Field shopField = MobileServiceStub.class.getDeclaredField("shop");
    shopField.setAccessible(true);
    final Object shop = shopField.get(null);
    final Field dataField = shop.getClass().getDeclaredField("data");
    dataField.setAccessible(true);
    final Object shopData = dataField.get(shop);
    // Contents are listed by language, and only the French list is searched.
    for (SrvContent content : ((Map<String, List<SrvContent>>) shopData.getClass().getField("Contents").get(shopData)).get("fr"))
    {
      // Every content with the given UID gets the new XML; an unknown UID changes nothing.
      if (uid.equals(content.getUID()) == true)
      {
        content.setData(data);
      }
    }
  }

}
