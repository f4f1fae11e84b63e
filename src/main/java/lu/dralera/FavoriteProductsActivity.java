/*
 * Lets the user tick favorite products and copy them into the personal list named by the
 * "personalListName" intent extra. retrieveBusinessObjectsList loads that list and the favorites,
 * and wraps each favorite line item as a checkable row ordered by sortingMethod. The three header
 * toggles change sortingMethod and reload the list. Selection broadcasts go through the
 * multi-selection handler, which enables the footer button. Pressing that button copies the
 * selected items, broadcasts a list-changed action carrying the list name, and closes the
 * activity.
 */
package lu.dralera;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.framework.SmartAdapters;

import java.util.ArrayList;
import java.util.List;

import lu.dralera.bo.LineItem;
import lu.dralera.bo.v2.FavoriteProducts;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.ws.DraleraServices;

/**
 * The "favorite products" view, used for select the user's personal list items.
 */
public final class FavoriteProductsActivity
    extends DraleraListActivity
    implements AppPublics.BroadcastListenerProvider, AppPublics.MultiSelectionHandler.OnMultiSelectionChanged<String>, View.OnClickListener
{

   /**
    * Tracks the ids of the selected rows; its getSelectedObjects result decides what gets copied
    * into the personal list.
    */
   private final AppPublics.MultiSelectionHandler<String> multiSelectionHandler = new AppPublics.MultiSelectionHandler<String>();

   private View abc, popular, recent;

   private Button addToPersonalList;

   private String personalListName;

   private FavoriteProducts favoriteProducts;

   /**
    * Read on every reload in retrieveBusinessObjectsList, so changing it and refreshing reorders
    * the rows.
    */
   private FavoriteProducts.FavoriteSortingMethod sortingMethod = FavoriteProducts.FavoriteSortingMethod.Alphabetically;

   private PersonalList temporaryPersonalList;

   private PersonalList personalList;

   public AppPublics.BroadcastListener getBroadcastListener()
   {
      return new AppPublics.BroadcastListener()
      {
         public IntentFilter getIntentFilter()
         {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppPublics.MultiSelectionHandler.SELECTION_ACTION);
            intentFilter.addAction("personaListItemChangedAction");
            return intentFilter;
         }

         public void onReceive(Intent intent)
         {
            // The selection handler is tried first; only when it does not consume the intent is
            // the list-changed action checked.
            if (multiSelectionHandler.onSelection(intent, FavoriteProductsActivity.this) == false
                && "personaListItemChangedAction".equals(intent.getAction()) == true)
            {
               final String modifiedListName = intent.getStringExtra("businessObject");
               // Refreshes only when the changed list's name matches the temporary list, so
               // changes to other lists are ignored.
               if (temporaryPersonalList != null && temporaryPersonalList.getName().equals(modifiedListName) == true)
               {
                  // the "temporary" list at least has been modified
                  refreshBusinessObjectsAndDisplay();
               }
            }
         }
      };
   }

   @Override
   public void onRetrieveDisplayObjects()
   {
      super.onRetrieveDisplayObjects();

      getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
      getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);
      // we retrieve the parameters
      personalListName = getIntent().getStringExtra("personalListName");

      View headerView = LayoutInflater.from(this).inflate(R.layout.favorite_products_header, null);
      abc = headerView.findViewById(R.id.abc);
      popular = headerView.findViewById(R.id.popular);
      recent = headerView.findViewById(R.id.recent);
      // Header and footer must be created here, because onFulfillDisplayObjects later attaches
      // listeners to these views.
      getWrappedListView().addHeaderFooterView(true, true, headerView);

      headerView = LayoutInflater.from(this).inflate(R.layout.single_button_footer, null);
      addToPersonalList = (Button) headerView.findViewById(R.id.button);
      // Starts disabled until onSelectionChanged reports at least one selected row.
      addToPersonalList.setEnabled(false);
      addToPersonalList.setText(getString(R.string.FavoriteProducts_addToPersonalList, personalListName));
      getWrappedListView().addHeaderFooterView(false, true, headerView);
   }

   @Override
   public int getViewTypeCount()
   {
      return 2;
   }

   public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
       throws LifeCycle.BusinessObjectUnavailableException
   {
      try
      {
         personalList = DraleraServices.getInstance().getPersonalListByName(personalListName, StoreChooserActivity.getStoreUID(getPreferences()));
      }
      catch (Exception exception)
      {
         throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
      // A missing list aborts retrieval instead of showing favorites with nowhere to copy them.
      if (personalList == null)
      {
         throw new LifeCycle.BusinessObjectUnavailableException("Cannot find the personal list with name '" + personalListName + "'");
      }

      favoriteProducts = DraleraServices.getInstance().getFavoriteProducts();

      final List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
      // Rows follow the current sortingMethod, for example alphabetical order on first load.
      for (LineItem lineItem : favoriteProducts.getLineItems(sortingMethod))
      {
         // there are the favorite products
         wrappers.add(new PersonalListEditionActivity.CheckableLineItemWrapper(lineItem, false, true, false));
      }
      return wrappers;
   }

   @Override
   public void onFulfillDisplayObjects()
   {
      super.onFulfillDisplayObjects();
      abc.setOnClickListener(this);
      popular.setOnClickListener(this);
      recent.setOnClickListener(this);
      addToPersonalList.setOnClickListener(this);
      // Passing false avoids a second load, since the list was just retrieved in alphabetical
      // order.
      updateSortingMethod(FavoriteProducts.FavoriteSortingMethod.Alphabetically, false);
   }

   public void onSelectionChanged(boolean previouslyAtLeastOneSelected, boolean atLeastOneSelected, List<String> selectedObjects)
   {
      addToPersonalList.setEnabled(atLeastOneSelected);
   }

   public void onClick(View view)
   {
      if (view == abc)
      {
         updateSortingMethod(FavoriteProducts.FavoriteSortingMethod.Alphabetically, true);
      }
      else if (view == popular)
      {
         updateSortingMethod(FavoriteProducts.FavoriteSortingMethod.Popular, true);
      }
      else if (view == recent)
      {
         updateSortingMethod(FavoriteProducts.FavoriteSortingMethod.Recent, true);
      }
      else if (view == addToPersonalList)
      {
         // The copy happens before the broadcast, so listeners reloading that list by name see the
         // new items.
         favoriteProducts.copyLineItemsTo(personalList, multiSelectionHandler.getSelectedObjects());
         sendBroadcast(new Intent("personaListItemChangedAction").putExtra("businessObject", personalListName));
         finish();
      }
   }

   /**
    * @param reload determines whether the list has to be refreshed
    */
   private void updateSortingMethod(FavoriteProducts.FavoriteSortingMethod newSortingMethod, boolean reload)
   {
      sortingMethod = newSortingMethod;
      // Exactly one toggle is marked selected, the one matching the new sorting method.
      abc.setSelected(sortingMethod == FavoriteProducts.FavoriteSortingMethod.Alphabetically);
      popular.setSelected(sortingMethod == FavoriteProducts.FavoriteSortingMethod.Popular);
      recent.setSelected(sortingMethod == FavoriteProducts.FavoriteSortingMethod.Recent);
      if (reload == true)
      {
         refreshBusinessObjectsAndDisplay();
      }
   }

}
