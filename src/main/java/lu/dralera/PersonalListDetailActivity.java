/*
 * Shows one personal shopping list, chosen by the name in the launching intent, as rows of line
 * items under a header with search, favorites and barcode scan. retrieveBusinessObjectsList loads
 * the lists from DraleraServices, finds the named one and turns its sorted line items into
 * wrappers: LineItemWrapper rows for ordinary and virtual items, with ProductCategoryWrapper
 * headers when grouped by department. LineItemAttributes and VirtualLineItemAttributes fill the
 * row views. Tapping a row toggles its struck state, and a row's edit button sends a broadcast
 * that onReceive turns into a ProductDetailActivity launch in the same activity instance. Menu
 * commands change sortingMethod, reset struck states or export the list by mail or SMS. A change
 * broadcast for this list starts a reload from the local copy, followed by a regular reload.
 */
package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lu.dralera.bo.AbstractPersonalList;
import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.ComparioPromotion;
import lu.dralera.bo.LineItem;
import lu.dralera.bo.enums.ComparioProperties;
import lu.dralera.bo.enums.ProductDepartments;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

import org.xml.sax.XMLReader;

public class PersonalListDetailActivity extends DraleraListActivity implements AppPublics.BroadcastListener, View.OnClickListener
{

   /**
    * Header row that shows a department name above its line items when the list is grouped by
    * department. It registers as view type 2, the third type counted by getViewTypeCount, and uses
    * the category layout.
    */
   public static final class ProductCategoryWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<String>
   {

      public ProductCategoryWrapper(String productCategory)
      {
         super(productCategory, 2, R.layout.personal_list_detail_product_category);
      }

      /**
       * Reports header rows as disabled, unlike LineItemWrapper rows, which always return true, so
       * headers are not meant to react to clicks.
       */
      @Override
      public boolean isEnabled(String businessObject)
      {
         return false;
      }

      /**
       * Builds the holder that caches the label lookup; updateView gets this same object back and
       * casts it.
       */
      @Override
      protected Object extractNewViewAttributes(Activity activity, View view,
                                                String businessObject)
      {
         return new ProductCategoryAttributes(view);
      }

      @Override
      protected void updateView(Activity activity, Object viewAttributes,
                                View view, String businessObject, int position)
      {
         ((ProductCategoryAttributes) viewAttributes).update(businessObject);
      }
   }

   /**
    * View holder for a department header: the label is looked up once per inflated view and
    * refilled on each update.
    */
   public static final class ProductCategoryAttributes
   {

      private final TextView label;

      public ProductCategoryAttributes(View view)
      {
         label = (TextView) view.findViewById(R.id.label);
      }

      public void update(String productCategory)
      {
         label.setText(productCategory);
      }
   }

   /**
    * Used to advertise when a line item is edited.
    */
   private static final String ON_LINE_ITEM_EDIT_ACTION = "onLineItemEditAction";

   static final String PERSONAL_LIST_ITEM_CHANGING_ACTION = "personaListItemChangingAction";

   /**
    * When a personal list has been changed.
    */
   static final String PERSONAL_LIST_ITEM_CHANGED_ACTION = "personaListItemChangedAction";

   /**
    * When a line item has been added to a personal list.
    */
   static final String LINE_ITEM_ADDED_ACTION = "lineItemAddedAction";

   /**
    * Intent extra key for the hashCode of the activity that drew a row. onReceive compares it with
    * its own hashCode, so that when several instances are registered, only the one that drew the
    * row opens the product details.
    */
   private static final String ACTIVITY_ID = "activityId";

   /**
    * Request code for ScanActivity. onActivityResult matches it to tell the scan result apart from
    * results it passes to the superclass.
    */
   private static final int CODE_SCAN_REQUEST_CODE = 0;

   /**
    * Shared handler rendering the strike tags as struck-through text.
    */
   private static final HtmlStrikeTagHandler htmlStrikeTagHandler = new HtmlStrikeTagHandler();

   /**
    * Every personal list returned by the last load; personalList is the entry at
    * personalListIndex.
    */
   protected List<PersonalList> personalLists;

   /**
    * Row wrappers rebuilt on each retrieveBusinessObjectsList call, in display order, mixing
    * department headers and line items.
    */
   protected List<SmartAdapters.BusinessViewWrapper<?>> wrappers;

   /**
    * Read from the launching intent in onRetrieveDisplayObjects. It is the key used to find
    * personalList and is passed to every activity started from here.
    */
   protected String personalListName;

   /**
    * IDs of the line items in the order they were wrapped. Department headers add no entry, so a
    * position here need not match a row position.
    */
   protected List<String> lineItemIds;

   /**
    * The current index of the personal list in the {@link #personalLists list of personal lists}.
    */
   private int personalListIndex;

   /**
    * Header views wired to onClick in onRetrieveDisplayObjectsCustom.
    */
   private EditText searchText;

   private View favorites;

   private View scan;


   /**
    * Current ordering, Manual until the sort menu changes it. It survives refreshes because only
    * that menu assigns it.
    */
   private AbstractPersonalList.SortingMethod sortingMethod = AbstractPersonalList.SortingMethod.Manual;

   /**
    * Inflated header holding search, favorites and scan. launchSearch hides it and
    * onWindowFocusChanged shows it again.
    */
   private View headerView;

   /**
    * The list on display, null until the first successful load; the menu commands test for null
    * before enabling themselves.
    */
   protected PersonalList personalList;

   /**
    * Set by onReceive when this list changes elsewhere, so the next load reads
    * getUnsafeLocalPersonalLists. onSynchronizeDisplayObjects clears it and reloads through the
    * regular getPersonalLists call.
    */
   private boolean forceUnsafeLocalGet = false;

   public PersonalList getPersonalList()
   {
      return personalList;
   }

   /**
    * launchSearch hides headerView while the search UI is up, and this makes it visible again once
    * the window regains focus. The null check covers focus events that arrive before
    * onRetrieveDisplayObjectsCustom has inflated the header.
    */
   @Override
   public void onWindowFocusChanged(boolean hasFocus)
   {
      // We need to show the header view again when the focus is gained.
      if (hasFocus && headerView != null)
      {
         headerView.setVisibility(View.VISIBLE);
      }
      super.onWindowFocusChanged(hasFocus);
   }


   /**
    * Html.TagHandler used by both updateStruckState methods. Html.fromHtml hands it tags it does
    * not handle itself, and this handler turns each strike or s pair into a StrikethroughSpan over
    * the enclosed text. It keeps no state of its own, so one static instance serves every row.
    */
   private static final class HtmlStrikeTagHandler
      implements Html.TagHandler
   {

      @Override
      public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
      {
         // strike is matched in any letter case, s only in lower case.
         if (tag.equalsIgnoreCase("strike") || tag.equals("s"))
         {
            processStrike(opening, output);
         }
      }

      /**
       * An opening tag leaves a zero-length SPAN_MARK_MARK marker at the current end of output. A
       * closing tag finds that marker, removes it and covers the text written since. For example,
       * with output 'ab' at the opening tag the marker sits at 2, and a closing tag at length 5
       * gives a span over [2, 5).
       */
      private void processStrike(boolean opening, Editable output)
      {
         int len = output.length();
         if (opening)
         {
            output.setSpan(new StrikethroughSpan(), len, len, Spanned.SPAN_MARK_MARK);
         }
         else
         {
            Object obj = getLast(output, StrikethroughSpan.class);
            int where = output.getSpanStart(obj);

            output.removeSpan(obj);

            // An empty pair, where the start equals len, leaves no span at all.
            if (where != len)
            {
               output.setSpan(new StrikethroughSpan(), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
         }
      }

      /**
       * Walks the spans of the given kind from the end of the getSpans result and returns the last
       * one still flagged SPAN_MARK_MARK, that is, an unclosed marker. Finished spans carry
       * SPAN_EXCLUSIVE_EXCLUSIVE and are skipped, and null comes back when nothing matches.
       */
      private Object getLast(Editable text, Class<?> kind)
      {
         Object[] objs = text.getSpans(0, text.length(), kind);

         if (objs.length == 0)
         {
            return null;
         }
         else
         {
            for (int i = objs.length; i > 0; i--)
            {
               if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK)
               {
                  return objs[i - 1];
               }
            }
            return null;
         }

      }
   }

   /**
    * Handles the barcode result from ScanActivity; any other request code goes to the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, final Intent data)
   {
      // Re-applies the locale from the preferences before the getString calls below, so the
      // progress message and the toasts use it.
      Configuration configuration = this.getBaseContext().getResources().getConfiguration();
      DraleraApplication.forceLocale(PersonalListDetailActivity.this, this.getPreferences(), configuration);
      switch (requestCode)
      {
         // Code scan
         case (CODE_SCAN_REQUEST_CODE):
         {
            // The scanned code comes back as the result intent's action. A cancelled scan, or one
            // with an empty action, does nothing.
            if (resultCode == RESULT_OK && (data != null && !data.getAction().equals("")))
            {
               // A non-cancellable progress dialog is handed to the guarded command that runs the
               // product lookup.
               final ProgressDialog progressDialog = new ProgressDialog(this);
               progressDialog.setMessage(getString(R.string.working));
               progressDialog.setIndeterminate(true);
               progressDialog.setCancelable(false);
               progressDialog.show();

               SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, getString(R.string.scan_result_no_item_found),
                                                                R.string.toast_actionFailure, progressDialog)
               {

                  @Override
                  protected void runGuardedDialog() throws Exception
                  {
                     // The lookup is scoped to the store chosen in StoreChooserActivity's
                     // preferences, with the scanned code passed as the EAN.
                     String uid = StoreChooserActivity.getStoreUID(PersonalListDetailActivity.this.getPreferences());
                     ComparioProduct comparioProduct = DraleraServices.getInstance().getComparioProductByEAN(false, uid, data.getAction(), 1);

                     // contextBundle is sent as one nested extra alongside the product, and
                     // finishOnFinishAction is a flag for the receiving activity.
                     Bundle contextBundle = new Bundle();
                     // Will be used by AddProductToPersonalListActivity for retrieving the current personal list name
                     contextBundle.putString("personalListName", PersonalListDetailActivity.this.personalListName);
                     contextBundle.putBoolean("finishOnFinishAction", true);
                     // The product name becomes the proposed line item name, with quantity 1,
                     // packaging 0 and no comment.
                     PersonalListDetailActivity.this.startActivity(new Intent(PersonalListDetailActivity.this.getApplicationContext(), AddProductToPersonalListActivity.class)
                        .putExtra("comparioProduct", comparioProduct)
                        .putExtra("isActualProduct", true)
                        .putExtra("lineItemName", comparioProduct.getPropertyNotNull(ComparioProperties.PRODUCT_NAME))
                        .putExtra("lineItemComment", (String) null)
                        .putExtra("lineItemQuantity", 1d)
                        .putExtra("lineItemPackaging", 0)
                        .putExtra("contextBundle", contextBundle));
                  }

                  // If a DraleraException with status 301 appears anywhere in the cause chain, the
                  // user sees the no-item-found toast and null is returned instead of the
                  // superclass result. Any other failure goes to DialogGuardedCommand's default
                  // onThrowable.
                  @Override
                  public Throwable onThrowable(final Throwable throwable)
                  {
                     final DraleraServices.DraleraException scanCodeException = (DraleraServices.DraleraException) ActivityController.AbstractExceptionHandler.searchForCause(throwable, DraleraServices.DraleraException.class);

                     final Throwable resultingThrowable;

                     if (scanCodeException != null && scanCodeException.getStatusCode() == 301)
                     {
                        // Display a toast to notified the user
                        runOnUiThread(new Runnable()
                        {
                           public void run()
                           {
                              Toast.makeText(PersonalListDetailActivity.this.getApplicationContext(), R.string.scan_result_no_item_found, Toast.LENGTH_LONG)
                                 .show();
                           }
                        });
                        resultingThrowable = null;
                     }
                     else
                     {
                        resultingThrowable = super.onThrowable(throwable);
                     }
                     return resultingThrowable;
                  }

               });
            }
            break;
         }

         default:
         {
            super.onActivityResult(requestCode, resultCode, data);
            break;
         }
      }
   }

   /**
    * The three actions this activity listens for, each dispatched in onReceive.
    */
   @Override
   public IntentFilter getIntentFilter()
   {
      final IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(PersonalListDetailActivity.PERSONAL_LIST_ITEM_CHANGED_ACTION);
      intentFilter.addAction(PersonalListDetailActivity.ON_LINE_ITEM_EDIT_ACTION);
      intentFilter.addAction(PersonalListDetailActivity.LINE_ITEM_ADDED_ACTION);
      return intentFilter;
   }

   /**
    * A changed list triggers a reload only when its name equals personalListName. An edit request
    * opens ProductDetailActivity only for rows this instance drew. An added item shows a toast
    * built from the display name in the businessObject extra.
    */
   public void onReceive(Intent intent)
   {
      if (PERSONAL_LIST_ITEM_CHANGED_ACTION.equals(intent.getAction()) == true)
      {
         final String modifiedListName = intent.getStringExtra("businessObject");
         if (personalListName.equals(modifiedListName) == true)
         {
            // The personal list is named as the current one. We need to refresh.
            forceUnsafeLocalGet = true;
            // forceUnsafeLocalGet is set before this call so that this reload reads the local
            // copy.
            refreshBusinessObjectsAndDisplay();
         }
      }
      else if (ON_LINE_ITEM_EDIT_ACTION.equals(intent.getAction()) == true)
      {
         // Rows put activity.hashCode() into ACTIVITY_ID; a missing extra reads as 0.
         if (this.hashCode() == intent.getIntExtra(ACTIVITY_ID, 0))
         {
            // Content of this action has been created by this activity. We've to display the product details
            final String lineItemId = intent.getStringExtra("businessObject");
            Intent theIntent = new Intent(this.getApplicationContext(), ProductDetailActivity.class)
               .putExtra("lineItemId", lineItemId)
               .putExtra("productWinartId", intent.getStringExtra("productWinartId"))
               .putExtra("personalListName", personalListName)
               .putExtra("productDetailFrom", ProductDetailActivity.FROM_WINARTID);

            //  manage differently virtual line items
            String productDepartmendId = intent.getStringExtra("productDepartmentID");
            // Only the virtual row's edit broadcast carries a department ID, so only virtual items
            // pass it on. An empty string is treated like a missing one.
            if (productDepartmendId != null && productDepartmendId.length() > 0)
            {
               theIntent.putExtra("productDepartmentID", productDepartmendId);
            }

            startActivity(theIntent);
         }
      }
      else if (LINE_ITEM_ADDED_ACTION.equals(intent.getAction()) == true)
      {
         String producDisplayName = intent.getStringExtra("businessObject");
         Toast.makeText(this, this.getString(R.string.PersonalListDetail_addedItem, producDisplayName), Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * The search key opens the same list-scoped search as tapping the header field. Returning true
    * tells the system the request was handled.
    */
   @Override
   public boolean onSearchRequested()
   {
      launchSearch();
      return true;
   }

   /**
    * Type 0 is the ordinary line item and type 1 the virtual one, both from LineItemWrapper; type
    * 2 is the ProductCategoryWrapper header.
    */
   @Override
   public int getViewTypeCount()
   {
      // Product item type, category item type and the virtual line item type
      return 3;
   }

   /**
    * Styles the list, then reads personalListName from the intent and sets it as the title before
    * calling onRetrieveDisplayObjectsCustom. Because this method is final, that hook is the only
    * place to customise this step.
    */
   @Override
   public final void onRetrieveDisplayObjects()
   {
      super.onRetrieveDisplayObjects();
      // Fast scroll helps with long lists. The transparent cache colour hint lets the
      // bg_list_detail background show through while scrolling.
      getWrappedListView().getListView().setFastScrollEnabled(true);
      getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.bg_list_detail);
      getWrappedListView().getListWrapperLayout().setPadding(0, getResources().getDimensionPixelSize(R.dimen.personListDetailTopPaddingLarge), 0, 0);
      getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);

      this.personalListName = getIntent().getStringExtra("personalListName");
      getAggregate().getAttributes().setTitle(personalListName);
      onRetrieveDisplayObjectsCustom();
   }

   /**
    * Loads the lists, picks the one named personalListName and builds the rows. Any failure, a
    * missing list included, reaches the caller as BusinessObjectUnavailableException. On success,
    * wrappers and lineItemIds are replaced with new lists, and the new wrappers list is returned.
    */
   @SuppressWarnings("unchecked")
   @Override
   public final List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
   {
      try
      {
         // Right after a change broadcast the local copy is read. Otherwise the service is queried
         // for the store chosen in the preferences.
         if (forceUnsafeLocalGet == true)
         {
            this.personalLists = DraleraServices.getInstance().getUnsafeLocalPersonalLists();
         }
         else
         {
            this.personalLists = DraleraServices.getInstance().getPersonalLists(false, StoreChooserActivity.getStoreUID
               (this.getPreferences()));
         }

         // Linear search by exact name, stopping at the first match, so duplicate names resolve to
         // the earliest list. For example, for lists [A, B, C] and name B the index ends at 1.
         this.personalListIndex = 0;
         boolean isFound = false;
         for (PersonalList aPersonalList : personalLists)
         {
            if (aPersonalList.getName().equals(this.personalListName) == true)
            {
               isFound = true;
               break;
            }
            personalListIndex++;
         }

         if (isFound == false)
         {
            // This is thrown inside the try, so the catch below wraps it in a second
            // BusinessObjectUnavailableException.
            throw new LifeCycle.BusinessObjectUnavailableException("Cannot find the personal list with name '" + personalListName + "'");
         }

         this.personalList = personalLists.get(this.personalListIndex);
      }
      catch (Exception exception)
      {
         throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }

      // Hook for subclasses; the default does nothing, as its own comment explains.
      retrieveBusinessObjects();

      wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
      lineItemIds = new ArrayList<String>();

      // The department map both feeds the sort and supplies the header labels in the ByDepartment
      // layout.
      final Map<Integer, String> departmentsMap = ToolsClass.getDepartmentsMap(this);
      final List<LineItem> lineItems = personalList.sort(sortingMethod, departmentsMap);
      // The outer loop follows the declaration order of ProductDepartments and the inner loop
      // keeps the sorted item order. The set keeps it to one header per department. For example,
      // items A (department 3), B (1) and C (3), with departments declared as 1 then 3, give:
      // header 1, B, header 3, A, C. An item whose department matches no ProductDepartments entry
      // gets no row in this layout.
      if (sortingMethod == AbstractPersonalList.SortingMethod.ByDepartment)
      {
         lineItemIds = new ArrayList<String>();
         final Set<Integer> addedProductDepartmentsId = new HashSet<Integer>();

         // Groups the line items per department, each group being preceded by its department header
         for (final ProductDepartments department : ProductDepartments.values())
         {
            for (final LineItem lineItem : lineItems)
            {
               final Integer departmentId = Integer.valueOf(lineItem.getDepartmentID());

               if (departmentId.equals(department.getDepartmentId()) == true)
               {
                  if (addedProductDepartmentsId.contains(departmentId) == false)
                  {
                     wrappers.add(new ProductCategoryWrapper(departmentsMap.get(departmentId)));
                     addedProductDepartmentsId.add(departmentId);
                  }
                  // Here availability comes straight from ToolsClass.isAvailable, without the
                  // virtual-item rule of computeLineItemWrapper.
                  wrappers.add(new LineItemWrapper(lineItem, ToolsClass.isAvailable(lineItem)));
                  lineItemIds.add(lineItem.getLineItemId());
               }
            }
         }
      }
      else
      {
         // Alphabetical and manual orders give a flat list, with each item wrapped through the
         // overridable computeLineItemWrapper.
         for (final LineItem lineItem : lineItems)
         {
            wrappers.add(computeLineItemWrapper(lineItem));
            lineItemIds.add(lineItem.getLineItemId());
         }
      }

      return wrappers;
   }

   /**
    * Final; onFulfillDisplayObjectsCustom is the extension point that runs after the superclass
    * work.
    */
   @Override
   public final void onFulfillDisplayObjects()
   {
      super.onFulfillDisplayObjects();
      onFulfillDisplayObjectsCustom();
   }

   /**
    * After the custom hook, a pending forceUnsafeLocalGet is cleared and a second refresh starts,
    * which loads through getPersonalLists, so the quick local view is followed by the regular one.
    * Clearing the flag before the refresh stops the cycle from repeating.
    */
   @Override
   public final void onSynchronizeDisplayObjects()
   {
      super.onSynchronizeDisplayObjects();
      onSynchronizeDisplayObjectsCustom();

      if (forceUnsafeLocalGet == true)
      {
         forceUnsafeLocalGet = false;
         refreshBusinessObjectsAndDisplay();
      }
   }

   /**
    * Builds the options menu: home, edit, sort, export and reset, numbered 1 to 5 with letter
    * shortcuts. All except home are enabled only while a non-empty personalList is loaded.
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
      // Opens PersonalListEditionActivity for the current list, identified by its name.
      commands.add(new StaticMenuCommand(R.string.ProductList_menu_edit, '2', 'e', R.drawable.ic_menu_edit, new Commands.StaticVisibleExecutable()
      {

         public void run()
         {
            PersonalListDetailActivity.this.startActivity(new Intent(PersonalListDetailActivity.this.getApplicationContext(),
                                                                     PersonalListEditionActivity.class).putExtra("personalListName", personalListName));
         }


         @Override
         public boolean isEnabled()
         {
            return (PersonalListDetailActivity.this.personalList != null) && (PersonalListDetailActivity.this.personalList.isEmpty() == false);
         }

      }));
      commands.add(new StaticMenuCommand(R.string.PersonalListDetail_menu_sort, '3', 's',
                                         R.drawable.ic_menu_sort, new Commands.StaticVisibleExecutable()
      {
         public void run()
         {
            // Item 0 selects ByDepartment, item 1 Alphabetically, and any other index Manual. The
            // choice is kept in sortingMethod and takes effect through the refresh.
            new AlertDialog.Builder(PersonalListDetailActivity.this)
               .setItems(R.array.PersonalListDetail_sort, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     dialog.dismiss();
                     if (which == 0)
                     {
                        sortingMethod = AbstractPersonalList.SortingMethod.ByDepartment;
                     }
                     else if (which == 1)
                     {
                        sortingMethod = AbstractPersonalList.SortingMethod.Alphabetically;
                     }
                     else
                     {
                        sortingMethod = AbstractPersonalList.SortingMethod.Manual;
                     }
                     refreshBusinessObjectsAndDisplay();
                  }
               })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int id)
                  {
                     dialog.cancel();
                  }
               }).show();
         }

         @Override
         public boolean isEnabled()
         {
            return (PersonalListDetailActivity.this.personalList != null) && (PersonalListDetailActivity.this.personalList.isEmpty() == false);
         }
      }));
      commands.add(new StaticMenuCommand(R.string.menu_export, '4', 'x', R.drawable.ic_menu_export, new Commands.StaticVisibleExecutable()
      {

         public void run()
         {
            // Offers mail (index 0) or SMS (index 1). The progress dialog is shown before
            // branching and is handed to the guarded command of the chosen branch.
            new AlertDialog.Builder(PersonalListDetailActivity.this)
               .setItems(R.array.PersonalListGallery_share, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     dialog.dismiss();

                     final ProgressDialog progressDialog = new ProgressDialog(PersonalListDetailActivity.this);
                     progressDialog.setMessage(PersonalListDetailActivity.this.getString(R.string.working));
                     progressDialog.setIndeterminate(true);
                     progressDialog.setCancelable(false);
                     progressDialog.show();

                     if (which == 0)
                     {
                        SmartCommands.execute(new SmartCommands.DialogGuardedCommand
                           (PersonalListDetailActivity.this, getString(R.string.PersonalList_email_problem, personalList.getName()),
                            R.string.toast_actionFailure, progressDialog)
                        {
                           @Override
                           protected void runGuardedDialog()
                              throws Exception
                           {
                              // message/rfc822 is the MIME type of an email message. The body is
                              // the formatted list, and ToolsClass.attachPersonalList adds the
                              // list along with the signed-in user's email from the preferences.
                              Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
                              emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                                   getResources().getString(R.string.PersonalList_emailSubject, personalList.getName()));

                              SpannableStringBuilder stringBuilder = ToolsClass.computePersonalListMailContent(getApplicationContext(), personalList);
                              emailIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder);

                              ToolsClass.attachPersonalList(PersonalListDetailActivity.this, emailIntent, personalList, SigninActivity.getEmail(PersonalListDetailActivity.this.getPreferences()));

                              PersonalListDetailActivity.this
                                 .startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.dialog_titleShare_byMail)));
                           }

                        });
                     }
                     else if (which == 1)
                     {
                        SmartCommands.execute(new SmartCommands.DialogGuardedCommand
                           (PersonalListDetailActivity.this, getString(R.string.PersonalList_sms_problem, personalList.getName()),
                            R.string.toast_actionFailure, progressDialog)
                        {
                           @Override
                           protected void runGuardedDialog()
                              throws Exception
                           {
                              // ACTION_VIEW with the vnd.android-dir/mms-sms type targets a
                              // messaging app, and the sms_body extra pre-fills the text with the
                              // list content.
                              Intent smsIntent = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms");

                              String smsMessageBody = ToolsClass.computePersonalListSmsContent(getApplicationContext(), personalList);
                              smsIntent.putExtra("sms_body", smsMessageBody);

                              PersonalListDetailActivity.this
                                 .startActivity(Intent.createChooser(smsIntent, getResources().getString(R.string.dialog_titleShare_bySms)));
                           }

                        });
                     }
                  }
               })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int id)
                  {
                     dialog.cancel();
                  }
               })
               .show();
         }

         @Override
         public boolean isEnabled()
         {
            return (PersonalListDetailActivity.this.personalList != null) && (PersonalListDetailActivity.this.personalList.isEmpty() == false);
         }
      }));
      commands.add(new StaticMenuCommand(R.string.PersonalListDetail_menu_reset, '5', 'r',
                                         R.drawable.ic_menu_reset, new Commands.StaticVisibleExecutable()
      {
         public void run()
         {
            // Clears the struck marks on the in-memory list, then redraws. Errors are reported
            // through the toast_actionFailure message.
            SmartCommands.execute(new SmartCommands.SimpleGuardedCommand
                                     (PersonalListDetailActivity.this, "Could not reset properly the personal list with name '" + personalListName + "'",
                                      R.string.toast_actionFailure)
            {
               @Override
               protected void runGuarded()
                  throws Exception
               {
                  personalList.resetStruckStates();
                  refreshBusinessObjectsAndDisplay();
               }
            });
         }

         @Override
         public boolean isEnabled()
         {
            return (PersonalListDetailActivity.this.personalList != null) && (PersonalListDetailActivity.this.personalList.isEmpty() == false);
         }
      }));
      return commands;
   }

   /**
    * Dispatches clicks from the two title-bar actions and the three header views, compared by
    * identity.
    */
   public void onClick(View view)
   {
      if (view == getAggregate().getAttributes().action1)
      {
         startActivity(new Intent(this, AddPersonalListToBasketActivity.class)
                          .putExtra("personalListName", personalListName));
      }
      else if (view == getAggregate().getAttributes().action2)
      {
         // getCallingActivity is non-null only when this activity was started for a result. The
         // gallery is started unless it is the caller, and this activity then finishes, so the
         // user ends up on the gallery in both cases.
         if (getCallingActivity() == null || (getCallingActivity() != null && getCallingActivity().
            getClassName().equals(PersonalListGalleryActivity.class.getName()) == false))
         {
            // We add it to the stack if it's not the caller.
            startActivity(new Intent(this, PersonalListGalleryActivity.class));
         }
         finish();
      }
      else if (view == searchText)
      {
         launchSearch();
      }
      else if (view == favorites)
      {
         startActivity(new Intent(this, FavoriteProductsActivity.class).putExtra("personalListName", personalListName));
      }
      else if (view == scan)
      {
         // The result comes back to onActivityResult under CODE_SCAN_REQUEST_CODE.
         startActivityForResult(new Intent(this, ScanActivity.class), CODE_SCAN_REQUEST_CODE);
      }

   }

   /**
    * Default header setup: two title-bar actions routed to onClick, plus the inflated header with
    * search, favorites and scan added to the list. It must run before
    * onSynchronizeDisplayObjectsCustom, which focuses searchText.
    */
   protected void onRetrieveDisplayObjectsCustom()
   {
      getAggregate().getAttributes().setShowAction1(R.drawable.btn_add_product_basket, this);
      getAggregate().getAttributes().setShowAction2(R.drawable.btn_liststore, this);

      headerView = LayoutInflater.from(this).inflate(R.layout.personal_list_detail_header, null);

      searchText = (EditText) headerView.findViewById(R.id.header_edit_text);
      searchText.setOnClickListener(this);

      favorites = headerView.findViewById(R.id.personal_list_header_favorites_button);
      favorites.setOnClickListener(this);

      scan = headerView.findViewById(R.id.personal_list_header_scan_button);
      scan.setOnClickListener(this);

      getWrappedListView().addHeaderFooterView(true, true, headerView);
   }

   protected void retrieveBusinessObjects()
   {
      // We do nothing here as we have already have the personal list and its line items within the same WS call
   }

   /**
    * Used for the flat orderings only; the ByDepartment layout builds its wrappers directly.
    */
   protected SmartAdapters.BusinessViewWrapper<?> computeLineItemWrapper(LineItem lineItem)
   {
      // Virtual line items are always considered as available
      return new LineItemWrapper(lineItem, (lineItem.isVirtual) ? true : ToolsClass.isAvailable(lineItem));
   }

   protected void onFulfillDisplayObjectsCustom()
   {
   }

   /**
    * Gives the header's search field the focus after each synchronisation.
    */
   protected void onSynchronizeDisplayObjectsCustom()
   {
      searchText.requestFocus();
   }

   /**
    * Installs the layout's empty view with its progress message cleared, so an empty list shows no
    * text.
    */
   @Override
   protected void setEmptyList()
   {
      final View listEmptyView = LayoutInflater.from(this).inflate(getEmptyViewLayoutResourceId(), null);
      final TextView textView = (TextView) listEmptyView.findViewById(R.id.progressMessage);
      textView.setText("");
      getWrappedListView().setEmptyView(listEmptyView);
   }

   /**
    * Row holder for ordinary line items. It extends the product row holder with quantity, edit
    * button and note icon, and draws names in the marker font.
    */
   protected static class LineItemAttributes
      extends ProductListActivity.ProductAttributes
   {

      protected final View noteIcon;

      protected final TextView quantity;

      protected final View edit;

      public LineItemAttributes(View view)
      {
         super(view);
         name.setTypeface(DraleraApplication.markerFeltFont);

         quantity = (TextView) view.findViewById(R.id.product_quantity);
         quantity.setVisibility(View.VISIBLE);
         edit = view.findViewById(R.id.edit);

         noteIcon = view.findViewById(R.id.note_icon);
      }

      /**
       * Fills a row from a line item. hashCode goes into the edit broadcast, addEditSupport false
       * hides the edit button, and isBasketItem picks between two promo layouts. Price, quantity
       * and packaging are shown only when available is true, the price is non-zero and
       * ToolsClass.isAvailable agrees.
       */
      public final void update(Handler handler, int hashCode, boolean available, LineItem lineItem, boolean addEditSupport, boolean isBasketItem)
      {
         if (lineItem.getComment() != null && (lineItem.getComment().length() > 0))
         {
            // Display the comment icon
            noteIcon.setVisibility(View.VISIBLE);
         }
         else
         {
            noteIcon.setVisibility(View.GONE);
         }
         // Passing null tells updateEdit to hide the button.
         updateEdit(((addEditSupport == true) ? lineItem : null), hashCode);

         // The image is requested as a square with the small picture edge as its side, and
         // delivered through the activity's handler.
         final int edge = super.picture.getResources().getDimensionPixelSize(R.dimen.productSmallPictureEdge);
         BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_PRODUCT.intValue()).get(super.picture, lineItem.getImageUrl(),
                                      new DraleraApplication.ProductImageSpecs(R.drawable.bg_defaultproduct, edge, edge,
                                                                                DraleraApplication.ProductImageSpecs.ImageSize.Medium), handler,
                                      DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);
         super.name.setText(lineItem.getDisplayName());
         updateStruckState(lineItem, lineItem.isStruck());
         super.brand.setText(super.brand.getResources().getString(R.string.ProductList_brand, lineItem.getBrand(), lineItem.getSubBrand()));

         // The promo type is tested in the order special action, points, discount, and the first
         // match wins. With isBasketItem, the promo label carries the text and promoAmount the
         // amount. Otherwise promoAmount shows only the generic promo word, coloured by the type.
         if (ToolsClass.isPromoProduct(lineItem))
         {
            if (isBasketItem)
            {
               super.promo.setVisibility(View.VISIBLE);
               super.promo.setText(super.promo.getResources().getString(R.string.Promotion_Promo));
               super.promoAmount.setVisibility(View.GONE);
               // 3 different scenarios: special action, points or discount
               if (lineItem.getDiscountSpecialAction() != null && (lineItem.getDiscountSpecialAction().length() > 0))
               {
                  //special action
                  super.promo.setText(lineItem.getDiscountSpecialAction());
                  super.promo.setTextColor(super.promo.getResources().getColor(ComparioPromotion.PROMOTION_TYPES.SPECIAL_ACTION.getColorResourceId()));
               }
               else if (lineItem.getDiscountNbPoints() != null && lineItem.getDiscountNbPoints() != 0 || lineItem.getDiscountPromoPoint() != null &&
                  (lineItem.getDiscountPromoPoint().length() > 0))
               {
                  // points
                  if (lineItem.getDiscountNbPoints() != null && lineItem.getDiscountNbPoints() != 0)
                  {
                     // A non-zero point count replaces the label with the amount, e.g. 50 points
                     // shows '50 pp' and hides promo. A promo point text is still set on the
                     // hidden label.
                     super.promoAmount.setVisibility(View.VISIBLE);
                     super.promoAmount.setText(lineItem.getDiscountNbPoints() + " pp");

                     super.promo.setVisibility(View.GONE);
                  }
                  if (lineItem.getDiscountPromoPoint() != null && lineItem.getDiscountPromoPoint().length() > 0)
                  {
                     super.promo.setText(lineItem.getDiscountPromoPoint());
                  }

                  super.promo.setTextColor(super.promo.getResources().getColor(ComparioPromotion.PROMOTION_TYPES.POINTS.getColorResourceId()));
                  super.promoAmount.setTextColor(super.promo.getResources().getColor(ComparioPromotion.PROMOTION_TYPES.POINTS.getColorResourceId()));
               }
               else if (lineItem.getDiscountAmount() != null && (lineItem.getDiscountAmount()) > 0 || lineItem.getDiscountPromo() != null &&
                  (lineItem.getDiscountPromo().length() > 0))
               {
                  // discount
                  if (lineItem.getDiscountAmount() != null && (lineItem.getDiscountAmount()) > 0)
                  {
                     // The discount is shown as a minus sign followed by getPrice's text for the
                     // amount, and promo is hidden.
                     super.promoAmount.setVisibility(View.VISIBLE);
                     super.promoAmount.setText("-" + ToolsClass.getPrice(super.price.getResources(), lineItem.getDiscountAmount()));

                     super.promo.setVisibility(View.GONE);
                  }
                  if (lineItem.getDiscountPromo() != null && lineItem.getDiscountPromo().length() > 0)
                  {
                     super.promo.setText(lineItem.getDiscountPromo());
                  }

                  super.promo.setTextColor(super.promo.getResources().getColor(ComparioPromotion.PROMOTION_TYPES.DISCOUNT.getColorResourceId()));
                  super.promoAmount.setTextColor(super.promo.getResources().getColor(ComparioPromotion.PROMOTION_TYPES.DISCOUNT.getColorResourceId()));
               }
            }
            else
            {
               // LineItemWrapper passes false for isBasketItem, so its rows take this branch.
               super.promoAmount.setVisibility(View.VISIBLE);
               super.promoAmount.setText(super.promo.getResources().getString(R.string.Promotion_Promo));

               super.promo.setVisibility(View.GONE);
               // 3 different scenarios: special action, points or discount
               if (lineItem.getDiscountSpecialAction() != null && (lineItem.getDiscountSpecialAction().length() > 0))
               {
                  //special action
                  super.promoAmount.setTextColor(super.promoAmount.getResources().getColor(ComparioPromotion.PROMOTION_TYPES.SPECIAL_ACTION.getColorResourceId()));
               }
               else if (lineItem.getDiscountNbPoints() != null && lineItem.getDiscountNbPoints() != 0 || lineItem.getDiscountPromoPoint() != null &&
                  (lineItem.getDiscountPromoPoint().length() > 0))
               {
                  // points
                  super.promoAmount.setTextColor(super.promoAmount.getResources().getColor(ComparioPromotion.PROMOTION_TYPES.POINTS.getColorResourceId()));
               }
               else if (lineItem.getDiscountAmount() != null && (lineItem.getDiscountAmount()) > 0 || lineItem.getDiscountPromo() != null &&
                  (lineItem.getDiscountPromo().length() > 0))
               {
                  // discount
                  super.promoAmount.setTextColor(super.promoAmount.getResources().getColor(ComparioPromotion.PROMOTION_TYPES.DISCOUNT.getColorResourceId()));
               }
            }


         }
         else
         {
            super.promo.setVisibility(View.GONE);
            super.promoAmount.setVisibility(View.GONE);
         }

         // All three checks must pass; otherwise the price shows Item_Unavailable and both
         // quantity and packaging are hidden.
         if (available == true &&
            (lineItem.getLineItemPrice() != 0) && ToolsClass.isAvailable(lineItem) == true)
         {
            quantity.setVisibility(View.VISIBLE);
            super.packaging.setVisibility(View.VISIBLE);

            String actualPackaging = null;
            // Variant IDs ending in LineItem.UNITY_SUFFIX are counted in pieces and all others in
            // kilograms. The chosen key labels the quantity.
            if (lineItem.getVariantID().endsWith(LineItem.UNITY_SUFFIX))
            {
               actualPackaging = quantity.getContext().getString(R.string.PcKey);
            }
            else
            {
               actualPackaging = quantity.getContext().getString(R.string.KgKey);
            }

            super.packaging.setText(getPackagingForLineItem(packaging.getResources(), lineItem));

            super.price.setText(ToolsClass.getPrice(super.price.getResources(), lineItem.getLineItemPrice()));

            // The quantity is converted for the variant, formatted for the unit and wrapped in the
            // Basket_quantity string.
            this.quantity.setText(computeQuantity(quantity.getContext(), ToolsClass.getQuantityFromFloat(quantity.getContext(), (float) ToolsClass
                                                     .getQuantity(lineItem.getQuantity(), lineItem.getVariantID()), actualPackaging),
                                                  actualPackaging));
         }
         else
         {
            super.price.setText(R.string.Item_Unavailable);
            quantity.setVisibility(View.GONE);
            super.packaging.setVisibility(View.GONE);
         }
      }

      /**
       * Wires the edit button to broadcast ON_LINE_ITEM_EDIT_ACTION with the activity hash, line
       * item ID and product ID, which onReceive in the matching activity turns into the detail
       * screen. With null, the listener is removed and the button hidden, so a reused row view
       * keeps no earlier item's listener.
       */
      public void updateEdit(final LineItem lineItem, final int hashCode)
      {
         if (lineItem != null)
         {
            this.edit.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  edit.getContext().sendBroadcast(new Intent(ON_LINE_ITEM_EDIT_ACTION).putExtra(ACTIVITY_ID, hashCode)
                                                     .putExtra("businessObject", lineItem.getLineItemId())
                                                     .putExtra("productWinartId", lineItem.getProductID()));
               }
            });
            this.edit.setVisibility(View.VISIBLE);
         }
         else
         {
            this.edit.setOnClickListener(null);
            this.edit.setVisibility(View.GONE);
         }
      }

      /**
       * Used by virtual rows: the unit comes from ToolsClass.getUnity rather than from the variant
       * suffix.
       */
      private static String computeQuantity(final Context context, final LineItem lineItem)
      {
         final String actualPackaging = ToolsClass.getUnity(lineItem, context.getResources());
         return context.getString(R.string.Basket_quantity, ToolsClass.getQuantityFromFloat(context, (float)
                                                ToolsClass.getQuantity(lineItem.getQuantity(), lineItem.getVariantID()), actualPackaging), actualPackaging);
      }

      /**
       * Formats an already converted quantity and unit.
       */
      private static String computeQuantity(final Context context, final String quantity, final String packaging)
      {
         return context.getString(R.string.Basket_quantity, quantity, packaging);
      }

      /**
       * Builds 'packaging, separator, unit price/unit'. When the unit text equals the kilogram
       * key, the list price is multiplied by 100 before formatting, e.g. 0.25 becomes 25.
       */
      private String getPackagingForLineItem(Resources resources, LineItem lineItem)
      {
         double pricePerPiece = lineItem.getListPrice();


         if (ToolsClass.getUnity(lineItem, resources).equals(resources.getString(R.string.KgKey)) == true)
         {
            pricePerPiece = pricePerPiece * 100;
         }

         StringBuffer sb = new StringBuffer();
         sb.append(lineItem.getPackaging())
            .append(resources.getString(R.string.ProductList_packagingSeparator))
            .append(ToolsClass.getPrice(resources, pricePerPiece)).append("/").append(ToolsClass.getUnity(lineItem, resources));
         return sb.toString();
      }

      /**
       * A struck item renders the PersonalListDetail_struck format around the name through
       * Html.fromHtml, so its strike tags become StrikethroughSpans, in the struck colour. An
       * unstruck item shows the plain name in black.
       */
      private void updateStruckState(LineItem lineItem, boolean newStruckState)
      {
         name.setText((newStruckState == true ? Html.fromHtml(name.getResources().getString(R.string.PersonalListDetail_struck, lineItem.getDisplayName()),
                          null, htmlStrikeTagHandler) : lineItem.getDisplayName()));
         name.setTextColor(name.getResources()
                              .getColor((newStruckState == true) ? R.color.line_item_struck : android.R.color.black));
      }

   }

   /**
    * Row holder for virtual line items: name, quantity, note icon and an edit button, with no
    * picture, brand, price or promo.
    */
   protected static class VirtualLineItemAttributes
   {
      protected final TextView name;

      protected final TextView quantity;

      protected final View edit;

      protected final View noteIcon;

      public VirtualLineItemAttributes(View view)
      {
         name = (TextView) view.findViewById(R.id.product_name);
         quantity = (TextView) view.findViewById(R.id.product_quantity);
         edit = view.findViewById(R.id.edit);
         noteIcon = view.findViewById(R.id.note_icon);
      }

      /**
       * Unlike LineItemAttributes, the edit button is always wired here, and the broadcast also
       * carries the department ID, which onReceive forwards to ProductDetailActivity.
       */
      public final void update(final LineItem lineItem, final int hashCode)
      {
         if (lineItem.getComment() != null && (lineItem.getComment().length() > 0))
         {
            // Display the comment icon
            noteIcon.setVisibility(View.VISIBLE);
         }
         else
         {
            noteIcon.setVisibility(View.GONE);
         }
         name.setText(lineItem.getDisplayName());
         updateStruckState(lineItem, lineItem.isStruck());

         quantity.setText(LineItemAttributes.computeQuantity(quantity.getContext(), lineItem));


         this.edit.setOnClickListener(new View.OnClickListener()
         {
            public void onClick(View view)
            {
               edit.getContext().sendBroadcast(new Intent(ON_LINE_ITEM_EDIT_ACTION).putExtra(ACTIVITY_ID, hashCode)
                                                  .putExtra("businessObject", lineItem.getLineItemId())
                                                  .putExtra("productWinartId", lineItem.getProductID())
                                                  //  manage differently virtual line items
                                                  .putExtra("productDepartmentID", lineItem.getDepartmentID()));
            }
         });
      }


      /**
       * Same rendering as the ordinary row, except that unstruck names use line_item_enabled
       * instead of black.
       */
      private void updateStruckState(LineItem lineItem, boolean newStruckState)
      {
         name.setText((newStruckState == true ? Html.fromHtml(name.getResources().getString(R.string.PersonalListDetail_struck, lineItem.getDisplayName()),
                          null, htmlStrikeTagHandler) : lineItem.getDisplayName()));
         name.setTextColor(name.getResources()
                              .getColor((newStruckState == true) ? R.color.line_item_struck : R.color.line_item_enabled));
      }
   }

   /**
    * One line item row. Non-virtual items use view type 0 and the product row layout, virtual ones
    * type 1 and the virtual layout, matching the types counted by getViewTypeCount.
    */
   static class LineItemWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<LineItem>
   {
      /**
       * Availability fixed when the wrapper is built. It is passed to LineItemAttributes on each
       * update and not used for virtual rows.
       */
      protected final boolean available;

      public LineItemWrapper(LineItem lineItem, boolean available)
      {
         super(lineItem, (lineItem.isVirtual == false) ? 0 :
            1, (lineItem.isVirtual == false) ? R.layout.product_list_product :
            R.layout.personal_list_detail_virtual_line_item);
         this.available = available;
      }

      /**
       * Lets subclasses choose their own view type and layout.
       */
      protected LineItemWrapper(LineItem lineItem, boolean available, int type, int layoutResourceid)
      {
         super(lineItem, type, layoutResourceid);
         this.available = available;
      }

      @Override
      public boolean isEnabled(LineItem lineItem)
      {
         return true;
      }

      /**
       * The holder class follows isVirtual. updateView and onObjectEvent cast by the same test, so
       * the three must stay in agreement.
       */
      @Override
      protected Object extractNewViewAttributes(Activity activity, View view, LineItem lineItem)
      {
         return (lineItem.isVirtual == false) ? new LineItemAttributes(view) : new VirtualLineItemAttributes(view);
      }

      @Override
      protected void updateView(Activity activity, Object viewAttributes, View view, LineItem lineItem, int position)
      {
         // true lets the edit button appear; false selects the non-basket promo display.
         if (lineItem.isVirtual == false)
         {
            ((LineItemAttributes) viewAttributes)
               .update(((Smarted) activity).getHandler(), activity.hashCode(), available, lineItem, true, false);
         }
         else
         {
            ((VirtualLineItemAttributes) viewAttributes).update(lineItem, activity.hashCode());
         }
      }

      /**
       * A click redraws the row with the negated struck state at once, then calls
       * switchStruckState inside a GuardedCommand. The view uses the negation because the stored
       * state changes only afterwards. Other events get the default handling, and clicks return
       * true.
       */
      @Override
      public boolean onObjectEvent(final Activity activity, Object viewAttributes, View view, final LineItem businessObject,
                                   SmartAdapters.ObjectEvent objectEvent, int position)
      {
         boolean toReturn = true;
         if (objectEvent == SmartAdapters.ObjectEvent.Clicked)
         {
            // A click toggles the struck state of the line item
            if (businessObject.isVirtual == false)
            {
               ((LineItemAttributes) viewAttributes).updateStruckState(businessObject, (businessObject.isStruck() == false));
            }
            else
            {
               ((VirtualLineItemAttributes) viewAttributes).updateStruckState(businessObject, (businessObject.isStruck() == false));
            }

            SmartCommands.execute(new SmartCommands.GuardedCommand<Activity>(activity)
            {
               @Override
               protected void runGuarded() throws Exception
               {
                  businessObject.switchStruckState();
               }
            });
         }
         else
         {
            toReturn = super.onObjectEvent(activity, viewAttributes, view, businessObject, objectEvent, position);
         }
         return toReturn;
      }
   }

   /**
    * Hides the header, then opens the system search with an empty, selected initial query and the
    * list name in appSearchData. The final false keeps it out of global search.
    */
   private void launchSearch()
   {
      headerView.setVisibility(View.GONE);
      Bundle appSearchData = new Bundle();
      appSearchData.putString("personalListName", personalListName);
      startSearch("", true, appSearchData, false);
   }

}
