/*
 * Drives an editable view of one personal list, letting the user check line items and then delete,
 * move or copy them, or reorder them by drag and drop. Each row click flips the wrapper's own
 * checked flag and broadcasts a selection intent; the activity receives it and feeds the
 * multi-selection handler, whose count drives the footer button labels. When nothing is checked,
 * the delete, move and copy actions apply to every line item of the list. Moving or copying into a
 * list that does not exist yet goes through CreatePersonalListActivity and comes back through
 * onActivityResult. Work that changes lists runs inside guarded commands, and dialogs and button
 * updates are posted with runOnUiThread.
 */
package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.droid4me.ui.SimpleWrappedListView;
import com.talvovel.droid4me.ui.WrappedListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lu.dralera.bo.LineItem;
import lu.dralera.bo.v2.FavoriteProducts;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.widget.ManualSortListView;
import lu.dralera.ws.DraleraServices;

/**
 * Extends the read-only detail screen and adds checkable, sortable rows plus bulk actions,
 * listening for the selection broadcasts that its own row wrappers send.
 */
public final class PersonalListEditionActivity
    extends PersonalListDetailActivity
    implements AppPublics.MultiSelectionHandler.OnMultiSelectionChanged<String>
{

  /**
   * Request codes passed to startActivityForResult so that onActivityResult can tell whether the
   * newly created list should receive a move or a copy.
   */
  private final static int CREATE_NEW_PERSONAL_LIST_AND_MOVE_REQUEST_CODE = 0;

  private final static int CREATE_NEW_PERSONAL_LIST_AND_COPY_REQUEST_CODE = 1;

  /**
   * Tracks the ids of the checked line items, filled from the selection broadcasts and read to
   * decide which items the bulk actions handle.
   */
  private final AppPublics.MultiSelectionHandler<String> multiSelectionHandler = new AppPublics.MultiSelectionHandler<String>();

  /**
   * Loaded in retrieveBusinessObjects and used only for copying line items between lists.
   */
  private FavoriteProducts favoriteProducts;

  private Button delete;

  private Button move;

  private Button copy;

  /**
   * Handles the return from CreatePersonalListActivity by moving or copying the handled line items
   * into the new list; any other request code goes to the parent class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The locale is forced again before anything is shown, so that the strings of the dialogs
    // below use the application's chosen language rather than the system one.
    final Configuration configuration = this.getBaseContext().getResources().getConfiguration();
    DraleraApplication.forceLocale(this, this.getPreferences(), configuration);
    switch (requestCode)
    {
    // Both codes share one path; only the isMove flag computed below differs. A cancelled or
    // failed creation falls through to break and does nothing.
    case CREATE_NEW_PERSONAL_LIST_AND_MOVE_REQUEST_CODE:
    case CREATE_NEW_PERSONAL_LIST_AND_COPY_REQUEST_CODE:
      if (resultCode == Activity.RESULT_OK)
      {
        final boolean isMove = requestCode == CREATE_NEW_PERSONAL_LIST_AND_MOVE_REQUEST_CODE;
        // Let's show a progress dialog while performing the move/copy operation
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.working));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The created list is passed back by name only, so it is fetched again below by that name
        // for the current store.
        final String newPersonalListName = data.getStringExtra("personalListName");
        SmartCommands
            .execute(new SmartCommands.DialogGuardedCommand(
                this,
                "Could not move/copy the line items to the new personal list with name '" + newPersonalListName + "'",
                R.string.toast_actionFailure, progressDialog)
            {

              @Override
              protected void runGuardedDialog()
                  throws Exception
              {
                // The store UID from the preferences narrows the lookup, so a list with the same
                // name in another store is not picked.
                final PersonalList newPersonalList = DraleraServices.getInstance().getPersonalListByName(
                    newPersonalListName, StoreChooserActivity.getStoreUID(getPreferences()));
                // Uses the line items which are currently selected in the activity, or all of them when none is
                // selected
                final List<String> handledLineItemIds;
                // An empty selection means that the whole list is handled, so lineItemIds is used
                // as is.
                if (multiSelectionHandler.getSelectedObjects().size() == 0)
                {
                  handledLineItemIds = lineItemIds;
                }
                else
                {
                  handledLineItemIds = multiSelectionHandler.getSelectedObjects();
                }
                // A move changes the current list, so a change broadcast is sent and the display
                // refreshed; a copy leaves the current list as it was.
                if (isMove)
                {
                  personalList.moveLineItemsTo(newPersonalList, handledLineItemIds);
                  PersonalListEditionActivity.this.sendBroadcast(new Intent(
                      "personaListItemChangedAction").putExtra("businessObject", personalListName));
                  refreshBusinessObjectsAndDisplay();
                }
                else
                {
                  // The copy goes through the favorite products rather than through the personal
                  // list, with both the source and the target list passed in.
                  favoriteProducts.copyLineItemsTo(personalList, newPersonalList, handledLineItemIds);
                }
                // The result dialog is posted to the UI thread whichever thread runs the guarded
                // body; its positive button opens the new list and closes this screen.
                runOnUiThread(new Runnable()
                {

                  public void run()
                  {
                    final int messageResId = isMove ? R.string.PersonalListEdition_dialogMessage_personalListAddition
                        : R.string.PersonalListEdition_dialogMessage_personalListShift;
                    new AlertDialog.Builder(PersonalListEditionActivity.this)
                        .setTitle(R.string.PersonalListEdition_dialogTitle_personalListAddition)
                        .setMessage(PersonalListEditionActivity.this.getString(messageResId, newPersonalList.getName()))
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {

                          public void onClick(DialogInterface dialog, int which)
                          {
                            dialog.cancel();
                          }
                        })
                        .setPositiveButton(R.string.PersonalListEdition_dialogButton_seePersonalList,
                            new DialogInterface.OnClickListener()
                            {

                              public void onClick(DialogInterface dialog, int which)
                              {
                                dialog.dismiss();
                                startActivity(new Intent(getApplicationContext(), PersonalListDetailActivity.class)
                                    .putExtra("personalListName", newPersonalListName));
                                finish();
                              }
                            }).show();
                  }
                });
                // Unchecks every row and resets the selection and button labels after either a
                // move or a copy.
                clearAllSelectedItems();
              }
            });
      }
      break;
    default:
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Registers for the selection action that CheckableLineItemWrapper broadcasts on each row click.
   */
  @Override
  public IntentFilter getIntentFilter()
  {
    return new IntentFilter(AppPublics.MultiSelectionHandler.SELECTION_ACTION);
  }

  /**
   * The parent handles the intent first, then the selection handler gets it with this activity as
   * the listener for selection changes.
   */
  @Override
  public void onReceive(Intent intent)
  {
    super.onReceive(intent);
    multiSelectionHandler.onSelection(intent, this);
  }

  /**
   * Supplies a ManualSortListView instead of a plain ListView so that rows can be dragged by their
   * handle and reordered.
   */
  @Override
  public WrappedListView<SmartAdapters.BusinessViewWrapper<?>, ListView, View> computeWrappedListView()
  {
    return new SimpleWrappedListView<SmartAdapters.BusinessViewWrapper<?>, View>(this, this)
    {

      @Override
      protected ListView computeListView(Activity activity)
      {
        // Row heights come from the same dimension resource, and R.id.handle names the view inside
        // each row that starts a drag.
        final ManualSortListView listView = new ManualSortListView(activity, null);
        listView.initialize(-1, getResources().getDimensionPixelSize(R.dimen.personListEditionLineItemHeight),
            getResources().getDimensionPixelSize(R.dimen.personListEditionLineItemHeight), R.id.handle,
            R.color.dragndrop_background);
        // On a drop, the two wrappers are swapped in memory, the list is redrawn, and the same
        // swap is applied to the stored personal list.
        listView.setDropListener(new ManualSortListView.DropListener()
        {

          public void drop(int previousPosition, int newPosition)
          {
            if (previousPosition != newPosition)
            {
              // The target index is shifted up by one when the dragged row is not the last one and
              // the drop lands strictly inside the list; with five wrappers, dragging row 1 onto 3
              // makes newPosition 4, so wrappers 1 and 4 swap.
              if (previousPosition != wrappers.size() - 1 && newPosition > 0 && newPosition < wrappers.size() - 1)
              {
                newPosition++;
              }
              // This is a swap of two entries, not a shift of the ones between them, and
              // personalList.switchLineItems below gets the same two indices.
              final SmartAdapters.BusinessViewWrapper<?> previousWrapper = wrappers.get(previousPosition);
              final SmartAdapters.BusinessViewWrapper<?> newWrapper = wrappers.get(newPosition);
              wrappers.set(previousPosition, newWrapper);
              wrappers.set(newPosition, previousWrapper);
              ((BaseAdapter) ((HeaderViewListAdapter) getListView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
              getListView().invalidateViews();

              // The model is changed only after the display, and then a change broadcast names
              // this list so that other screens can reload it.
              personalList.switchLineItems(previousPosition, newPosition);
              // Sends a "Change in personal lists action"
              sendBroadcast(new Intent("personaListItemChangedAction").putExtra("businessObject",
                  personalListName));
            }
          }
        });
        listView.setRemoveListener(new ManualSortListView.RemoveListener()
        {
          public void remove(int which)
          {
          }
        });

        return listView;
      }
    };
  }

  /**
   * The footer holding the three action buttons is inflated here, so the button fields stay null
   * until this step has run.
   */
  @Override
  protected void onRetrieveDisplayObjectsCustom()
  {
    final View footerView = LayoutInflater.from(this).inflate(R.layout.personal_list_edition_footer, null);
    delete = (Button) footerView.findViewById(R.id.delete);
    move = (Button) footerView.findViewById(R.id.move);
    copy = (Button) footerView.findViewById(R.id.copy);
    // Adding a footer makes the ListView wrap its adapter in a HeaderViewListAdapter, which is why
    // the drop listener unwraps the adapter before notifying it.
    getWrappedListView().addHeaderFooterView(false, true, footerView);
  }

  /**
   * Only the favorite products are loaded here; the list and its line items come from the parent
   * class.
   */
  @Override
  protected void retrieveBusinessObjects()
  {
    favoriteProducts = DraleraServices.getInstance().getFavoriteProducts();
  }

  /**
   * Builds every row as a checkable, enabled and sortable wrapper, and checks rows whose line item
   * is struck.
   */
  @Override
  protected SmartAdapters.BusinessViewWrapper<?> computeLineItemWrapper(LineItem lineItem)
  {
    // A struck line item starts checked, and it is also put into the selection handler so the
    // footer count matches the checked rows.
    if (lineItem.isStruck())
    {
      multiSelectionHandler.setSelection(lineItem.getLineItemId(), true);
    }
    return new CheckableLineItemWrapper(lineItem, lineItem.isStruck(), true, true);
  }

  /**
   * Listeners are attached only once the buttons exist, and the labels are set from the selection
   * count, which may already include struck items.
   */
  @Override
  protected void onFulfillDisplayObjectsCustom()
  {
    delete.setOnClickListener(this);
    move.setOnClickListener(this);
    copy.setOnClickListener(this);
    updateBottomActionButtons(multiSelectionHandler.getSelectedCount());
  }

  @Override
  protected void onSynchronizeDisplayObjectsCustom()
  {
  }

  public List<StaticMenuCommand> getMenuCommands()
  {
    return null;
  }

  /**
   * Bottom button handler: works out the handled line items, then confirms a delete or asks for
   * the target list of a move or copy.
   */
  public void onClick(View view)
  {
    if (view == delete || view == move || view == copy)
    {
      // Uses the line items which are currently selected in the activity, or all of them when none is selected
      final List<String> handledLineItemIds;
      if (multiSelectionHandler.getSelectedObjects().size() == 0)
      {
        handledLineItemIds = lineItemIds;
      }
      else
      {
        handledLineItemIds = multiSelectionHandler.getSelectedObjects();
      }
      // With an empty list and no selection there is nothing to act on, so no dialog is shown.
      if (handledLineItemIds.size() < 1)
      {
        // There is nothing to handle
        return;
      }

      // Deletion asks for confirmation first; the removal itself runs in a guarded command that
      // shows a failure toast if it throws.
      if (view == delete)
      {
        new AlertDialog.Builder(this)
            .setTitle(getTitle())
            .setMessage(getString(R.string.PersonalListEdition_dialogMessage_personalListRemoval, personalListName))
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {

              public void onClick(DialogInterface dialog, int which)
              {
                dialog.cancel();
              }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {

              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                SmartCommands.execute(new SmartCommands.SimpleGuardedCommand(PersonalListEditionActivity.this,
                    "Could not delete properly some line items from personal list with name '" + personalListName + "'",
                    R.string.toast_actionFailure)
                {

                  @Override
                  protected void runGuarded()
                      throws Exception
                  {
                    // After the removal the selection is cleared and the buttons go back to their
                    // "all" labels, since the removed ids can no longer be selected.
                    personalList.removeLineItems(handledLineItemIds);
                    multiSelectionHandler.clearSelection();
                    runOnUiThread(new Runnable()
                    {

                      public void run()
                      {
                        updateBottomActionButtons(0);
                      }
                    });
                    sendBroadcast(new Intent("personaListItemChangedAction").putExtra("businessObject",
                        personalListName));
                    refreshBusinessObjectsAndDisplay();
                  }
                });
              }
            }).show();
      }
      else if (view == move || view == copy)
      {
        // One slot per known list: the current list is skipped below, and the spare last slot
        // becomes the "create new list" entry.
        final String[] labels = new String[personalLists.size()];
        final List<PersonalList> availablePersonalLists = new ArrayList<PersonalList>();
        int index = 0;
        // PRIMARY strength makes the ordering ignore case and accents, so names such as "apple"
        // and "Apple" sort together.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        // A copy is sorted so that the order of the shared personalLists field stays as it is.
        final List<PersonalList> duplicatedPersonalLists = new ArrayList<PersonalList>(personalLists);
        Collections.sort(duplicatedPersonalLists, new Comparator<PersonalList>()
        {

          public int compare(PersonalList object1, PersonalList object2)
          {
            return collator.compare(object1.getName(), object2.getName());
          }
        });
        // Labels and availablePersonalLists are filled in step, so a label index is also the index
        // of its list in availablePersonalLists.
        for (PersonalList aPersonalList : duplicatedPersonalLists)
        {
          if (!aPersonalList.getUID().equals(personalList.getUID()))
          {
            labels[index] = aPersonalList.getName();
            availablePersonalLists.add(aPersonalList);
            index++;
          }
        }
        // With four lists, including the current one, the other three take indices 0 to 2 and
        // index 3 is "create new list".
        labels[labels.length - 1] = this.getString(R.string.create_new_list);
        // An AtomicInteger is used because the anonymous click listeners need a final holder whose
        // value they can change; the first entry is preselected.
        final AtomicInteger selectedPersonalListIndex = new AtomicInteger(0);
        new AlertDialog.Builder(this)
            .setTitle(getTitle())
            .setSingleChoiceItems(labels, selectedPersonalListIndex.get(), new DialogInterface.OnClickListener()
            {

              public void onClick(DialogInterface dialog, int which)
              {
                selectedPersonalListIndex.set(which);
              }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {

              public void onClick(DialogInterface dialog, int which)
              {
                dialog.cancel();
              }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {

              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                // The last index is the "create new list" entry, so the request code alone tells
                // onActivityResult whether to move or copy.
                if (selectedPersonalListIndex.get() == labels.length - 1)
                {
                  // Should create a new personal list and then perform the move or copy, depending on the case
                  startActivityForResult(new Intent(getApplicationContext(), CreatePersonalListActivity.class),
                      view == move ? CREATE_NEW_PERSONAL_LIST_AND_MOVE_REQUEST_CODE
                          : CREATE_NEW_PERSONAL_LIST_AND_COPY_REQUEST_CODE);
                }
                else
                {
                  // Any other index points straight into availablePersonalLists, which matches the
                  // label order.
                  final PersonalList targetPersonalList = availablePersonalLists.get(selectedPersonalListIndex.get());
                  // Let's perform the move or copy directly
                  final String movedToPersonalListName = targetPersonalList.getName();
                  SmartCommands.execute(new SmartCommands.SimpleGuardedCommand(PersonalListEditionActivity.this,
                      "Could not copy/move properly some line items from personal list with name '" + personalListName
                          + "' to the personal list with name '" + movedToPersonalListName,
                      R.string.toast_actionFailure)
                  {

                    @Override
                    protected void runGuarded()
                        throws Exception
                    {
                      // Same move or copy split as in onActivityResult, but with a target list
                      // that already exists.
                      if (view == move)
                      {
                        personalList.moveLineItemsTo(targetPersonalList, handledLineItemIds);
                      }
                      else
                      {
                        favoriteProducts.copyLineItemsTo(personalList, targetPersonalList, handledLineItemIds);
                      }
                      // The handler's selection is cleared here; for a copy, clearAllSelectedItems
                      // below also unchecks the rows.
                      multiSelectionHandler.clearSelection();
                      runOnUiThread(new Runnable()
                      {

                        public void run()
                        {
                          final int messageResId = view == move ? R.string.PersonalListEdition_dialogMessage_personalListMoved
                              : R.string.PersonalListEdition_dialogMessage_personalListShift;
                          new AlertDialog.Builder(PersonalListEditionActivity.this)
                              .setTitle(getTitle())
                              .setMessage(PersonalListEditionActivity.this.getString(messageResId,
                                  targetPersonalList.getName()))
                              .setNegativeButton(android.R.string.ok, null)
                              .setPositiveButton(getString(R.string.ProductDetail_product_added_view_list_button),
                                  new DialogInterface.OnClickListener()
                                  {

                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                      dialog.dismiss();
                                      startActivity(new Intent(PersonalListEditionActivity.this,
                                          PersonalListDetailActivity.class).putExtra(
                                          "personalListName", targetPersonalList.getName()));
                                      finish();
                                    }
                                  }).show();
                          updateBottomActionButtons(0);
                        }
                      });
                      // A move changes both lists, so each one gets its own change broadcast
                      // before this screen reloads; a copy only needs the checkmarks reset.
                      if (view == move)
                      {
                        // Sends a "Change in personal lists action" for both personal lists
                        sendBroadcast(new Intent("personaListItemChangedAction").putExtra(
                            "businessObject", targetPersonalList.getName()));
                        sendBroadcast(new Intent("personaListItemChangedAction").putExtra(
                            "businessObject", personalListName));
                        refreshBusinessObjectsAndDisplay();
                      }
                      else
                      {
                        clearAllSelectedItems();
                      }
                    }
                  });
                }
              }
            }).show();
      }
    }
  }

  /**
   * Called with the full list of selected ids, whose size becomes the count shown on the buttons.
   */
  public void onSelectionChanged(boolean previouslyAtLeastOneSelected, boolean atLeastOneSelected,
      List<String> selectedObjects)
  {
    final int checkedLineItemsCount = selectedObjects.size();
    updateBottomActionButtons(checkedLineItemsCount);
  }

  /**
   * Must run after onRetrieveDisplayObjectsCustom, because it dereferences the three button fields
   * set there.
   */
  private void updateBottomActionButtons(int checkedLineItemsCount)
  {
    // Zero means the "all" labels, matching the rule that an empty selection handles every line
    // item; a count of 3 formats the "N" strings with 3.
    if (checkedLineItemsCount <= 0)
    {
      delete.setText(R.string.PersonalListEdition_deleteAll);
      move.setText(R.string.PersonalListEdition_moveAll);
      copy.setText(R.string.PersonalListEdition_copyAll);
    }
    else
    {
      delete.setText(getString(R.string.PersonalListEdition_deleteN, checkedLineItemsCount));
      move.setText(getString(R.string.PersonalListEdition_moveN, checkedLineItemsCount));
      copy.setText(getString(R.string.PersonalListEdition_copyN, checkedLineItemsCount));
    }
  }

  /**
   * Resets the whole selection: the model flags right away, the list display, the handler and the
   * labels on the UI thread.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void clearAllSelectedItems()
  {
    // The raw cast works because computeLineItemWrapper builds every line item row as a
    // CheckableLineItemWrapper.
    final List<CheckableLineItemWrapper> wrappersList = (List<CheckableLineItemWrapper>) (List) getWrappedListView()
        .getFilteredObjects();
    for (CheckableLineItemWrapper wrapper : wrappersList)
    {
      wrapper.checked = false;
    }
    // The adapter refresh and the button changes touch views, so they are posted to the UI thread
    // because this method is also called from guarded commands.
    runOnUiThread(new Runnable()
    {

      public void run()
      {
        getWrappedListView().notifyDataSetChanged(false);
        multiSelectionHandler.clearSelection();
        updateBottomActionButtons(0);
      }
    });
  }

  /**
   * View holder for a real line item row: the edit control is hidden, and the drag handle is shown
   * only when the row is sortable.
   */
  private static final class CheckableLineItemAttributes
      extends PersonalListDetailActivity.LineItemAttributes
  {

    private final ImageView checkBox;

    public CheckableLineItemAttributes(View view, boolean sortable)
    {
      super(view);
      this.checkBox = (ImageView) view.findViewById(R.id.checkBox);
      this.edit.setVisibility(View.GONE);
      view.findViewById(R.id.handle).setVisibility(sortable ? View.VISIBLE : View.GONE);
    }

    public void update(Handler handler, int activityHashCode, LineItem lineItem, boolean withProductImage,
        CheckableLineItemWrapper wrapper)
    {
      // The product image flag from the caller is passed through, and the check icon then follows
      // the wrapper's current flag.
      super.update(handler, activityHashCode, true, lineItem, withProductImage, false);
      updateCheckState(wrapper.checked);
    }

    /**
     * Swaps the check drawable in place, so a click can update one row without rebuilding it.
     */
    public void updateCheckState(boolean checked)
    {
      checkBox.setImageResource(checked ? R.drawable.btn_check_buttonless_on : R.drawable.btn_check_buttonless_off);
    }
  }

  /**
   * View holder for a virtual line item row, with the same checkbox and handle rules as the real
   * row plus enabled or disabled colors.
   */
  private static final class CheckableVirtualLineItemAttributes
      extends PersonalListDetailActivity.VirtualLineItemAttributes
  {

    private final ImageView checkBox;

    public CheckableVirtualLineItemAttributes(View view, boolean sortable)
    {
      super(view);
      this.checkBox = (ImageView) view.findViewById(R.id.checkBox);
      this.edit.setVisibility(View.GONE);
      view.findViewById(R.id.handle).setVisibility(sortable ? View.VISIBLE : View.GONE);
    }

    /**
     * A disabled row gets the disabled text color and no checkbox, so it shows no check state.
     */
    public void update(int activityHashCode, final LineItem lineItem, boolean checked, boolean enabled)
    {
      super.update(lineItem, activityHashCode);
      if (enabled)
      {
        name.setTextColor(name.getResources().getColor(R.color.line_item_enabled));
        quantity.setTextColor(quantity.getResources().getColor(R.color.line_item_enabled));
        checkBox.setVisibility(View.VISIBLE);
      }
      else
      {
        name.setTextColor(name.getResources().getColor(R.color.line_item_disabled));
        quantity.setTextColor(quantity.getResources().getColor(R.color.line_item_disabled));
        checkBox.setVisibility(View.GONE);
      }
      updateCheckState(checked);
    }

    /**
     * Same drawable swap as for real rows; it still runs when the checkbox is hidden.
     */
    public void updateCheckState(boolean checked)
    {
      checkBox.setImageResource(checked ? R.drawable.btn_check_buttonless_on : R.drawable.btn_check_buttonless_off);
    }

  }

  /**
   * Row wrapper that owns the checked state of one line item and announces each change by
   * broadcast, so the activity does not have to scan the rows.
   */
  public static final class CheckableLineItemWrapper
      extends PersonalListDetailActivity.LineItemWrapper
  {

    /**
     * Returned by isEnabled for every line item, and also used to style virtual rows.
     */
    private final boolean enabled;

    private final boolean sortable;

    /**
     * Mutable per row: flipped on click and cleared by clearAllSelectedItems.
     */
    private boolean checked;

    public boolean isChecked()
    {
      return checked;
    }

    /**
     * The virtual flag of the line item picks both the view type and the layout, so real and
     * virtual rows never reuse each other's views.
     */
    public CheckableLineItemWrapper(LineItem businessObject, final boolean checked, boolean enabled, boolean sortable)
    {
      // View type 0 with the normal layout for real items, 1 with the virtual layout for virtual
      // items.
      super(businessObject, enabled, !businessObject.isVirtual ? 0 : 1, !businessObject.isVirtual ? R.layout.personal_list_edition_line_item
          : R.layout.personal_list_edition_virtual_line_item);
      this.checked = checked;
      this.enabled = enabled;
      this.sortable = sortable;
    }

    /**
     * Creates the holder class that matches the layout chosen in the constructor; updateView and
     * onObjectEvent cast to the same class by the same test.
     */
    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, LineItem businessObject)
    {
      return !businessObject.isVirtual ? new CheckableLineItemAttributes(view, sortable)
          : new CheckableVirtualLineItemAttributes(view, sortable);
    }

    /**
     * Real rows read the checked flag through the wrapper passed as this, while virtual rows get
     * the checked and enabled values directly.
     */
    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, LineItem lineItem, int position)
    {
      if (!lineItem.isVirtual)
      {
        ((CheckableLineItemAttributes) viewAttributes).update(((Smarted<?>) activity).getHandler(), activity.hashCode(),
            lineItem, false, this);
      }
      else
      {
        ((CheckableVirtualLineItemAttributes) viewAttributes).update(activity.hashCode(), lineItem, checked, enabled);
      }
    }

    /**
     * Only clicks are handled here: they toggle the check. Every other event goes to the parent
     * wrapper.
     */
    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, LineItem businessObject,
        SmartAdapters.ObjectEvent objectEvent, int position)
    {
      boolean handled = true;
      if (objectEvent == SmartAdapters.ObjectEvent.Clicked)
      {
        // The flag is flipped first, so the drawable and the broadcast both carry the new state;
        // the broadcast holds the line item id and whether it is now selected.
        checked = !checked;
        if (!businessObject.isVirtual)
        {
          ((CheckableLineItemAttributes) viewAttributes).updateCheckState(checked);
        }
        else
        {
          ((CheckableVirtualLineItemAttributes) viewAttributes).updateCheckState(checked);
        }
        // Broadcasts the change in selection
        activity.sendBroadcast(new Intent(AppPublics.MultiSelectionHandler.SELECTION_ACTION).putExtra(
            "selected", checked).putExtra("businessObject",
            businessObject.getLineItemId()));
      }
      else
      {
        // The parent's return value is passed back unchanged for events other than a click.
        handled = super.onObjectEvent(activity, viewAttributes, view, businessObject, objectEvent, position);
      }
      return handled;
    }

    /**
     * Ignores the line item and returns the flag given at construction; computeLineItemWrapper
     * always passes true.
     */
    @Override
    public boolean isEnabled(LineItem lineItem)
    {
      return enabled;
    }
  }

}
