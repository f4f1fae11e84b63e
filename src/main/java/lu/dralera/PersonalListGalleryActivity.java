/*
 * Shows the user's personal lists for the current store as a horizontal gallery of cards, one per
 * list, with a dot pager that follows the selection. The framework lifecycle drives it:
 * onRetrieveDisplayObjects binds the views, onRetrieveBusinessObjects fetches the lists and sorts
 * them newest first, onFulfillDisplayObjects installs the adapter and listeners and may import a
 * list passed as JSON bytes in the launching intent, and onSynchronizeDisplayObjects switches
 * between the gallery and the empty placeholder. Menu commands export, delete, duplicate and
 * rename the selected list. Changes run as guarded commands behind a progress dialog and then
 * broadcast a reload that fetches the lists again.
 */
package lu.dralera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import dalvalix.dralera.mobile.service.contract.model.SrvLineItem;
import dalvalix.dralera.mobile.service.contract.model.SrvPersonalList;
import dalvalix.dralera.mobile.service.contract.personallists.SrvOutGetPersonalList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lu.dralera.bo.AbstractPersonalList;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.v2.FavoriteProducts;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.widget.PageView;
import lu.dralera.ws.DraleraServices;

/**
 * Acts as the click listener for both the new-list button and the title bar's first action, and
 * onClick tells them apart by comparing view identity.
 */
public final class PersonalListGalleryActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, AppPublics.BroadcastListenerProvider, View.OnClickListener
{

  /**
   * Intent extra key used both to send the source list's name to CreatePersonalListActivity and to
   * read it back from that activity's result.
   */
  public static final String DUPLICATED_PERSONALLIST_NAME = "DuplicatedPersonalListUID";

  /**
   * SharedPreferences key. When it is true, the next load shows a blocking progress dialog, and a
   * fetch that synchronized sets it back to false.
   */
  private static final String FORCED_SYNCHRONIZATION_PREFERENCE_KEY = "ForcedSynchronizationPreference";

  /**
   * Request code for duplication; onActivityResult copies the items only for this code.
   */
  private final static int CREATE_NEW_PERSONAL_LIST_REQUEST_CODE = 0;

  /**
   * Request code used when a card is opened; onActivityResult gives it no handling beyond the
   * superclass call.
   */
  private final static int FROM_GALLERY_REQUEST_CODE = 1;

  /**
   * Bundle key for personalListAlreadyImported, so a recreated activity does not import again the
   * bytes its intent still carries.
   */
  private static final String PERSONAL_LIST_ALREADY_IMPORTED = "personalListAlreadyImported";

  private View galleryBlock;

  private Gallery gallery;

  private View emptyGallery;

  private PageView pageView;

  private Button newList;

  /**
   * Lists of the current store, sorted newest first and replaced on every load; the adapter, the
   * menu commands and onClick all index into it with the gallery's positions.
   */
  private List<PersonalList> personalLists;

  /**
   * Card holders keyed by adapter position, filled lazily by getView and cleared whenever the
   * content view is set again.
   */
  private SparseArray<GalleryViewHolder> mMapGalleryViews;

  /**
   * When true, the next fetch asks DraleraServices to synchronize. It is set before the first
   * refresh and after an import, and reset after each successful fetch.
   */
  private boolean attemptSynchronization;

  /**
   * Progress dialog shown while a forced synchronization loads; onSynchronizeDisplayObjects
   * dismisses it.
   */
  private ProgressDialog mainProgressDialog;

  /**
   * Becomes true once an imported list has been stored, and is saved in the instance state.
   */
  private boolean personalListAlreadyImported;

  /**
   * Intent extra carrying a serialized SrvOutGetPersonalList JSON payload. It is package-private
   * so other classes in this package can put it.
   */
  static final String IMPORTED_PERSONAL_LIST_BYTES = "importPersonalListBytes";

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Persisting the flag stops a rotation or process restore from importing the same bytes a
    // second time.
    outState.putBoolean(PERSONAL_LIST_ALREADY_IMPORTED, personalListAlreadyImported);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Falls back to false when the bundle has no such key.
    personalListAlreadyImported = savedInstanceState.getBoolean(PERSONAL_LIST_ALREADY_IMPORTED, false);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    // Applies the locale kept in the preferences to the base configuration before any string
    // resources are read below.
    final Configuration configuration = getBaseContext().getResources().getConfiguration();
    DraleraApplication.forceLocale(this, getPreferences(), configuration);
    switch (requestCode)
    {
    case (CREATE_NEW_PERSONAL_LIST_REQUEST_CODE):
    {
      if (resultCode == RESULT_OK)
      {
        // The new list's name comes back under "personalListName", and the source name comes back
        // under the same key that was passed in when the duplication started.
        final String newPersonalListName = data.getStringExtra("personalListName");
        final String duplicatedPersonalListName = data.getStringExtra(DUPLICATED_PERSONALLIST_NAME);
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The copy runs in a guarded command that gets the progress dialog plus a failure message
        // naming the new list and a failure toast resource.
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Could not duplicate the personal list to the one with with name '" + newPersonalListName + "'",
            R.string.toast_actionFailure, progressDialog)
        {

          @Override
          protected void runGuardedDialog() throws Exception
          {
            // Both lists are looked up by name within the current store. Only the new list is
            // checked, so its absence aborts with IllegalStateException before anything is copied.
            final PersonalList duplicatedPersonalList = DraleraServices.getInstance().getPersonalListByName(duplicatedPersonalListName,
                StoreChooserActivity.getStoreUID(getPreferences()));
            final PersonalList newPersonalList = DraleraServices.getInstance().getPersonalListByName(newPersonalListName,
                StoreChooserActivity.getStoreUID(getPreferences()));
            if (newPersonalList == null)
            {
              throw new IllegalStateException("Cannot find the personal list with name '" + newPersonalListName + "'");
            }
            final FavoriteProducts favoriteProducts = DraleraServices.getInstance().getFavoriteProducts();
            // Copies the items from the source list into the newly created list.
            favoriteProducts.copyItems(duplicatedPersonalList, newPersonalList);
            // The confirmation is posted to the UI thread. OK opens the new list's detail screen,
            // and Cancel only closes the dialog.
            runOnUiThread(new Runnable()
            {

              public void run()
              {
                new AlertDialog.Builder(PersonalListGalleryActivity.this).setTitle(getTitle())
                    .setMessage(R.string.OrderConfirmation_dialogMessage_personalListCreated)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {

                      public void onClick(DialogInterface dialog, int which)
                      {
                        startActivity(new Intent(getApplicationContext(), PersonalListDetailActivity.class).putExtra(
                            "personalListName", newPersonalList.getName()));
                      }

                    }).setNegativeButton(android.R.string.cancel, null).show();
              }
            });
          }
        });
      }
      break;
    }
    default:
    {
      break;
    }
    }
    // The superclass is called after the switch for every request code, whatever the result.
    super.onActivityResult(requestCode, resultCode, data);
  }

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // Reload listener for this class that also listens for a list-item change action.
    return new AppPublics.ReloadBroadcastListener(getClass())
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = super.getIntentFilter();
        // Item changes only need the cards redrawn, so this extra action is handled without
        // fetching the lists again.
        intentFilter.addAction("personaListItemChangedAction");
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        // A changed item only redraws the cards from the lists already in memory. Any other action
        // goes to the base listener.
        if ("personaListItemChangedAction".equals(intent.getAction()))
        {
          ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
        }
        else
        {
          super.onReceive(intent);
        }
      }

      @Override
      protected void onReload()
      {
        // A reload fetches the lists again and then notifies the adapter so that the cards are
        // rebuilt.
        refreshBusinessObjectsAndDisplay(true, new Runnable()
        {

          public void run()
          {
            ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
          }
        }, false);
      }
    };
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    // Inflating the layout again gives new views, so the holder cache is also recreated to drop
    // holders bound to the old views.
    setContentView(R.layout.personal_list_gallery);
    galleryBlock = findViewById(R.id.galleryBlock);
    gallery = (Gallery) findViewById(R.id.personal_list_gallery_gallery);
    pageView = (PageView) findViewById(R.id.pageView);
    emptyGallery = findViewById(R.id.emptyGallery);
    newList = (Button) findViewById(R.id.button_add_new_list);
    mMapGalleryViews = new SparseArray<GalleryViewHolder>();
  }

  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    // With a forced synchronization pending, a blocking dialog is posted to the UI thread unless
    // one is already showing.
    if (getForcePersonalListSynchronization(getPreferences()) == true)
    {
      // Reduces to "no dialog yet, or the last one is no longer showing", which stops a second
      // dialog from being stacked on top.
      if (mainProgressDialog == null || (mainProgressDialog != null && mainProgressDialog.isShowing() == false))
      {
        runOnUiThread(new Runnable()
        {

          public void run()
          {
            mainProgressDialog = new ProgressDialog(PersonalListGalleryActivity.this);
            mainProgressDialog.setMessage(PersonalListGalleryActivity.this.getString(R.string.working));
            mainProgressDialog.setIndeterminate(true);
            mainProgressDialog.setCancelable(false);
            mainProgressDialog.show();
          }
        });
      }
    }
    try
    {
      // Copying into an ArrayList gives a list that the sort below can reorder without touching
      // the collection returned by the service.
      personalLists = new ArrayList<PersonalList>(DraleraServices.getInstance().getPersonalLists(attemptSynchronization, true,
          StoreChooserActivity.getStoreUID(getPreferences())));
      // The forced-sync preference is cleared only after a fetch that synchronized and succeeded.
      // The field is then reset so later reloads do not synchronize unless asked again.
      if (attemptSynchronization == true)
      {
        PersonalListGalleryActivity.setForcePersonalListSynchronization(getPreferences(), false);
      }
      attemptSynchronization = false;
    }
    catch (Exception exception)
    {
      // Any failure, whether network or parsing, reaches the framework as
      // BusinessObjectUnavailableException.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    // Sorts by creation date, newest first. For example, if list A was created after list B, then
    // compare(A, B) returns -1 and A comes before B.
    Collections.sort(personalLists, new Comparator<PersonalList>()
    {

      @Override
      public int compare(PersonalList object1, PersonalList object2)
      {
        int result = 0;
        Date date1 = null;
        Date date2 = null;
        try
        {
          date1 = ToolsClass.veryLongDateFormat.parse(object1.getCreationDate());
          date2 = ToolsClass.veryLongDateFormat.parse(object2.getCreationDate());
        }
        catch (ParseException exception)
        {
          if (log.isErrorEnabled())
          {
            log.error("An error occurred while parsing a personal list creation date", exception);
          }
          // If either date cannot be parsed, the error is logged and the pair counts as equal (0),
          // so the sort still completes.
          return result;
        }
        if (date1.getTime() > date2.getTime())
        {
          result = -1;
        }
        else if (date1.getTime() < date2.getTime())
        {
          result = 1;
        }
        return result;
      }
    });
  }

  public void onFulfillDisplayObjects()
  {
    // The adapter reads personalLists directly, and each item id is simply its position.
    gallery.setAdapter(new BaseAdapter()
    {

      public int getCount()
      {
        return personalLists.size();
      }

      public Object getItem(int index)
      {
        return personalLists.get(index);
      }

      public long getItemId(int index)
      {
        return index;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        int galleryItemWidth;
        int lineSeparatorWidth;
        // getView can run again after a configuration change, so the cache is created here if it
        // is still missing.
        if (mMapGalleryViews == null)
        {
          mMapGalleryViews = new SparseArray<GalleryViewHolder>();
        }
        // Holders are cached by position and convertView is ignored, so each position keeps its
        // own inflated card and sizing work is done only once per position.
        GalleryViewHolder galleryViewHolder = mMapGalleryViews.get(position);
        if (galleryViewHolder == null)
        {
          galleryViewHolder = new GalleryViewHolder();
          galleryViewHolder.completeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.personal_list_gallery_item, null);
          galleryViewHolder.titleTextView = (TextView) galleryViewHolder.completeView.findViewById(R.id.personal_list_title);
          galleryViewHolder.contentTextView = (TextView) galleryViewHolder.completeView.findViewById(R.id.personal_list_content);
          galleryViewHolder.dateTextView = (TextView) galleryViewHolder.completeView.findViewById(R.id.personal_list_date);
          // Applies the fonts
          galleryViewHolder.titleTextView.setTypeface(DraleraApplication.markerFeltFont);
          galleryViewHolder.contentTextView.setTypeface(DraleraApplication.markerFeltFont);

          // Computes the item width from the device's display width
          galleryItemWidth = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.personListGalleryHorizontalPadding);

          // The line separator spans on the item width minus its horizontal padding
          lineSeparatorWidth = galleryItemWidth - galleryViewHolder.completeView.getPaddingLeft() - galleryViewHolder.completeView.getPaddingRight();

          // Retrieves the separator and stretches it to the maximum
          galleryViewHolder.separatorDrawable = getResources().getDrawable(R.drawable.personal_list_gallery_separator);
          // ImageSpan draws its drawable within the drawable's bounds, so the width is set here
          // once per card. Continuing the example, 20 px of left and right padding leaves a 400 px
          // separator.
          galleryViewHolder.separatorDrawable.setBounds(0, 0, lineSeparatorWidth, galleryViewHolder.separatorDrawable.getIntrinsicHeight());

          // Adjust the view size
          galleryViewHolder.completeView.setLayoutParams(new Gallery.LayoutParams(galleryItemWidth, ViewGroup.LayoutParams.FILL_PARENT));

          // Only the creation step is cached. Title, date and content below are rewritten on every
          // call, so changes to a list show up after notifyDataSetChanged.
          mMapGalleryViews.put(position, galleryViewHolder);
        }
        final PersonalList personalList = personalLists.get(position);
        galleryViewHolder.titleTextView.setText(personalList.getName());
        galleryViewHolder.dateTextView.setText(ToolsClass.formatLongDateFromRaw(personalList.getCreationDate()));
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Items are shown in their manual order; the second argument is not needed for that
        // method.
        final List<LineItem> lineItems = personalList.sort(AbstractPersonalList.SortingMethod.Manual, null);
        for (LineItem lineItem : lineItems)
        {
          // Each item adds a tiny 3 px space line as vertical spacing, then the name line, then a
          // line whose single space is replaced by the separator image.
          ssb.append(" ").setSpan(new AbsoluteSizeSpan(3), ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          ssb.append("\n");
          String displayName = getString(R.string.PersonalListGallery_item, lineItem.getDisplayName());
          ssb.append(displayName);
          if (lineItem.isStruck() == true)
          {
            // The strikethrough covers only the item's display name, measured back from the
            // current end of the builder by the name's length.
            ssb.setSpan(new StrikethroughSpan(), ssb.length() - displayName.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          ssb.append("\n");
          ssb.append(" ");
          // Exactly the one appended space is covered, so the separator drawable is drawn in its
          // place on the baseline.
          ssb.setSpan(new ImageSpan(galleryViewHolder.separatorDrawable, ImageSpan.ALIGN_BASELINE), ssb.length() - " ".length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          ssb.append("\n");
        }
        galleryViewHolder.contentTextView.setText(ssb);
        return galleryViewHolder.completeView;
      }
    });
    gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {

      public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
      {
        // Keeps the pager's highlighted dot on the selected card.
        pageView.setSelection(position);
      }

      public void onNothingSelected(AdapterView<?> adapter)
      {

      }
    });
    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
      {
        // The detail screen is opened for a result, but this request code needs no handling when
        // it returns.
        startActivityForResult(new Intent(getApplicationContext(), PersonalListDetailActivity.class).putExtra(
            "personalListName", personalLists.get(position).getName()), FROM_GALLERY_REQUEST_CODE);
      }
    });
    newList.setOnClickListener(this);
    newList.setVisibility(View.VISIBLE);
    // The flag is set before the refresh so that this first load asks the service to synchronize.
    attemptSynchronization = true;
    refreshBusinessObjectsAndDisplay();
    byte[] importedPersonalListBytes = getIntent().getByteArrayExtra(PersonalListGalleryActivity.IMPORTED_PERSONAL_LIST_BYTES);
    // Imports only when the intent carries bytes and this activity state has not imported them
    // yet.
    if (importedPersonalListBytes != null && personalListAlreadyImported == false)
    {
      // Lists are capped at 10. The duplicate command and the new-list button check the same
      // limit.
      if (personalLists.size() >= 10)
      {
        showTooManyPersonalListsDialog();
      }
      else
      {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Could not import the personal list",
            R.string.PersonalList_toast_personalListImportFailure, progressDialog)
        {

          @Override
          protected void runGuardedDialog() throws Exception
          {
            final InputStream inputStream = new ByteArrayInputStream(importedPersonalListBytes);
            // Only the first list of the payload is imported; an empty payload makes get(0) throw
            // inside the guarded command.
            final List<SrvPersonalList> importedPersonalLists = DraleraServices.deserializeOutputMessageJson(inputStream, SrvOutGetPersonalList.class)
                .getLists();
            final SrvPersonalList importedPersonalList = importedPersonalLists.get(0);
            // The id is reset to 0 and a fresh random UID is set, so the imported list cannot
            // clash with an existing one.
            importedPersonalList.setID(0);
            // Generates a random UID for the imported list
            importedPersonalList.setUID(UUID.randomUUID().toString());
            String newListName = importedPersonalList.getName();
            int indexRenamed = 1;
            // Appends a rising counter to the original name until no list has that name. For
            // example, if "Groceries" and "Groceries (1)" exist, the import gets "Groceries (2)".
            while (findListName(personalLists, newListName))
            {
              newListName = importedPersonalList.getName() + " (" + (indexRenamed++) + ")";
            }
            importedPersonalList.setName(newListName);
            // Null item fields are filled with defaults before the list is converted and stored.
            RepairPersonalList(importedPersonalList);
            DraleraServices.getInstance().addPersonalList(StoreChooserActivity.getStoreUID(getPreferences()), new PersonalList(importedPersonalList));
            // Marks the bytes as consumed, asks the next fetch to synchronize, and broadcasts a
            // reload so that the gallery shows the new list.
            personalListAlreadyImported = true;
            attemptSynchronization = true;
            AppPublics.ReloadBroadcastListener.broadcastReload(getApplicationContext(), PersonalListGalleryActivity.class, null);
            runOnUiThread(new Runnable()
            {

              @Override
              public void run()
              {
                Toast.makeText(PersonalListGalleryActivity.this, R.string.PersonalList_toast_personalListImportSuccess, Toast.LENGTH_SHORT).show();
              }
            });
          }
        });
      }
    }
  }

  /**
   * Returns true as soon as a list in personalLists has exactly this name. The comparison is
   * case-sensitive, and an empty list gives false.
   */
  public boolean findListName(final List<PersonalList> thePersonalLists, final String nameToFind)
  {
    for (PersonalList aPersonalList : personalLists)
    {
      if (aPersonalList.getName().equals(nameToFind) == true)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Replaces null fields in each imported item: IsAvailable becomes true, the discount amount and
   * points become zero, and all text fields become empty strings.
   */
  protected void RepairPersonalList(SrvPersonalList importedPersonalList)
  {
    // Replaces the missing fields of the items with default values
    for (SrvLineItem li : importedPersonalList.Items)
    {
      if (li.IsAvailable == null)
      {
        li.IsAvailable = true;
      }
      if (li.AnyCategory == null)
      {
        li.AnyCategory = "";
      }
      if (li.Brand == null)
      {
        li.Brand = "";
      }
      if (li.Comment == null)
      {
        li.Comment = "";
      }
      if (li.DiscountAmount == null)
      {
        li.DiscountAmount = 0.0;
      }
      if (li.DiscountNbPoints == null)
      {
        li.DiscountNbPoints = 0;
      }
      if (li.DiscountPromo == null)
      {
        li.DiscountPromo = "";
      }
      if (li.DiscountPromoPoint == null)
      {
        li.DiscountPromoPoint = "";
      }
      if (li.DisplayName == null)
      {
        li.DisplayName = "";
      }
      if (li.ImageUrl == null)
      {
        li.ImageUrl = "";
      }
      if (li.SubBrand == null)
      {
        li.SubBrand = "";
      }
    }
  }

  public void onSynchronizeDisplayObjects()
  {
    // A size of zero or less counts as empty.
    final boolean isEmpty = personalLists.size() <= 0;
    // The title bar's add-to-basket action gets its icon and this listener only when lists exist.
    // Otherwise -1 and a null listener are passed.
    getAggregate().getAttributes().setShowAction1(!isEmpty ? R.drawable.btn_add_product_basket : -1, !isEmpty ? this : null);
    if (isEmpty == false)
    {
      // One pager dot per list; the pager is left unchanged when there are no lists.
      pageView.setPagesCount(personalLists.size(), R.drawable.ic_pager, getResources().getDimensionPixelSize(R.dimen.personListGalleryDotEdge));
    }
    // Shows either the gallery block or the empty placeholder, never both at once.
    galleryBlock.setVisibility(isEmpty == false ? View.VISIBLE : View.GONE);
    emptyGallery.setVisibility(isEmpty == false ? View.GONE : View.VISIBLE);
    ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();

    // Closes the dialog shown during a forced synchronization once the data is displayed.
    if (mainProgressDialog != null && mainProgressDialog.isShowing() == true)
    {
      mainProgressDialog.dismiss();
    }
  }

  /**
   * Every command except home is enabled only when at least one list exists, and each one acts on
   * the gallery's selected position at the moment it runs.
   */
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
    commands.add(new StaticMenuCommand(R.string.menu_home, '1', 'h', R.drawable.ic_menu_home, new Commands.StaticEnabledExecutable()
    {

      public void run()
      {
        getAggregate().goToHomeActivity();
      }
    }));
    commands.add(new StaticMenuCommand(R.string.menu_export, '2', 'e', R.drawable.ic_menu_export, new Commands.StaticExecutable()
    {

      public void run()
      {
        new AlertDialog.Builder(PersonalListGalleryActivity.this).setItems(R.array.PersonalListGallery_share, new DialogInterface.OnClickListener()
        {

          public void onClick(DialogInterface dialog, final int which)
          {
            dialog.dismiss();
            final ProgressDialog progressDialog = new ProgressDialog(PersonalListGalleryActivity.this);
            progressDialog.setMessage(getString(R.string.working));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The selected list is read once here. Choice 0 of the share array sends it by email
            // and choice 1 sends it by SMS.
            final PersonalList personalList = personalLists.get(gallery.getSelectedItemPosition());
            if (which == 0)
            {
              // Send by email
              SmartCommands.execute(new SmartCommands.DialogGuardedCommand(PersonalListGalleryActivity.this, getString(
                  R.string.PersonalList_email_problem, personalList.getName()), R.string.toast_actionFailure, progressDialog)
              {

                @Override
                protected void runGuardedDialog() throws Exception
                {
                  // The message/rfc822 type narrows the chooser to mail apps. The list is also
                  // attached, using the signed-in user's email.
                  final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND).setType("message/rfc822");
                  emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(
                      R.string.PersonalList_emailSubject, personalList.getName()));
                  final SpannableStringBuilder stringBuilder = ToolsClass.computePersonalListMailContent(getApplicationContext(), personalList);
                  emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringBuilder);
                  ToolsClass.attachPersonalList(PersonalListGalleryActivity.this, emailIntent, personalList, SigninActivity.getEmail(getPreferences()));
                  startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.dialog_titleShare_byMail)));
                }
              });
            }
            else if (which == 1)
            {
              // Send by sms
              SmartCommands.execute(new SmartCommands.DialogGuardedCommand(PersonalListGalleryActivity.this, getString(
                  R.string.PersonalList_sms_problem, personalList.getName()), R.string.toast_actionFailure, progressDialog)
              {

                @Override
                protected void runGuardedDialog() throws Exception
                {
                  // Sends the text as an SMS through ACTION_VIEW with the mms-sms type, putting
                  // the body in the "sms_body" extra.
                  final Intent smsIntent = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms");
                  String smsMessageBody = ToolsClass.computePersonalListSmsContent(getApplicationContext(), personalList);
                  smsIntent.putExtra("sms_body", smsMessageBody);
                  startActivity(Intent.createChooser(smsIntent, getResources().getString(R.string.dialog_titleShare_bySms)));
                }
              });
            }
          }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {

          public void onClick(DialogInterface dialog, int which)
          {
            dialog.cancel();
          }
        }).show();
      }

      @Override
      public boolean isEnabled()
      {
        return personalLists != null && personalLists.size() >= 1;
      }
    }));
    commands.add(new StaticMenuCommand(R.string.delete, '3', 'd', R.drawable.ic_menu_delete, new Commands.StaticExecutable()
    {

      public void run()
      {
        new AlertDialog.Builder(PersonalListGalleryActivity.this).setTitle(getTitle()).setMessage(
            getString(R.string.PersonalListGallery_delete_list, personalLists.get(gallery.getSelectedItemPosition()).getName())).setPositiveButton(
            R.string.PersonalListGallery_list_label_delete,
            generatePositiveDialogInterface("Could not delete the personal list properly", new UnsafeRunnable()
            {

              public boolean run() throws Exception
              {
                // Deletes the list by its UID and returns true, so the confirm dialog closes and a
                // reload follows.
                DraleraServices.getInstance().deletePersonalList(personalLists.get(gallery.getSelectedItemPosition()).getUID());
                return true;
              }

            })).setNegativeButton(android.R.string.cancel, generateCancelDialogInterface()).show();
      }

      @Override
      public boolean isEnabled()
      {
        return personalLists != null && personalLists.size() >= 1;
      }
    }));
    commands.add(new StaticMenuCommand(R.string.PersonalListGallery_menu_duplicate, '4', 'c', R.drawable.ic_menu_duplicate, new Commands.StaticExecutable()
    {

      public void run()
      {
        // The same cap of 10 lists applies to duplication, which would otherwise add one more
        // list.
        if (personalLists.size() >= 10)
        {
          new AlertDialog.Builder(PersonalListGalleryActivity.this).setTitle(R.string.PersonalListDetail_cant_add_list_full_title).setMessage(
              R.string.PersonalListDetail_cant_add_list_full_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          }).show();
        }
        else
        {
          // Passes the selected list's name; onActivityResult copies its items once the new list
          // has been created.
          startActivityForResult(new Intent(getApplicationContext(), CreatePersonalListActivity.class).putExtra(DUPLICATED_PERSONALLIST_NAME,
              personalLists.get(gallery.getSelectedItemPosition()).getName()), CREATE_NEW_PERSONAL_LIST_REQUEST_CODE);
        }
      }

      @Override
      public boolean isEnabled()
      {
        return personalLists != null && personalLists.size() >= 1;
      }
    }));
    commands.add(new StaticMenuCommand(R.string.PersonalListGallery_menu_rename, '5', 'r', R.drawable.ic_menu_edit, new Commands.StaticExecutable()
    {

      public void run()
      {
        // Instantiates the dialog box
        final View view = getLayoutInflater().inflate(R.layout.personal_list_gallery_edit_personal_list_name, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_text_name);
        final PersonalList personalList = personalLists.get(gallery.getSelectedItemPosition());
        editText.setText(personalList.getName());
        new AlertDialog.Builder(PersonalListGalleryActivity.this).setTitle(getTitle()).setMessage(
            getString(R.string.PersonalListGallery_rename_list, personalList.getName())).setView(view).setPositiveButton(
            R.string.PersonalListGallery_list_label_rename,
            generatePositiveDialogInterface("Could not rename the personal list properly", new UnsafeRunnable()
            {

              public boolean run() throws Exception
              {
                final boolean result;
                final String newListName = editText.getText().toString();
                // An empty name returns false, so the dialog is shown again and nothing is
                // renamed.
                if (newListName.length() < 1)
                {
                  result = false;
                }
                else
                {
                  result = true;
                  // The name of the in-memory list is changed before the service stores the rename
                  // for the current store.
                  personalList.setName(newListName);
                  DraleraServices.getInstance().renamePersonalList(StoreChooserActivity.getStoreUID(getPreferences()), personalList);
                }
                return result;
              }
            })).setNegativeButton(android.R.string.cancel, generateCancelDialogInterface()).show();
      }

      @Override
      public boolean isEnabled()
      {
        return personalLists != null && personalLists.size() >= 1;
      }
    }));
    return commands;
  }

  @Override
  public void onClick(View view)
  {
    // Opens the basket screen for the list currently selected in the gallery.
    if (view == getAggregate().getAttributes().action1)
    {
      startActivity(new Intent(this, AddPersonalListToBasketActivity.class).putExtra("personalListName",
          personalLists.get(gallery.getSelectedItemPosition()).getName()));
    }
    else if (view == newList)
    {
      if (personalLists.size() < 10)
      {
        // Creates a new list and asks for it to open once created; this start requests no result.
        startActivity(new Intent(this, CreatePersonalListActivity.class).putExtra("openOnceCreated", true));
      }
      else
      {
        showTooManyPersonalListsDialog();
      }
    }
  }

  private void showTooManyPersonalListsDialog()
  {
    new AlertDialog.Builder(this).setTitle(R.string.PersonalListDetail_cant_add_list_full_title).setMessage(R.string.PersonalListDetail_cant_add_list_full_message).setPositiveButton(
        android.R.string.ok, new DialogInterface.OnClickListener()
        {

          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        }).show();
  }

  /**
   * Builds a confirm handler that runs the action in a guarded command behind a progress dialog. A
   * true result dismisses the dialog and broadcasts a reload, and a false result shows the dialog
   * again.
   */
  private DialogInterface.OnClickListener generatePositiveDialogInterface(final String warningMessage, final UnsafeRunnable action)
  {
    return new DialogInterface.OnClickListener()
    {

      public void onClick(final DialogInterface dialog, int which)
      {
        final ProgressDialog progressDialog = new ProgressDialog(PersonalListGalleryActivity.this);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(PersonalListGalleryActivity.this, warningMessage, R.string.toast_actionFailure,
            progressDialog)
        {

          @Override
          protected void runGuardedDialog() throws Exception
          {
            if (action.run() == true)
            {
              runOnUiThread(new Runnable()
              {

                public void run()
                {
                  dialog.dismiss();
                }
              });
              // The reload broadcast is sent from inside the command, after the dismissal has been
              // posted to the UI thread.
              AppPublics.ReloadBroadcastListener.broadcastReload(getApplicationContext(), PersonalListGalleryActivity.class, null);
            }
            else
            {
              // Shows the dialog box again when the action did not succeed
              runOnUiThread(new Runnable()
              {

                public void run()
                {
                  ((AlertDialog) dialog).show();
                }
              });
            }
          }
        });
      }
    };
  }

  private DialogInterface.OnClickListener generateCancelDialogInterface()
  {
    return new DialogInterface.OnClickListener()
    {

      public void onClick(DialogInterface dialog, int which)
      {
        dialog.cancel();
      }
    };
  }

  /**
   * Views of one gallery card, created once per position and reused each time that position is
   * drawn.
   */
  private class GalleryViewHolder
  {
    public View completeView;

    public TextView contentTextView;

    public TextView dateTextView;

    public TextView titleTextView;

    /**
     * A single drawable, sized to the card's inner width, is shared by every separator span in
     * that card.
     */
    public Drawable separatorDrawable;
  }

  public static boolean getForcePersonalListSynchronization(SharedPreferences preferences)
  {
    return preferences.getBoolean(FORCED_SYNCHRONIZATION_PREFERENCE_KEY, false);
  }

  public static void setForcePersonalListSynchronization(SharedPreferences preferences, boolean isForced)
  {
    // commit() writes the preference synchronously, so the value is stored before the next load
    // reads it.
    preferences.edit().putBoolean(FORCED_SYNCHRONIZATION_PREFERENCE_KEY, isForced).commit();
  }

  /**
   * An action that may throw and reports success; false tells the confirm handler to show its
   * dialog again.
   */
  interface UnsafeRunnable
  {

    boolean run() throws Exception;

  }

}
