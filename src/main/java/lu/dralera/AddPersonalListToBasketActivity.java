/*
 * Shows the line items of a personal list, or of a past order when the intent action is
 * "fromOrdersAction", as checkable rows, and copies the checked items into the basket of the
 * current store. retrieveBusinessObjectsList loads the source list and the favorite products,
 * builds one wrapper per line item and pre-checks the eligible items of a personal list. Selection
 * broadcasts reach onReceive, which hands them to the multi-selection handler with this activity
 * as the listener whose onSelectionChanged relabels the footer button. The button is created in
 * onRetrieveDisplayObjects but only wired and shown in onFulfillDisplayObjects. Pressing it asks
 * for confirmation, then runs the copy in a guarded command behind a progress dialog and offers to
 * close or open the basket.
 */
package lu.dralera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.framework.SmartAdapters;

import java.util.ArrayList;
import java.util.List;

import lu.dralera.bo.AbstractPersonalList;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.Order;
import lu.dralera.bo.v2.FavoriteProducts;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * Allows to transform a {@link PersonalList} or an {@link Order} into the {@link lu.dralera.bo.Basket}.
 */
public class AddPersonalListToBasketActivity
    extends DraleraListActivity
    implements DraleraApplication.RequiresAuthentication, AppPublics.MultiSelectionHandler.OnMultiSelectionChanged<String>, AppPublics.BroadcastListener,
    View.OnClickListener
{

  /**
   * Either a PersonalList or an Order, set by retrieveBusinessObjectsList; its runtime type
   * decides how rows are flagged, what is pre-checked and which copyLineItemsTo overload runs on
   * confirmation.
   */
  private AbstractPersonalList personalList;

  /**
   * Loaded with the list so it is ready when the confirmation runs; it performs the copy into the
   * basket.
   */
  private FavoriteProducts favoriteProducts;

  /**
   * Is filled with the line items references to add.
   */
  protected final AppPublics.MultiSelectionHandler<String> multiSelectionHandler = new AppPublics.MultiSelectionHandler<String>();

  /**
   * Lives in the list footer; its label shows the selection count and it is enabled only while at
   * least one item is checked.
   */
  protected Button button;

  public AddPersonalListToBasketActivity()
  {
  }

  public AbstractPersonalList getPropertyPersonalList()
  {
    return personalList;
  }

  @Override
  public IntentFilter getIntentFilter()
  {
    final IntentFilter intentFilter = new IntentFilter();
    // Only selection broadcasts are subscribed to, so onReceive handles nothing else.
    intentFilter.addAction(AppPublics.MultiSelectionHandler.SELECTION_ACTION);
    return intentFilter;
  }

  @Override
  public void onReceive(Intent intent)
  {
    multiSelectionHandler.onSelection(intent, this);
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();

    getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
    // A transparent cache color hint keeps the list background drawable visible while the list
    // scrolls.
    getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);

    // We add a footer that will allow to add the products to the basket
    final View footerView = LayoutInflater.from(this).inflate(R.layout.single_button_footer, null);

    button = (Button) footerView.findViewById(R.id.button);
    // Kept invisible until onFulfillDisplayObjects has attached the click listener and set the
    // label, so it cannot be pressed before the items are loaded.
    button.setVisibility(View.INVISIBLE);
    getWrappedListView().addHeaderFooterView(false, true, footerView);
  }

  @Override
  public int getViewTypeCount()
  {
    return 2;
  }

  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    this.favoriteProducts = DraleraServices.getInstance().getFavoriteProducts();
    final List<LineItem> lineItems;
    // Any other action, including none, loads the personal list named in the intent.
    if (!"fromOrdersAction".equals(getIntent().getAction()))
    {
      personalList = getPersonalList();
      lineItems = personalList.getLineItems();
    }
    else
    {
      try
      {
        // The order is fetched by the uid extra and wrapped for the current store; any failure is
        // rethrown as BusinessObjectUnavailableException so loading reports the object as
        // unavailable.
        personalList = new Order(DraleraServices.getInstance().getOrder(getIntent().getStringExtra("orderUidExtra")), StoreChooserActivity.getStoreUID(getPreferences()));
      }
      catch (Exception exception)
      {
        throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
      lineItems = personalList.getLineItems();
    }

    final List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
    // Flags per row: for a PersonalList, a virtual item gets (false, false, false), an unavailable
    // one (false, true, false) and any other (true, true, false); for an Order the first test
    // fails, so every item gets (false, true, false).
    for (LineItem lineItem : lineItems)
    {
      if (personalList instanceof PersonalList && lineItem.isVirtual == true)
      {
        wrappers.add(new PersonalListEditionActivity.CheckableLineItemWrapper(lineItem, false, false, false));
      }
      else if (personalList instanceof PersonalList && ToolsClass.isAvailable(lineItem) == false)
      {
        wrappers.add(new PersonalListEditionActivity.CheckableLineItemWrapper(lineItem, false, true, false));
      }
      else
      {
        wrappers.add(new PersonalListEditionActivity.CheckableLineItemWrapper(lineItem, personalList instanceof PersonalList, true, false));
      }
      // Only real, available items of a personal list start checked; order items start unchecked,
      // so the button is disabled until the user checks some. Example: a list of three items with
      // one virtual and one unavailable starts with one checked item.
      if (personalList instanceof PersonalList && lineItem.isVirtual == false && ToolsClass.isAvailable(lineItem) == true)
      {
        multiSelectionHandler.setSelection(lineItem.getLineItemId(), true);
      }
    }
    return wrappers;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();

    button.setOnClickListener(this);
    // The initial label and enabled state come from the selection made while loading.
    updateBottomActionButtons(multiSelectionHandler.getSelectedCount());
    button.setVisibility(View.VISIBLE);
  }

  public final void onSelectionChanged(boolean previouslyAtLeastOneSelected, boolean atLeastOneSelected, List<String> selectedObjects)
  {
    final int checkedLineItemsCount = selectedObjects.size();
    updateBottomActionButtons(checkedLineItemsCount);
  }

  public void onClick(View view)
  {
    if (view == button)
    {
      // The copy only starts after this confirmation; cancel just dismisses it and keeps the
      // selection.
      new AlertDialog.Builder(this)
          .setTitle(R.string.AddPersonalListToBasket_dialog_addToBasketTitle)
          .setMessage(R.string.AddPersonalListToBasket_dialog_addToBasketMessage)
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }

          }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();

              // Not cancelable, so the user cannot leave while the copy runs; it is handed to the
              // guarded command together with the failure message resources.
              final ProgressDialog progressDialog = new ProgressDialog(AddPersonalListToBasketActivity.this);
              progressDialog.setMessage(getString(R.string.working));
              progressDialog.setIndeterminate(true);
              progressDialog.setCancelable(false);
              progressDialog.show();

              SmartCommands.execute(new SmartCommands.DialogGuardedCommand(AddPersonalListToBasketActivity.this, getString(R.string.scan_result_no_item_found), R.string.toast_actionFailure,
                  progressDialog)
              {

                @Override
                protected void runGuardedDialog()
                    throws Exception
                {
                  // Only the checked line item ids are copied, into the basket fetched with true
                  // for the current store.
                  if (personalList instanceof PersonalList)
                  {
                    favoriteProducts.copyLineItemsTo((PersonalList) personalList, DraleraServices.getInstance().getBasket(true, StoreChooserActivity.getStoreUID(
                        getPreferences())), multiSelectionHandler.getSelectedObjects());
                  }
                  else if (personalList instanceof Order)
                  {
                    favoriteProducts.copyLineItemsTo((Order) personalList, DraleraServices.getInstance().getBasket(true, StoreChooserActivity.getStoreUID(getPreferences())),
                        multiSelectionHandler.getSelectedObjects());
                  }
                  progressDialog.dismiss();

                  // The success dialog is posted with runOnUiThread so it is built on the UI
                  // thread whatever thread runs the command.
                  runOnUiThread(new Runnable()
                  {
                    public void run()
                    {
                      new AlertDialog.Builder(AddPersonalListToBasketActivity.this)
                          .setTitle(R.string.AddPersonalListToBasket_dialog_addedToBasketTitle)
                          .setMessage(R.string.AddPersonalListToBasket_dialog_addedToBasketMessage)
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                          {

                            public void onClick(DialogInterface dialog, int which)
                            {
                              dialog.dismiss();
                              // OK only closes this screen, while the other button opens the
                              // basket first.
                              finish();
                            }

                          }).setNegativeButton(R.string.AddPersonalListToBasket_dialog_addedToBasketView, new DialogInterface.OnClickListener()
                          {

                            public void onClick(DialogInterface dialog, int which)
                            {
                              dialog.dismiss();
                              startActivity(new Intent(AddPersonalListToBasketActivity.this, BasketActivity.class));
                              finish();
                            }

                          }).show();
                    }
                  });

                }

              });
            }

          }).show();
    }
  }

  /**
   * Retrieves the personal list whose name is given in the intent.
   */
  protected AbstractPersonalList getPersonalList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // The list name comes from the "personalListName" extra and the store uid from the
      // preferences; any failure becomes BusinessObjectUnavailableException.
      return DraleraServices.getInstance().getPersonalListByName(getIntent().getStringExtra("personalListName"), StoreChooserActivity.getStoreUID(getPreferences()));
    }
    catch (Exception exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  /**
   * Updates the bottom action buttons when the selection has changed.
   */
  protected void updateBottomActionButtons(int checkedLineItemsCount)
  {
    // The label count is read from the handler, while the enabled state uses the argument; at zero
    // the button is disabled, so the confirmation cannot start with nothing checked.
    button.setText(getString(R.string.AddPersonalListToBasket_addToBasket, multiSelectionHandler.getSelectedCount()));
    button.setEnabled(checkedLineItemsCount > 0);
  }

}
