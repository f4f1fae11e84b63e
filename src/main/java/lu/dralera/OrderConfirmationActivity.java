/*
 * Shows the confirmation of a placed order as a list: a header, an SMS-alert toggle bound to the
 * user, the pickup store row that opens its detail, and the estimated total, with a footer holding
 * save-as-list and ok buttons. Rows come from the service (user, personal lists, full store) and
 * from intent extras (basket, order number, total), and the purchase is reported to analytics once
 * per instance. Saving as a list first checks a limit of 10 lists, starts
 * CreatePersonalListActivity for a result, then looks the new list up by name and copies the
 * basket into it. Toggling SMS alerts pushes the user info and broadcasts a reload whose listener
 * forces a fresh user fetch.
 */
package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.framework.SmartAdapters;

import dalvalix.dralera.mobile.service.contract.model.SrvStore;
import dalvalix.dralera.mobile.service.contract.model.SrvUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lu.dralera.analytics.AnalyticsManager;
import lu.dralera.bo.Basket;
import lu.dralera.bo.v2.FavoriteProducts;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * The activity that displays the confirmation of a placed order.
 *
 */
public final class OrderConfirmationActivity
    extends WrappedSmartListActivity<TitleBar.TitleBarAggregate>
    implements View.OnClickListener, AppPublics.BroadcastListenerProvider
{

   /**
    * Request code that lets onActivityResult recognise the list-creation screen's result.
    */
   private final static int CREATE_NEW_PERSONAL_LIST_REQUEST_CODE = 0;

   /**
    * Read from the intent on each retrieval; used both for analytics and for copying items into a
    * new personal list.
    */
   private Basket basket;

   private String orderNumber;

   private Button saveButton;

   private Button ok;

   /**
    * Reloaded on each retrieval; its size is checked against the limit of 10 before a list can be
    * created.
    */
   private List<PersonalList> personalLists;

   /**
    * Stays at its previous value, null at first, when no email is stored; a null user disables the
    * SMS row.
    */
   private SrvUser user;

   /**
    * True normally; set false by a reload so the next retrieval bypasses the cache, then reset to
    * true.
    */
   private boolean fromCache = true;

   /**
    * Ensures the purchase is sent to analytics only once for this activity instance.
    */
   private boolean purchaseSent;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      final Configuration configuration = getBaseContext().getResources().getConfiguration();
      // Re-applies the app's forced locale on return from another screen, before any strings are
      // read.
      DraleraApplication.forceLocale(this, getPreferences(), configuration);
      switch (requestCode)
      {
      case CREATE_NEW_PERSONAL_LIST_REQUEST_CODE:
         // Only a successful creation is handled; a cancelled creation screen leaves the
         // confirmation unchanged.
         if (resultCode == RESULT_OK)
         {
            final String newPersonalListName = data.getStringExtra("personalListName");
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.working));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Could not save the order basket as a new personal list with name '" + newPersonalListName + "'",
                R.string.toast_actionFailure, progressDialog) {

               @Override
               protected void runGuardedDialog() throws Exception
               {
                  // The new list is found by the name returned and the current store; a null
                  // result becomes an exception reported through the guarded command.
                  final PersonalList newPersonalList = DraleraServices.getInstance().getPersonalListByName(newPersonalListName, StoreChooserActivity.getStoreUID(getPreferences()));
                  if (newPersonalList == null)
                  {
                     throw new IllegalStateException("Cannot find the personal list with name '" + newPersonalListName + "'");
                  }
                  final FavoriteProducts favoriteProducts = DraleraServices.getInstance().getFavoriteProducts();
                  // Copies the basket's items into the newly created list.
                  favoriteProducts.copyItems(basket, newPersonalList);
                  // The dialog is built through runOnUiThread so it appears on the main thread
                  // whatever thread runs the command.
                  runOnUiThread(new Runnable() {

                     public void run()
                     {
                        new AlertDialog.Builder(OrderConfirmationActivity.this).setTitle(getTitle())
                           .setMessage(R.string.OrderConfirmation_dialogMessage_personalListCreated).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                              public void onClick(DialogInterface dialog, int which)
                              {
                                 // OK opens the new list and closes the confirmation; cancel
                                 // leaves the user here.
                                 startActivity(new Intent(getApplicationContext(), PersonalListDetailActivity.class).putExtra("personalListName", newPersonalList.getName()));
                                 finish();
                              }

                           }).setNegativeButton(android.R.string.cancel, null).show();
                     }
                  });
               }
            });
         }
         break;
      default:
         break;
      }
      // The superclass is still called for every request code.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public AppPublics.BroadcastListener getBroadcastListener()
   {
      // Listens for reloads addressed to this class; the overridden getIntentFilter and onReceive
      // only delegate.
      return new AppPublics.ReloadBroadcastListener(getClass()) {

         @Override
         public IntentFilter getIntentFilter()
         {
            return super.getIntentFilter();
         }

         @Override
         public void onReceive(Intent intent)
         {
            super.onReceive(intent);
         }

         @Override
         protected void onReload()
         {
            // We definitively want the fresh user information here
            fromCache = false;
            // Re-runs the retrieval, which now fetches the user without the cache.
            refreshBusinessObjectsAndDisplay();
         }

      };
   }

   @Override
   public int getViewTypeCount()
   {
      // The header uses type 1 and the SMS row type 2; the count must cover every type in the
      // list.
      return 4;
   }

   @Override
   public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException
   {
      // Without a stored email the user fetch is skipped.
      final String email = SigninActivity.getEmail(getPreferences());
      if (email != null)
      {
         try
         {
            // fromCache is reset only after a successful fetch; if the fetch throws, the next
            // retrieval still bypasses the cache.
            user = DraleraServices.getInstance().getUser(fromCache, email);
            fromCache = true;
         }
         catch (Values.CacheException exception)
         {
            throw new LifeCycle.BusinessObjectUnavailableException(exception);
         }
      }
      try
      {
         personalLists = DraleraServices.getInstance().getPersonalLists(false, StoreChooserActivity.getStoreUID(getPreferences()));
      }
      catch (Exception exception)
      {
         throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }

      final SrvStore store;
      try
      {
         store = DraleraServices.getInstance().getFullStore(StoreChooserActivity.getStoreUID(getPreferences()));
      }
      catch (Values.CacheException exception)
      {
         throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }

      // Extras are reread each time; a missing estimatedTotal defaults to 0.
      basket = (Basket) getIntent().getSerializableExtra("basketExtra");
      orderNumber = getIntent().getStringExtra("orderNumberExtra");
      final double estimatedTotal = getIntent().getDoubleExtra("estimatedTotal", 0);

      final List<SmartAdapters.BusinessViewWrapper<?>> result = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
      result.add(new HeaderWrapper(getString(R.string.OrderConfirmation_confirmMessage_title), getString(R.string.OrderConfirmation_confirmMessage_message)));

      // The user may be null here, which leaves the toggle disabled and unchecked.
      result.add(new SwitchableOrderItemWrapper(user, getString(R.string.OrderConfirmation_SMSAlert_label), getString(R.string.OrderConfirmation_SMSAlert_message)));

      // Formats the store's name, street, post code and city into one display string.
      final String storeDisplay = getString(R.string.OrderBasket_withdrawalStore_content, store.getName(), store.getStreet(), store.getPostCode(), store.getCity());

      // The callback ignores its argument and opens the store detail for the pickup store's UID.
      result.add(new OrderBasketActivity.ItemWrapper(new Events.OnBusinessCompletion<Events.OnBusinessCompletion<String>>() {

         public void done(Events.OnBusinessCompletion<String> completion)
         {
            startActivity(new Intent(getApplicationContext(), StoreLocatorDetailActivity.class).putExtra("storeId", store.getUID()));
         }

      }, getString(R.string.OrderConfirmation_withdrawalStore_label), storeDisplay, R.drawable.ic_arrowdetail, 3));

      // The total row passes no callback and -1 where the store row passes a drawable.
      result.add(new OrderBasketActivity.ItemWrapper(null, getString(R.string.OrderConfirmation_estimatedTotal_label), ToolsClass.getPrice(getResources(), estimatedTotal), -1, 3));

      
      // The purchase is sent to analytics on the first retrieval only, not on the reloads.
      if (purchaseSent == false)
      {
         // basket is already set above, which SendStatsPurchase needs to list the products.
         SendStatsPurchase(orderNumber);
         purchaseSent = true;
      }
      
      return result;
   }

   @Override
   public void onFulfillDisplayObjects()
   {
      super.onFulfillDisplayObjects();

      // Inflated without a parent, then attached to the wrapped list below.
      final View footer = LayoutInflater.from(this).inflate(R.layout.order_confirmation_footer, null);
      saveButton = (Button) footer.findViewById(R.id.saveList);
      saveButton.setOnClickListener(this);

      ok = (Button) footer.findViewById(R.id.ok);
      ok.setOnClickListener(this);
      getWrappedListView().addHeaderFooterView(false, true, footer);
   }

   public void onClick(View v)
   {
      if (v == saveButton)
      {
         // With 10 or more lists, creation is refused and only an information dialog is shown.
         if (personalLists.size() >= 10)
         {
            new AlertDialog.Builder(OrderConfirmationActivity.this).setTitle(R.string.PersonalListDetail_cant_add_list_full_title)
               .setMessage(R.string.PersonalListDetail_cant_add_list_full_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int which)
                  {
                     dialog.dismiss();
                  }
               }).show();
         }
         else
         {
            new AlertDialog.Builder(OrderConfirmationActivity.this).setTitle(getTitle()).setMessage(getString(R.string.OrderConfirmation_saveAsList))
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int which)
                  {
                     dialog.dismiss();
                     // The outcome returns through onActivityResult with
                     // CREATE_NEW_PERSONAL_LIST_REQUEST_CODE.
                     startActivityForResult(new Intent(getApplicationContext(), CreatePersonalListActivity.class), CREATE_NEW_PERSONAL_LIST_REQUEST_CODE);
                  }
               }).setNegativeButton(android.R.string.cancel, null).show();
         }
      }
      else if (v == ok)
      {
         // CLEAR_TOP returns to a MenuActivity already in the task, closing the activities above
         // it.
         startActivity(new Intent(this, MenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      }
   }

   private static final class HeaderAttributes
   {

      private final TextView title;

      private final TextView content;

      public HeaderAttributes(View rootView)
      {
         title = (TextView) rootView.findViewById(R.id.title);
         content = (TextView) rootView.findViewById(R.id.content);
      }

      public void update(String titleLabel, String contentLabel)
      {
         this.title.setText(titleLabel);
         this.content.setText(contentLabel);
      }

   }

   /**
    * Passes the title as the business object but binds from the stored title and content strings.
    */
   private static final class HeaderWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<String>
   {

      private final String title;

      private final String content;

      public HeaderWrapper(String title, String content)
      {
         super(title, 1, R.layout.order_confirmation_header);
         this.title = title;
         this.content = content;
      }

      @Override
      public boolean isEnabled(String item)
      {
         // The header row cannot be selected.
         return false;
      }

      @Override
      protected Object extractNewViewAttributes(Activity activity, View rootView, String title)
      {
         return new HeaderAttributes(rootView);
      }

      @Override
      protected void updateView(Activity activity, Object attributes, View rootView, String title, int position)
      {
         ((HeaderAttributes) attributes).update(this.title, this.content);
      }

   }

   private static final class SwitchableOrderItemAttributes
   {

      private final TextView title;

      private final TextView detail;

      private final ImageView button;

      public SwitchableOrderItemAttributes(View rootView)
      {
         title = (TextView) rootView.findViewById(R.id.title);
         detail = (TextView) rootView.findViewById(R.id.detail);
         button = (ImageView) rootView.findViewById(R.id.toggle);
      }

      public void update(String titleLabel, String detailLabel, boolean toggled)
      {
         this.title.setText(titleLabel);
         this.detail.setText(detailLabel);
         // Shows the state with the platform's checkbox on and off drawables.
         this.button.setImageResource(toggled ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
      }

   }

   /**
    * The SMS-alert row, bound to the user; its view type is 2.
    */
   final static class SwitchableOrderItemWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<SrvUser>
   {

      private final String title;

      private final String detail;

      public SwitchableOrderItemWrapper(SrvUser user, String title, String detail)
      {
         super(user, 2, R.layout.settings_switchable_item);
         this.title = title;
         this.detail = detail;
      }

      @Override
      public boolean isEnabled(SrvUser user)
      {
         // Disabled while no user has been loaded.
         return user != null;
      }

      @Override
      protected Object extractNewViewAttributes(Activity activity, View rootView, SrvUser user)
      {
         return new SwitchableOrderItemAttributes(rootView);
      }

      /**
       * A null user is drawn as unchecked.
       */
      @Override
      protected void updateView(Activity activity, Object attributes, View rootView, SrvUser user, int position)
      {
         ((SwitchableOrderItemAttributes) attributes).update(title, detail, user == null ? false : user.getSMSAlert());
      }

      @Override
      public boolean onObjectEvent(final Activity activity, Object attributes, View view, final SrvUser user, SmartAdapters.ObjectEvent event, int position)
      {
         // Clicks are handled only when a user is loaded; otherwise the superclass decides.
         if (event == SmartAdapters.ObjectEvent.Clicked && user != null)
         {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.working));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            SmartCommands.execute(new SmartCommands.DialogGuardedCommand(activity, "Couldn't save the user's preferences", R.string.toast_actionFailure, progressDialog) {

               @Override
               protected void runGuardedDialog() throws Exception
               {
                  // Sends the inverted SMS-alert flag and the user's current CartePlus value
                  // unchanged; the broadcast that follows reaches the listener built for the same
                  // activity class, which reloads a fresh user so the toggle shows the new state.
                  DraleraServices.getInstance().pushUserInfo(SigninActivity.getEmail(PreferenceManager.getDefaultSharedPreferences(activity)), !user.getSMSAlert(),
                     user.getCartePlus());
                  // We broadcast a reload
                  AppPublics.ReloadBroadcastListener.broadcastReload(activity, activity.getClass(), null);
               }
            });
            // Returning true marks the click as handled.
            return true;
         }
         else
         {
            return super.onObjectEvent(activity, attributes, view, user, event, position);
         }
      }
   }

   /**
    * Builds the page name from the upper-cased app language, e.g. "fr" gives
    * "FR:OrderConfirmation", and sends it to analytics with the basket's products and the order
    * number.
    */
   private void SendStatsPurchase(String orderNumber){
      String Lang = DraleraApplication.getLocale(getPreferences()).toUpperCase(Locale.getDefault());
      String pageName = String.format("%s:OrderConfirmation", Lang);
      
      // Serialises the basket's items into the product string the analytics call expects.
      final String strProducts = AnalyticsManager.formatProducts(basket.getBasket().getItems());
			
      AnalyticsManager.sendStats(pageName, "Checkout", "purchase", strProducts, orderNumber, null, null, null, Lang, getApplication(), getPreferences());    	    	
			
   }
   
}
