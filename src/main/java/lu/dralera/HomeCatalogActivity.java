/*
 * Shows the root catalog hierarchies in a grid, with a header that offers text search and barcode
 * scanning. Retrieval loads the roots through the services singleton, first from cache. Once the
 * grid is filled and the device is online, a refresh is requested with fromCache cleared so the
 * roots are fetched again. A grid click opens a product list for a promotional hierarchy or the
 * catalog for a root id, and a scan result is resolved to a product shown in its detail screen.
 */
package lu.dralera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lu.dralera.adapters.HomeHierarchyAdapter;
import lu.dralera.bo.ComparioProduct;
import lu.dralera.ws.DraleraServices;

/**
 * The catalog activity.
 */
public final class HomeCatalogActivity
      extends
      SmartActivity<TitleBar.TitleBarAggregate>
      implements
      LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy,
      View.OnClickListener,
      AdapterView.OnItemClickListener
{

   private GridView catalogGridView;

   private View headerView;

   private EditText searchText;

   private View scan;

   private HomeHierarchyAdapter mCatalogAdapter;

   /**
    * Request code matched in onActivityResult for results returned by ScanActivity.
    */
   private final static int REQUEST_CODE_SCAN = 0;

   private FrameLayout mEmptyView;

   /**
    * Root hierarchies from the last retrieval, indexed in grid order by onItemClick.
    */
   List<SrvHierarchy> rootHierarchies;

   public GridView getCatalogGridView()
   {
      return catalogGridView;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // The locale from preferences is applied again on return from the scanner, as it is before
      // the scanner is launched.
      final Configuration conf = getBaseContext().getResources().getConfiguration();
      DraleraApplication.forceLocale(this, getPreferences(), conf);
      // Handled only for a successful scan with a non-empty action; the action carries the scanned
      // code, which is used as the EAN.
      if (requestCode == HomeCatalogActivity.REQUEST_CODE_SCAN && resultCode == RESULT_OK && data != null && !data.getAction().equals(""))
      {
         // A non-cancelable indeterminate dialog is handed to the guarded command together with
         // the error message and the failure toast resource.
         final ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.working));
         progressDialog.setIndeterminate(true);
         progressDialog.setCancelable(false);
         progressDialog.show();
         SmartCommands.execute(new SmartCommands.DialogGuardedCommand(HomeCatalogActivity.this, getString(R.string.scan_result_no_item_found), R.string.toast_actionFailure, progressDialog)
         {
            @Override
            protected void runGuardedDialog()
                  throws Exception
            {
               // Looks up the product for the scanned EAN in the store held in preferences, then
               // opens its detail screen with the full object and the FROM_FULL origin.
               final String storeId = StoreChooserActivity.getStoreUID(getPreferences());
               ComparioProduct product = DraleraServices.getInstance().getComparioProductByEAN(false, storeId, data.getAction(), 1);
               startActivity(new Intent(getApplicationContext(), ProductDetailActivity.class).putExtra("productFullObject", product)
                     .putExtra("productDetailFrom", ProductDetailActivity.FROM_FULL));
            }

            @Override
            public Throwable onThrowable(Throwable throwable)
            {
               // Walks the cause chain for a service exception. A 301 status is reported as no
               // item found with a long toast on the UI thread, and null is returned; any other
               // failure goes to the default handling.
               final DraleraServices.DraleraException draleraException = (DraleraServices.DraleraException) ActivityController.AbstractExceptionHandler.searchForCause(throwable, DraleraServices.DraleraException.class);
               if (draleraException != null && draleraException.getStatusCode() == 301)
               {
                  runOnUiThread(new Runnable()
                  {
                     public void run()
                     {
                        Toast.makeText(getApplicationContext(), R.string.scan_result_no_item_found, Toast.LENGTH_LONG).show();
                     }
                  });
               }
               else
               {
                  return super.onThrowable(throwable);
               }

               return null;
            }
         });
      }
   }

   /**
    * Starts true so the first retrieval reads from cache; it is set back to true after each
    * successful retrieval and cleared only by onFulfillDisplayObjects when online.
    */
   boolean fromCache = true;

   public void onRetrieveBusinessObjects()
         throws LifeCycle.BusinessObjectUnavailableException
   {
      if (Connectivity.getInstance().isOnline() == false)
      {
         fromCache = true;
      }
      final String storeUID = StoreChooserActivity.getStoreUID(getPreferences());
      try
      {
         // The refresh indicator is a view, so it is switched on through the UI thread.
         runOnUiThread(new Runnable()
         {
            public void run()
            {
               getAggregate().getAttributes().toggleRefresh(true);
            }
         });

         rootHierarchies = DraleraServices.getInstance().getRootHierarchies(fromCache, storeUID);
         // Reset so a later retrieval uses the cache unless fromCache is cleared again.
         fromCache = true;
      }
      catch (Exception exception)
      {
         // Any failure, whether from cache or network, is reported to the lifecycle as unavailable
         // business objects.
         throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
   }

   public void onRetrieveDisplayObjects()
   {
      setContentView(R.layout.home_catalog_category);
      catalogGridView = (GridView) findViewById(R.id.catalog_gridview);

      headerView = findViewById(R.id.header_action);
      searchText = (EditText) headerView.findViewById(R.id.header_edit_text);
      scan = headerView.findViewById(R.id.personal_list_header_scan_button);

      mEmptyView = (FrameLayout) findViewById(R.id.catalog_empty);
      // A loading view fills the empty frame until onFulfillDisplayObjects hides it.
      final View view = LayoutInflater.from(this).inflate(R.layout.list_loading, null);
      mEmptyView.addView(view);

      getAggregate().getAttributes().setTitle(getString(R.string.Catalog_label));
   }

   public void onFulfillDisplayObjects()
   {
      mEmptyView.setVisibility(View.GONE);
      mCatalogAdapter = new HomeHierarchyAdapter(this, rootHierarchies);
      catalogGridView.setAdapter(mCatalogAdapter);
      catalogGridView.setOnItemClickListener(this);
      searchText.setOnClickListener(this);
      scan.setOnClickListener(this);

      // When offline the cached roots stay as shown; when online a refresh is requested with the
      // cache bypassed.
      if (Connectivity.getInstance().isOnline())
      {
         fromCache = false;
         refreshBusinessObjectsAndDisplay();
      }

   }

   public void onSynchronizeDisplayObjects()
   {
      // Switches off the refresh indicator that onRetrieveBusinessObjects switched on.
      getAggregate().getAttributes().toggleRefresh(false);

      searchText.requestFocus();
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus)
   {
      // Brings back the header that launchSearch hides before the search UI opens.
      if (hasFocus && headerView != null)
      {
         headerView.setVisibility(View.VISIBLE);
      }
      super.onWindowFocusChanged(hasFocus);
   }

   public void onClick(View view)
   {
      if (view == searchText)
      {
         launchSearch();
      }
      else if (view == scan)
      {
         final Configuration conf = getBaseContext().getResources().getConfiguration();
         DraleraApplication.forceLocale(this, getPreferences(), conf);
         // The scanner's result comes back to onActivityResult under REQUEST_CODE_SCAN.
         startActivityForResult(new Intent(this, ScanActivity.class), REQUEST_CODE_SCAN);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
   {

      SrvHierarchy selectedHierarchyFull = (SrvHierarchy) mCatalogAdapter.getItem(position);

      // A promotional hierarchy opens a product list with the full object; any other opens the
      // catalog with a one-element id stack and the root's label.
      if (selectedHierarchyFull.IsPromo)
      {
         Intent startIntent = new Intent(this, ProductListActivity.class).putExtra("productHierarchy", selectedHierarchyFull);
         startActivity(startIntent);
      }
      else
      {

         LinkedList<Integer> selectedHierarchy = new LinkedList<Integer>();

         // The root is read from rootHierarchies behind a size guard, and a root with a null id
         // opens nothing. Example: a click on a root with id 17 starts CatalogActivity with the
         // stack [17].
         if (position < rootHierarchies.size())
         {
            Integer hierarchyId = rootHierarchies.get(position).getId();
            String hierarchyLabel = rootHierarchies.get(position).getLabel().toString();

            if (hierarchyId != null)
            {
               selectedHierarchy.add(hierarchyId);
               Intent intent = new Intent(getApplicationContext(), CatalogActivity.class).putExtra("productHierarchyStackID", selectedHierarchy).putExtra(
                     "productHierarchyName", hierarchyLabel);
               startActivity(intent);
            }
         }
      }
   }

   private void launchSearch()
   {
      headerView.setVisibility(View.GONE);
      // Empty initial query, initial query selected, no extra app data, and an app search rather
      // than a global search.
      startSearch("", true, null, false);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<StaticMenuCommand> getMenuCommands()
   {
      // A single Home command, with shortcut keys 1 and h, that returns to the home activity.
      final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
      commands.add(new StaticMenuCommand(R.string.menu_home, '1', 'h', lu.dralera.R.drawable.ic_menu_home, new Commands.StaticEnabledExecutable()
      {
         @Override
         public void run()
         {
            getAggregate().goToHomeActivity();
         }
      }));
      return commands;
   }

}
