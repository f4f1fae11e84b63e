/*
 * Drives the personal list and favourite screens of a signed-in user through AppDriver and checks
 * each effect on the list service itself. Before every test, signIn prepares storage and the
 * service, clears the persistence cache and calls restart. restart drops the services singleton by
 * reflection and signs in again, so no test sees a services instance left by another. serverList
 * posts straight to the list service with the stored session, and serverItemNames turns its reply
 * into display names in manual order. Screens work asynchronously, so the helpers settle the app
 * after each click, and await polls until a page or row count is reached.
 */
package lu.dralera;

import static lu.dralera.ShopSession.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.ws.WebServiceClient;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvLineItemFake;
import dalvalix.dralera.mobile.service.contract.model.SrvPersonalList;
import dalvalix.dralera.mobile.service.contract.personallists.SrvOutGetPersonalList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import lu.dralera.bo.AbstractPersonalList;
import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.enums.ComparioProperties;
import lu.dralera.bo.v2.FavoriteProducts;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens of the personal lists and favourites, driven as a signed-in user does, against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public final class PersonalListScreensTest
{

  private static final String EMAIL = "marie.dupont@example.com";

  /**
   * Store id used in every service call and in the request body of serverList.
   */
  private static final String STORE = "24064704";

  /**
   * Name of one of the starting lists, whose items most tests compare.
   */
  private static final String WEEK = "Courses de la semaine";

  /**
   * Services instance of the current sign-in, replaced by every restart.
   */
  private DraleraServices services;

  /**
   * Session token returned by authenticate and sent in each serverList request.
   */
  private String session;

  @Before
  public void signIn()
      throws Exception
  {
    // Runs before each test. It mounts external storage, starts the service, marks the first run
    // over and empties the persistence cache, then signs in through restart.
    AppDriver.mountExternalStorage();
    AppDriver.startService();
    AppDriver.setFirstRunOver();
    DraleraApplication.ensureCacheDatabase();
    Persistence.clearAll();
    restart();
  }

  @After
  public void stopService()
  {
    // Stops the service started in signIn after every test, whether it passed or failed.
    AppDriver.stopService();
  }

  /**
   * A new instance of the services, as after a restart of the app, of the signed-in user.
   */
  private void restart()
      throws Exception
  {
    // Clears the private static instance field so that getInstance builds new services;
    // getDeclaredField throws if no field of that name exists.
    final Field instance = DraleraServices.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    services = DraleraServices.getInstance();
    // A session is opened before the e-mail is set and authenticate is called; the token
    // authenticate returns is kept for serverList.
    services.openSession("deviceID", "1,0", "fr-BE", true);
    services.setEmail(EMAIL);
    session = services.authenticate(EMAIL, "Herve1234");
  }

  /**
   * @return the list of that name as the service holds it, {@code null} if there is none
   */
  private SrvPersonalList serverList(String name)
      throws Exception
  {
    final String body = "{\"Session\":\"" + session + "\",\"User\":\"" + EMAIL + "\",\"StoreID\":\"" + STORE + "\"}";
    // The reply is parsed with the app's own output-message deserializer, so server state is read
    // without going through the lists cached by the services.
    final SrvOutGetPersonalList reply = DraleraServices.deserializeOutputMessageJson(new WebServiceClient().post(
        "http://mws.grocer.example/Services/V3/PersonalListService.svc/GetPersonalListsWithStoreV2", body), SrvOutGetPersonalList.class);
    // Returns the first list whose name matches exactly, case included; any later list with the
    // same name is ignored.
    for (SrvPersonalList list : reply.getLists())
    {
      if (list.getName().equals(name) == true)
      {
        return list;
      }
    }
    return null;
  }

  private List<String> serverItemNames(String name)
      throws Exception
  {
    // Wraps the server list in a PersonalList so that names() can apply the app's own manual sort
    // to it.
    return names(new PersonalList(serverList(name)));
  }

  private static List<String> names(PersonalList list)
  {
    final List<String> names = new ArrayList<String>();
    // Manual sorting with a null second argument gives the user's own order, which the reorder and
    // copy checks compare against.
    for (LineItem lineItem : list.sort(AbstractPersonalList.SortingMethod.Manual, null))
    {
      names.add(lineItem.getDisplayName());
    }
    return names;
  }

  private static Activity start(Class<? extends Activity> activityClass, String listName)
      throws Exception
  {
    return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), activityClass).putExtra("personalListName", listName));
  }

  private static Menu menu(Activity activity)
  {
    // Builds the options menu as the screen would, creating it and then preparing it, so the items
    // reflect the running state. Tests pick items by index, which ties them to the menu's item
    // order.
    final Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  private static void click(int button)
  {
    // Clicks a button of the current dialog, then lets the app run so that any dialog or screen it
    // opens is there for the next step.
    dialog().getButton(button).performClick();
    AppDriver.settle();
  }

  private static void clickItem(int index)
  {
    // Picks an item of the newest alert dialog, such as a share target or a target list, then lets
    // the app run.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    AppDriver.settle();
  }

  private static void clickRow(Activity activity, int position)
  {
    // Clicks the row at that position of the wrapped list, then lets the app run.
    shadowOf(listView(activity)).performItemClick(position);
    AppDriver.settle();
  }

  /**
   * Lets the app work until the condition holds (10 s at most).
   */
  private static void await(Callable<Boolean> condition)
      throws Exception
  {
    // The condition is checked before each wait, so a condition that already holds costs no delay.
    // The final assertTrue checks once more after the last attempt and fails the test if the
    // condition still does not hold.
    for (int attempt = 0; attempt < 100 && condition.call() == false; attempt++)
    {
      AppDriver.settle();
      Thread.sleep(100);
    }
    assertTrue(condition.call());
  }

  private static Gallery awaitPages(Activity activity, final int count)
      throws Exception
  {
    final Gallery gallery = (Gallery) activity.findViewById(R.id.personal_list_gallery_gallery);
    await(new Callable<Boolean>()
    {

      public Boolean call()
      {
        // A null adapter counts as not ready, so the wait also covers the time before the gallery
        // has any adapter. The gallery is returned so that callers can select a page.
        return gallery.getAdapter() != null && gallery.getAdapter().getCount() == count;
      }

    });
    return gallery;
  }

  private static ListView listView(Activity activity)
  {
    // Casts to the library's wrapped list screen, so only screens of that kind may be passed.
    return ((WrappedSmartListActivity<?>) activity).getWrappedListView().getListView();
  }

  /**
   * @return the texts of the given view in the shown rows
   */
  private static List<String> rowTexts(Activity activity, int viewId)
  {
    final List<String> texts = new ArrayList<String>();
    final ListView listView = listView(activity);
    // Reads only the children currently laid out, so rows scrolled off screen are missing; the
    // tall-screen qualifier on the class leaves room for more rows. Rows without the view are
    // skipped.
    for (int index = 0; index < listView.getChildCount(); index++)
    {
      final View view = listView.getChildAt(index).findViewById(viewId);
      if (view != null)
      {
        texts.add(((TextView) view).getText().toString());
      }
    }
    return texts;
  }

  @Test
  public void theGalleryShowsTheListsOfTheServiceNewestFirstWithTheirStruckItems()
      throws Exception
  {
    // Loads the lists into the services and strikes one line of the weekly list locally. The
    // forced synchronization flag is set before start and must be false once the pages are shown.
    services.getPersonalLists(true, true, STORE);
    services.getPersonalListByName(WEEK, STORE).getLineItems().get(1).switchStruckState();
    PersonalListGalleryActivity.setForcePersonalListSynchronization(AppDriver.getPreferences(), true);
    final Activity activity = start(PersonalListGalleryActivity.class, null);

    final Gallery gallery = awaitPages(activity, 2);
    assertEquals("Apéro", ((PersonalList) gallery.getAdapter().getItem(0)).getName());
    assertFalse(PersonalListGalleryActivity.getForcePersonalListSynchronization(AppDriver.getPreferences()));
    final View page = gallery.getAdapter().getView(1, null, gallery);
    assertEquals(WEEK, ((TextView) page.findViewById(R.id.personal_list_title)).getText().toString());
    // The page content has one bulleted line per item. Exactly one strikethrough span must exist,
    // and it must cover the bullet and name of the item at manual index 1 on the server.
    final Spanned content = (Spanned) ((TextView) page.findViewById(R.id.personal_list_content)).getText();
    final StrikethroughSpan[] struck = content.getSpans(0, content.length(), StrikethroughSpan.class);
    assertEquals(1, struck.length);
    assertEquals("• " + serverItemNames(WEEK).get(1), content.subSequence(content.getSpanStart(struck[0]), content.getSpanEnd(struck[0])).toString());

    // Clicking page 1 must start the detail screen for that list, passed by name.
    gallery.performItemClick(page, 1, 1);
    assertEquals(WEEK, AppDriver.nextStartedActivity().getStringExtra("personalListName"));
  }

  @Test
  public void aListIsCreatedUnderADefaultNameUpToTenLists()
      throws Exception
  {
    final Activity gallery = start(PersonalListGalleryActivity.class, null);
    // The add button starts the creation screen and asks it to open the list once it is created.
    gallery.findViewById(R.id.button_add_new_list).performClick();
    final Intent creation = AppDriver.nextStartedActivity();
    assertTrue(creation.getBooleanExtra("openOnceCreated", false));
    final Activity activity = AppDriver.start(creation);
    final EditText name = (EditText) dialog().findViewById(R.id.edit_text_name);
    // The name field is prefilled with Liste 1. Even when cleared, the creation uses that default
    // name, finishes the screen and opens the new list.
    assertEquals("Liste 1", name.getText().toString());
    name.setText("");
    click(DialogInterface.BUTTON_POSITIVE);

    assertTrue(activity.isFinishing());
    assertEquals("Liste 1", AppDriver.nextStartedActivity().getStringExtra("personalListName"));
    assertNotNull(serverList("Liste 1"));
    // The two starting lists plus Liste 1 make three, and adding Liste 4 to Liste 10 makes ten, so
    // the gallery must show ten pages.
    for (int index = 4; index <= 10; index++)
    {
      services.addPersonalList(STORE, new PersonalList("Liste " + index));
    }
    final Activity full = start(PersonalListGalleryActivity.class, null);
    awaitPages(full, 10);
    // At ten lists, the add button starts no screen and shows the list-full message instead.
    full.findViewById(R.id.button_add_new_list).performClick();
    assertNull(AppDriver.nextStartedActivity());
    assertTrue(dialog().isShowing());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PersonalListDetail_cant_add_list_full_message), shadowOf(dialog())
        .getMessage());
  }

  @Test
  public void aListIsRenamedThenDeleted()
      throws Exception
  {
    final Activity gallery = start(PersonalListGalleryActivity.class, null);
    awaitPages(gallery, 2);
    // Menu item 4 renames the selected page, page 0 here, and its dialog is prefilled with the
    // current name.
    gallery.onOptionsItemSelected(menu(gallery).getItem(4));
    final EditText name = (EditText) dialog().findViewById(R.id.edit_text_name);
    assertEquals("Apéro", name.getText().toString());
    name.setText("");
    click(DialogInterface.BUTTON_POSITIVE);
    // An empty name asks again
    assertTrue(dialog().isShowing());
    // The server keeps the old name while the dialog stays open.
    assertNotNull(serverList("Apéro"));
    name.setText("Apéritif");
    click(DialogInterface.BUTTON_POSITIVE);
    assertNull(serverList("Apéro"));
    assertNotNull(serverList("Apéritif"));

    // Menu item 2 deletes the selected list after a confirmation that names it, and afterwards one
    // page is left.
    gallery.onOptionsItemSelected(menu(gallery).getItem(2));
    assertEquals(gallery.getString(R.string.PersonalListGallery_delete_list, "Apéritif"), shadowOf(dialog()).getMessage());
    click(DialogInterface.BUTTON_POSITIVE);
    assertNull(serverList("Apéritif"));
    awaitPages(gallery, 1);
  }

  @Test
  public void aListIsDuplicatedWithItsItems()
      throws Exception
  {
    final Activity gallery = start(PersonalListGalleryActivity.class, null);
    // Selecting page 1 makes the weekly list the one that menu item 3 duplicates, and its name
    // travels in the creation intent.
    awaitPages(gallery, 2).setSelection(1);
    gallery.onOptionsItemSelected(menu(gallery).getItem(3));
    final Intent creation = AppDriver.nextStartedActivity();
    assertEquals(WEEK, creation.getStringExtra(PersonalListGalleryActivity.DUPLICATED_PERSONALLIST_NAME));
    final Activity activity = AppDriver.start(creation);
    // The creation dialog's default name is accepted, and that screen's own result is handed back
    // to the gallery. Only after that do both lists on the server have to hold the same item
    // names.
    click(DialogInterface.BUTTON_POSITIVE);
    shadowOf(gallery).receiveResult(creation, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
    AppDriver.settle();

    assertEquals(serverItemNames(WEEK), serverItemNames("Liste 1"));
    // A further dialog must open the copy under its name.
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Liste 1", AppDriver.nextStartedActivity().getStringExtra("personalListName"));
  }

  @Test
  public void aListIsSharedByEmailWithItsFileOrBySms()
      throws Exception
  {
    final Activity gallery = start(PersonalListGalleryActivity.class, null);
    awaitPages(gallery, 2);
    // Menu item 1 shares the selected list, with chooser item 0 for e-mail and item 1 for SMS.
    gallery.onOptionsItemSelected(menu(gallery).getItem(1));
    clickItem(0);
    // The started intent wraps the actual share intent under EXTRA_INTENT.
    final Intent email = AppDriver.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("application/x-dlz", email.getType());
    assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Apéro"));
    final Uri file = email.getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue(file.getPath().endsWith(".dlz"));
    // The attached .dlz file uses the list service's reply format, so it is read with the same
    // deserializer and must list the same items as the server copy.
    final SrvPersonalList shared = DraleraServices.deserializeOutputMessageJson(new FileInputStream(file.getPath()), SrvOutGetPersonalList.class)
        .getLists().get(0);
    assertEquals(serverItemNames("Apéro"), names(new PersonalList(shared)));

    gallery.onOptionsItemSelected(menu(gallery).getItem(1));
    clickItem(1);
    final Intent sms = AppDriver.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("vnd.android-dir/mms-sms", sms.getType());
    assertTrue(sms.getStringExtra("sms_body").contains("Apéro"));
  }

  @Test
  public void aSharedFileIsImportedUnderAFreeNameWithItsMissingFieldsFilled()
      throws Exception
  {
    // Apéro and Apéro (1) are both taken, so the imported list named Apéro must be saved as Apéro
    // (2).
    services.getPersonalLists(true, true, STORE);
    services.addPersonalList(STORE, new PersonalList("Apéro (1)"));
    final File file = File.createTempFile("list", ".dlz");
    final FileOutputStream output = new FileOutputStream(file);
    // The line in the file carries only ids, index, product, variant and quantity. After import,
    // brand and display name must be empty and availability true.
    output.write(("{\"ErrorCode\":0,\"strLogin\":\"x\",\"Lists\":[{\"Name\":\"Apéro\",\"Items\":[{\"LineItemId\":\"I1\",\"LineItemIndex\":0,"
        + "\"ProductID\":\"1013\",\"VariantID\":\"1013-U\",\"Quantity\":2}]}]}").getBytes("UTF-8"));
    output.close();
    final Uri uri = Uri.fromFile(file);
    final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/x-dlz");
    // Resolving the view intent checks that the package manager routes this data type to the
    // importer.
    assertEquals(PersonalListImporterActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
    // Robolectric's content resolver returns this stream for the file URI when the importer reads
    // it.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
    final Activity importer = AppDriver.start(view.setClass(RuntimeEnvironment.getApplication(), PersonalListImporterActivity.class));
    // The importer finishes at once and starts another screen; starting that screen must show the
    // success toast.
    assertTrue(importer.isFinishing());
    AppDriver.start(AppDriver.nextStartedActivity());

    assertEquals(importer.getString(R.string.PersonalList_toast_personalListImportSuccess), ShadowToast.getTextOfLatestToast());
    final SrvLineItem item = serverList("Apéro (2)").getItems().get(0);
    assertEquals("", item.getBrand());
    assertEquals("", item.getDisplayName());
    assertEquals(Boolean.TRUE, item.getIsAvailable());
  }

  @Test
  public void aFreeTextItemIsAddedFromTheSearchOfAList()
      throws Exception
  {
    services.getPersonalLists(true, true, STORE);
    final Bundle appData = new Bundle();
    appData.putString("personalListName", WEEK);
    // A product search whose app data names the weekly list shows a header button that adds the
    // query as a free text line and closes the search.
    final Activity search = AppDriver.start(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(),
        ProductListActivity.class).putExtra(SearchManager.QUERY, "Bougies").putExtra(SearchManager.APP_DATA, appData));
    search.findViewById(R.id.search_result_header_button_add).performClick();
    AppDriver.settle();
    assertTrue(search.isFinishing());
    // The new free text line sits at index 1 of the list's free text items, with quantity 1.
    final SrvLineItemFake item = serverList(WEEK).getFakeItems().get(1);
    assertEquals("Bougies", item.getDisplayName());
    assertEquals(Double.valueOf(1), item.getQuantity());
  }

  /**
   * Records the search that the list screen starts, which Robolectric does not show.
   */
  public static final class SearchRecordingDetailActivity
      extends PersonalListDetailActivity
  {

    private Bundle appSearchData;

    /**
     * Keeps the app data of the search instead of starting one, so a test can read which list the
     * search was for.
     */
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch)
    {
      this.appSearchData = appSearchData;
    }

  }

  @Test
  public void aListIsUsedInTheShop()
      throws Exception
  {
    services.getPersonalLists(true, true, STORE);
    final List<String> names = serverItemNames(WEEK);
    // The detail screen must show the server's names in manual order.
    final SearchRecordingDetailActivity detail = (SearchRecordingDetailActivity) start(SearchRecordingDetailActivity.class, WEEK);
    assertEquals(names, rowTexts(detail, R.id.product_name));
    // Clicking row position 2 strikes the item at manual index 1. A new services instance must
    // still load that item as struck.
    clickRow(detail, 2);
    restart();
    assertTrue(services.getPersonalLists(true, true, STORE).get(0).sort(AbstractPersonalList.SortingMethod.Manual, null)
        .get(1).isStruck());

    // Menu item 2 with chooser item 0 brings rows that have a label view, and menu item 4 then
    // clears every struck line.
    detail.onOptionsItemSelected(menu(detail).getItem(2));
    clickItem(0);
    assertFalse(rowTexts(detail, R.id.label).isEmpty());
    detail.onOptionsItemSelected(menu(detail).getItem(4));
    AppDriver.settle();
    assertTrue(detail.getPersonalList().getStruckLineItemIds().isEmpty());

    // The header search field starts a search that carries the list name as app data, captured by
    // the subclass.
    detail.findViewById(R.id.header_edit_text).performClick();
    assertEquals(WEEK, detail.appSearchData.getString("personalListName"));
    detail.findViewById(R.id.personal_list_header_favorites_button).performClick();
    assertEquals(WEEK, AppDriver.nextStartedActivity().getStringExtra("personalListName"));
    detail.findViewById(R.id.personal_list_header_scan_button).performClick();
    final Intent scan = AppDriver.nextStartedActivity();
    assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
    // The scan result's action carries the code. The first code starts the add screen with a
    // product and the list in its context bundle; the all-zero code shows the no-item toast.
    shadowOf(detail).receiveResult(scan, Activity.RESULT_OK, new Intent("5412345010012"));
    AppDriver.settle();
    final Intent addition = AppDriver.nextStartedActivity();
    assertNotNull(addition.getSerializableExtra("comparioProduct"));
    assertEquals(WEEK, addition.getBundleExtra("contextBundle").getString("personalListName"));
    shadowOf(detail).receiveResult(scan, Activity.RESULT_OK, new Intent("0000000000000"));
    AppDriver.settle();
    assertEquals(detail.getString(R.string.scan_result_no_item_found), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aListIsReorderedAndItsItemsDeletedMovedAndCopied()
      throws Exception
  {
    services.getPersonalLists(true, true, STORE);
    final List<String> names = serverItemNames(WEEK);
    final Activity edition = start(PersonalListEditionActivity.class, WEEK);
    final ListView listView = listView(edition);
    final View handle = listView.getChildAt(0).findViewById(R.id.handle);
    final Rect rect = new Rect();
    handle.getDrawingRect(rect);
    listView.offsetDescendantRectToMyCoords(handle, rect);
    // The drop point is the vertical middle of the third shown row. It is reached by a down, a
    // move and an up event starting at the centre of the first row's handle, in list coordinates.
    final float y = listView.getChildAt(2).getTop() + listView.getChildAt(2).getHeight() / 2;
    listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
    listView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, rect.centerX(), y, 0));
    listView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, rect.centerX(), y, 0));
    AppDriver.settle();
    // The dropped row and the one below the drop place swap
    assertEquals(Arrays.asList(names.get(3), names.get(1), names.get(2), names.get(0), names.get(4)), serverItemNames(WEEK));

    // Selecting row 0 labels the delete button with one selected line, and confirming removes
    // names.get(3), which the drag moved to the top.
    clickRow(edition, 0);
    assertEquals(edition.getString(R.string.PersonalListEdition_deleteN, 1), ((Button) edition.findViewById(R.id.delete)).getText().toString());
    edition.findViewById(R.id.delete).performClick();
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Arrays.asList(names.get(1), names.get(2), names.get(0), names.get(4)), serverItemNames(WEEK));

    // Waits for four rows before selecting again, so the selection hits the updated rows.
    await(rowCount(edition, 4));
    clickRow(edition, 0);
    // Moving the selected line, names.get(1), takes it out of this list after confirmation and
    // appends it as Apéro's fourth line.
    edition.findViewById(R.id.move).performClick();
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Arrays.asList(names.get(2), names.get(0), names.get(4)), serverItemNames(WEEK));
    assertEquals(names.get(1), serverItemNames("Apéro").get(3));

    await(rowCount(edition, 3));
    // Copying through chooser item 1 and a confirmation starts the creation screen, and the
    // created Liste 1 must end with the same items as the weekly list.
    edition.findViewById(R.id.copy).performClick();
    clickItem(1);
    click(DialogInterface.BUTTON_POSITIVE);
    final Intent creation = AppDriver.nextStartedActivity();
    final Activity activity = AppDriver.start(creation);
    click(DialogInterface.BUTTON_POSITIVE);
    shadowOf(edition).receiveResult(creation, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
    AppDriver.settle();
    assertEquals(serverItemNames(WEEK), serverItemNames("Liste 1"));
  }

  /**
   * Condition for await: the screen shows exactly count rows that have a product name.
   */
  private static Callable<Boolean> rowCount(final Activity activity, final int count)
  {
    return new Callable<Boolean>()
    {

      public Boolean call()
      {
        return rowTexts(activity, R.id.product_name).size() == count;
      }

    };
  }

  @Test
  public void aProductIsAddedToTheListOfTheScreenOrToAChosenOne()
      throws Exception
  {
    services.getPersonalLists(true, true, STORE);
    // The product is looked up by code for the store, and setting its offer flag must make
    // generateLineItem mark the line active.
    final ComparioProduct product = services.getComparioProductByEAN(false, STORE, "5412345010012", 1);
    final String name = product.getPropertyNotNull(ComparioProperties.PRODUCT_NAME);
    product.Properties.put(ComparioProperties.IS_OFFER_ACTIVE.getKey(), "true");
    assertTrue(AddProductToPersonalListActivity.generateLineItem(product, name, "", 1, 0, null).getIsActive());
    final Bundle contextBundle = new Bundle();
    contextBundle.putString("personalListName", "Apéro");
    contextBundle.putBoolean("finishOnFinishAction", true);
    final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddProductToPersonalListActivity.class).putExtra("comparioProduct",
        product).putExtra("lineItemQuantity", 2d);
    // With a context bundle naming Apéro and finishOnFinishAction, the add screen adds the product
    // straight to that list as its fourth line and finishes.
    final Activity inContext = AppDriver.start(new Intent(intent).putExtra("contextBundle", contextBundle));
    assertTrue(inContext.isFinishing());
    assertEquals(name, serverItemNames("Apéro").get(3));

    // Without context, chooser item 1 and a confirmation pick the target list. Adding the same
    // product with quantity 2 again leaves four lines and raises the existing line's quantity from
    // 2 to 4. A further dialog then opens the list.
    final Activity chosen = AppDriver.start(intent);
    clickItem(1);
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(4, serverItemNames("Apéro").size());
    assertEquals(4d, serverList("Apéro").getItems().get(3).getQuantity(), 0);
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Apéro", AppDriver.nextStartedActivity().getStringExtra("personalListName"));
    assertTrue(chosen.isFinishing());

    // A free text goes to the chosen list as a free text line
    AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), AddProductToPersonalListActivity.class).putExtra("lineItemName", "Glaçons")
        .putExtra("isActualProduct", false));
    // The free text must become the first free text line of the Apéro list.
    clickItem(1);
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Glaçons", serverList("Apéro").getFakeItems().get(0).getDisplayName());
  }

  @Test
  public void favouriteProductsAreAddedToTheList()
      throws Exception
  {
    // Builds the favourite statistics. It copies all lines of the first list to a list named
    // Brouillon, copies one of those lines again by id, and adds the free text Glaçons.
    final List<PersonalList> lists = services.getPersonalLists(true, true, STORE);
    final FavoriteProducts favorites = services.getFavoriteProducts();
    favorites.copyItems(lists.get(0), new PersonalList("Brouillon"));
    favorites.copyLineItemsTo(lists.get(0), new PersonalList("Brouillon"), Arrays.asList(lists.get(0).getLineItems().get(2).getLineItemId()));
    favorites.addLineItem(new PersonalList("Brouillon"), AddProductToPersonalListActivity.generateLineItem(null, "Glaçons", "", 1, 0, "12"), true);
    final List<String> names = serverItemNames(WEEK);
    final Activity activity = start(FavoriteProductsActivity.class, "Apéro");
    // The default order is alphabetical, as the expected rows show.
    assertEquals(Arrays.asList("Glaçons", "Lait demi-écrémé", "Pain gris", "Pommes Jonagold", "Spaghetti", "Yaourt nature"), rowTexts(activity,
        R.id.product_name));
    // The free text has no stats under its name: last by recency
    activity.findViewById(R.id.recent).performClick();
    AppDriver.settle();
    assertEquals("Glaçons", rowTexts(activity, R.id.product_name).get(5));
    // Popular order puts the weekly list's item at manual index 2 first.
    activity.findViewById(R.id.popular).performClick();
    AppDriver.settle();
    assertEquals(names.get(2), rowTexts(activity, R.id.product_name).get(0));

    final Button add = (Button) activity.findViewById(R.id.button);
    // The add button stays disabled until a row is selected. Adding then appends that product to
    // Apéro as its fourth line and finishes the screen.
    assertFalse(add.isEnabled());
    clickRow(activity, 1);
    assertTrue(add.isEnabled());
    add.performClick();
    AppDriver.settle();
    assertTrue(activity.isFinishing());
    assertEquals(names.get(2), serverItemNames("Apéro").get(3));
  }

}
