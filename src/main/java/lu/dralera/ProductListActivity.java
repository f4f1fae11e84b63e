/*
 * Shows a paged list of products for a hierarchy category, a promotion or a text search, with a
 * slide-in filter panel and sort dialogs. When online, each call to retrieveBusinessObjectsList
 * fetches one page of NB_RESULT_BY_PAGE products for mCurrentUrl and either replaces or extends
 * mFullComparioProductList; the "show more" footer moves mPageIndex forward. When offline, up to
 * MAX_NB_PAGE_OFFLINE pages are loaded once and then filtered, counted and sorted in memory. The
 * slider callbacks send the lifecycle methods either to the FilterView or to the product list. The
 * flags fromCache, fromCacheFilters, takeFromFullProduct and mIsOfflineLoaded, together with
 * mPageIndex, decide what the next refreshBusinessObjectsAndDisplay call loads.
 */
package lu.dralera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.talvovel.droid4me.menu.MenuCommand;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.droid4me.ui.WrappedListView;

import dalvalix.dralera.mobile.service.contractv3.model.SrvFilter;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilterValue;
import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;
import dalvalix.dralera.mobile.service.contractv3.model.SrvSorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.ComparioPromotion;
import lu.dralera.bo.FullComparioProductList;
import lu.dralera.bo.enums.ComparioProperties;
import lu.dralera.bo.enums.SortingMode;
import lu.dralera.bo.v2.FavoriteProducts;
import lu.dralera.bo.v2.PersonalList;
import lu.dralera.listeners.SimpleWrappedListListener;
import lu.dralera.widget.FilterView;
import lu.dralera.widget.PullToRefreshWrappedListView;
import lu.dralera.widget.SliderView;
import lu.dralera.ws.DraleraServices;

/**
 * Acts as the click listener for the scan button, the show-more footer and the title-bar close
 * action. It also listens to the slider and to pull-to-refresh, supplies the filter list to the
 * FilterView, and receives the broadcasts listed in getBroadcastListener.
 */
public final class ProductListActivity extends DraleraListActivity implements View.OnClickListener, SliderView.SliderListener, PullToRefreshWrappedListView.OnRefreshListener, SimpleWrappedListListener,
    AppPublics.BroadcastListenerProvider {
  /******************************************************************************************************
   * ATTRIBUTES
   ******************************************************************************************************/
  private static final int SCAN_REQUEST_CODE = 0;
  /**
   * Intent extra key. When true, the first online page comes from the promotion product list, and
   * the header shows the promotion count instead of the search field.
   */
  static final String FROM_PROMO = "fromPromo";
  /**
   * Page size. It sets how many products each request asks for, where the list scrolls after a new
   * page, and how many pages an offline load covers.
   */
  public static final int NB_RESULT_BY_PAGE = 20;
  /**
   * Upper bound on the pages loaded while offline. For example, 500 products give 500 / 20 = 25
   * pages, which is clamped to 10.
   */
  public static final int MAX_NB_PAGE_OFFLINE = 10;

  private View mScanButton;
  private EditText mSearchText;
  private String mSearchWord;

  /**
   * Passed to the product service calls. It is set back to true after every successful online load
   * so later loads may use the cache. Pull-to-refresh, hiding the slider, choosing an online sort
   * and onFulfillDisplayObjects set it to false to force a network load. It is forced to true
   * while offline.
   */
  private boolean fromCache = true;
  /**
   * Passed to getFilters. It becomes false after an online filter click or clear so that the
   * filter list is reloaded, and true again once the filter view has been synchronized.
   */
  private boolean fromCacheFilters = false;
  /**
   * Passed unchanged to getFilters.
   */
  private boolean needSortings = false;
  /**
   * Set just before the slider opens so that the next filter retrieval reads the filters already
   * held by mFullComparioProductList instead of calling the service. It is reset as soon as it has
   * been used.
   */
  private boolean takeFromFullProduct = false;

  private TextView mTvPromoCount;
  /**
   * Becomes true once the display objects are filled. launchSorting ignores the menu item until
   * then.
   */
  private boolean mIsListLoaded = false;
  private boolean isFromPromo = false;
  /* hierarchy search */
  private SrvHierarchy mHierarchy;
  /**
   * Service URL that describes the current query, filters and sorting. It is replaced by a filter
   * value's URL, a sorting URL or the promotion URL, and it is the empty string for a plain text
   * search.
   */
  private String mCurrentUrl;
  /**
   * Promotion URL without filters, taken from the first promotion page. onClickClearFilters
   * restores it.
   */
  private String mUrlPromo;
  /**
   * Personal list name, taken from the search app data or from the contextBundle extra. When it is
   * set, a HeaderWrapper header replaces the standard header.
   */
  private String mCurrentListName;
  /**
   * List position passed to setSelection after each synchronization. It already includes the
   * number of list header views.
   */
  private int mCurrentSelection = 0;
  /**
   * One-based page number. Online it is the next page to request. Offline it is the loop counter
   * of the bulk load and ends just past the last page loaded.
   */
  private int mPageIndex = 1;
  /**
   * Accumulated products of the current query, together with the filters, sortings and total
   * product count that came with page 1.
   */
  private FullComparioProductList mFullComparioProductList;

  /**
   * Container that slides the filter panel in next to mMainLayout. Its isSliderShown state decides
   * where the lifecycle methods go.
   */
  private SliderView mSliderView;
  /**
   * Filter panel. It is fed by retrieveCustomBusinessObjectsList and reports clicks back through
   * onClickFilterItem and onClickClearFilters.
   */
  private FilterView mFilterView;
  /**
   * Vertical layout holding the header on top and, below it, the list stacked with the overlay.
   */
  private LinearLayout mMainLayout;
  /**
   * Button that opens the slider. Its drawables show whether a filter is on.
   */
  private ImageButton mSliderButton;
  private ViewGroup mFilterWrapperLayout;
  /**
   * Footer row that loads the next page. It is inflated in onRetrieveDisplayObjects but only
   * attached when more products remain online.
   */
  private View mShowMoreView;
  private ProgressBar mShowMoreRefresh;

  /**
   * Comparator choice applied to the offline list after filtering. It is changed only by the
   * offline sort dialog.
   */
  private SortingMode mOfflineSorting = SortingMode.DEFAULT;
  /**
   * True once the offline pages have been loaded. onSynchronizeDisplayObjects compares it with the
   * current connectivity to detect a change since the last load.
   */
  private boolean mIsOfflineLoaded = false;
  /**
   * Translucent layer drawn over the list while the slider is open.
   */
  private FrameLayout mOverlay;
  /**
   * Header view inflated once and shared between createWrapperLayout and onRetrieveDisplayObjects;
   * whichever of the two runs first inflates it.
   */
  private View mHeaderView;
  /**
   * True when the activity was started with ACTION_SEARCH. It selects the search variants of
   * offline filtering, which allow one applied value per category, and the search title format.
   */
  private boolean fromSearch = false;

  /******************************************************************************************************
   * LISTENERS
   ******************************************************************************************************/

  @Override
  public AppPublics.BroadcastListener getBroadcastListener() {
    // The "finishAction" broadcast, which this activity also sends itself from onClick and from
    // the header add button, closes this screen. Connectivity broadcasts are received but ignored.
    return new AppPublics.BroadcastListener() {
      @Override
      public IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finishAction");
        intentFilter.addAction("connectivityChangedAction");
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent) {
        if ("finishAction".equals(intent.getAction())) {
          finish();
        } else if ("connectivityChangedAction".equals(intent.getAction())) {
          // Nothing to do on connectivity changes
        }
      }
    };
  }

  /******************************************************************************************************
   * ACTIVITY METHODS
   ******************************************************************************************************/
  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    // The locale is forced again before the result is handled. The scanner returns the scanned
    // code as the intent action, and an empty action is ignored.
    final Configuration config = getBaseContext().getResources().getConfiguration();
    // Forces the locale
    DraleraApplication.forceLocale(ProductListActivity.this, getPreferences(), config);

    switch (requestCode) {
    case SCAN_REQUEST_CODE:
      if (resultCode == RESULT_OK) {
        if (data != null && data.getAction().length() > 0) {
          // A non-cancelable progress dialog blocks the screen while the product is looked up by
          // its code. It is handed to the guarded command together with the failure message and
          // the toast resource.
          final ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.working));
          progressDialog.setIndeterminate(true);
          progressDialog.setCancelable(false);
          progressDialog.show();
          SmartCommands.execute(new SmartCommands.DialogGuardedCommand<ProductListActivity>(this, getString(R.string.scan_result_no_item_found), R.string.toast_actionFailure,
              progressDialog) {
            @Override
            protected void runGuardedDialog() throws Exception {
              // The lookup is scoped to the store chosen in the preferences. On success the
              // product detail screen opens with the full product object.
              final String storeUid = StoreChooserActivity.getStoreUID(getPreferences());
              @SuppressWarnings("deprecation")
              ComparioProduct product = DraleraServices.getInstance().getComparioProductByEAN(false, storeUid, data.getAction(), 1);
              // shows the default product screen
              startActivity(new Intent(getApplicationContext(), ProductDetailActivity.class).putExtra("productFullObject", product).putExtra("productDetailFrom",
                  ProductDetailActivity.FROM_FULL));
            }
            
            @SuppressWarnings("unchecked")
            @Override
            public java.lang.Throwable onThrowable(java.lang.Throwable throwable) {
              // A DraleraException with status 301 anywhere in the cause chain means no product
              // matches the code. In that case a toast is shown on the UI thread and null is
              // returned, so the error goes no further. Every other error goes to the default
              // handling.
              DraleraServices.DraleraException draleraException = (DraleraServices.DraleraException) ActivityController.AbstractExceptionHandler.searchForCause(throwable,
                  DraleraServices.DraleraException.class);
              if (draleraException != null && draleraException.getStatusCode() == 301) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(getApplicationContext(), R.string.scan_result_no_item_found, Toast.LENGTH_LONG).show();
                  }
                });
                return null;
              } else {
                return super.onThrowable(throwable);
              }
            }
          });
        }
      }
      break;
    default:
      // Results for any other request code are left to the superclass.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRetrieveDisplayObjects() {
    super.onRetrieveDisplayObjects();

    getWrappedListView().getListView().setFastScrollEnabled(true);
    getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
    getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT); // fixes rendering bug when scrolling

    // createWrapperLayout may already have inflated the header; the header is inflated here only
    // if it has not been.
    if (mHeaderView == null) {
      // Retrieve the header
      mHeaderView = LayoutInflater.from(this).inflate(R.layout.product_list_header, null);
    }
    mSearchText = (EditText) mHeaderView.findViewById(R.id.header_edit_text);
    mScanButton = mHeaderView.findViewById(R.id.header_scan_button);
    mTvPromoCount = (TextView) mHeaderView.findViewById(R.id.header_nbpromos_text);

    // The filter panel retrieves its own views at the same point in the lifecycle as the list.
    mFilterView.onRetrieveDisplayObjects();

    // The footer's click is handled by onClick, which shows its spinner and requests the next
    // page.
    mShowMoreView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_show_more, null);
    mShowMoreRefresh = (ProgressBar) mShowMoreView.findViewById(R.id.pb_show_more);
    mShowMoreView.setOnClickListener(this);

    // The search word is taken from the first non-null value among "intent_extra_data_key",
    // USER_QUERY and QUERY, in that order.
    if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {

      fromSearch = true;
      mSearchWord = getIntent().getStringExtra("intent_extra_data_key");
      // TODO - see if this bundle can be checked directly without checking the Intent.ACTION_SEARCH
      if (mSearchWord == null) {
        mSearchWord = getIntent().getStringExtra(SearchManager.USER_QUERY);
        if (mSearchWord == null) {
          mSearchWord = getIntent().getStringExtra(SearchManager.QUERY);
        }
      }
      // search in favorites
      final Bundle bundle = getIntent().getBundleExtra(SearchManager.APP_DATA);
      // The app data bundle from the search framework takes priority. Otherwise a "contextBundle"
      // extra may still carry the personal list name.
      if (bundle != null) {
        mCurrentListName = bundle.getString("personalListName");

        DraleraTitleBar.setFinishOnFinishAction(bundle);
        DraleraTitleBar.addContextBundle(getIntent(), bundle);
      } else if (getIntent().getBundleExtra("contextBundle") != null) {
        mCurrentListName = getIntent().getBundleExtra("contextBundle").getString("personalListName");
      }

      // With a personal list, the standard header is removed and replaced at index 0 by a
      // search_result_header view built through HeaderWrapper. Its own slider button is rewired to
      // the slider, and its text reads "products containing" followed by the search word.
      if (mCurrentListName != null) {
        headerWrapper = new HeaderWrapper(mSearchWord, mCurrentListName);
        headerViewHolder = new SmartAdapters.BusinessViewHolder<String>(headerWrapper);
        final View headerView = headerViewHolder.getView(this);

        mSliderButton = (ImageButton) headerView.findViewById(R.id.header_slider_button);
        mSliderView.setButtonActivatingSlider(mSliderButton);
        mMainLayout.removeView(mHeaderView);
        mMainLayout.addView(headerView, 0);
        headerWrapper.setHeader(getString(R.string.SearchResult_productsContaining, mSearchWord));
        headerViewHolder.updateView(this);
      }
      // The close action is handled by onClick, which broadcasts finishAction.
      getAggregate().getAttributes().setShowAction1(R.drawable.btn_close, this);
      mSearchText.setText(mSearchWord);
      // An empty URL makes search requests rely on the text only.
      mCurrentUrl = "";
    } else {
      // Hierarchy mode expects the intent extras to be present. The title combines the label and
      // the count; for example, a category labelled "Milk" with 42 products gives "Milk (42)".
      mHierarchy = (SrvHierarchy) getIntent().getExtras().getSerializable("productHierarchy");
      // Set the title:
      if (mHierarchy != null) {
        getAggregate().getAttributes().setTitle(mHierarchy.getLabel() + " (" + mHierarchy.getNbProducts() + ")");

        mCurrentUrl = mHierarchy.getUrl();
      }
      // If call from promo
      isFromPromo = getIntent().getExtras().getBoolean(FROM_PROMO, false);
      // The promotion screen swaps the search field for the promotion count label. Every other
      // non-search screen shows the search field.
      if (isFromPromo) {
        mSearchText.setVisibility(View.GONE);
        mTvPromoCount.setVisibility(View.VISIBLE);
      } else {
        mSearchText.setVisibility(View.VISIBLE);
        mTvPromoCount.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
    // While the slider is open, only the filter panel reloads and the product list is left as it
    // is.
    if (mSliderView.isSliderShown()) {
      mFilterView.onRetrieveBusinessObjects();
    } else {
      // Without a network, the service calls are told to read the cache.
      if (Connectivity.getInstance().isOnline() == false) {
        // Force usage of cache when offline
        fromCache = true;
      }
      super.onRetrieveBusinessObjects();
    }
  }

  @Override
  public void onBusinessObjectsRetrieved() {
    // Mirrors onRetrieveBusinessObjects: the retrieved objects go to whichever side was loaded.
    if (mSliderView.isSliderShown()) {
      mFilterView.onBusinessObjectsRetrieved();
    } else {
      super.onBusinessObjectsRetrieved();
    }
  }

  @Override
  protected WrappedListView<SmartAdapters.BusinessViewWrapper<?>, ListView, View> computeWrappedListView() {
    // Builds a pull-to-refresh list whose wrapper layout is replaced by a SliderView. The slider
    // holds the header, the list, the dimming overlay and the filter panel.
    PullToRefreshWrappedListView<SmartAdapters.BusinessViewWrapper<?>, View> wrappedListView = new PullToRefreshWrappedListView<SmartAdapters.BusinessViewWrapper<?>, View>(this, this) {
      @Override
      protected List<MenuCommand<SmartAdapters.BusinessViewWrapper<?>>> getContextualMenuCommands(SmartAdapters.BusinessViewWrapper<?> businessObject) {
        return ProductListActivity.this.getContextualMenuCommands(businessObject);
      }

      @Override
      public ViewGroup createWrapperLayout(Context context) {
        ViewGroup wrappedLayout = super.createWrapperLayout(context);
        // This may run before onRetrieveDisplayObjects, so the header is inflated here when it
        // does not exist yet.
        if (ProductListActivity.this.mHeaderView == null) {
          // Retrieve the header
          ProductListActivity.this.mHeaderView = LayoutInflater.from(ProductListActivity.this).inflate(R.layout.product_list_header, null);
        }
        mSliderButton = (ImageButton) ProductListActivity.this.mHeaderView.findViewById(R.id.header_slider_button);
        mOverlay = new FrameLayout(ProductListActivity.this);

        // mMainLayout takes the full weight. The header comes first, and below it a RelativeLayout
        // stacks the list wrapper and then the overlay, so the overlay draws above the list.
        mMainLayout = new LinearLayout(ProductListActivity.this);
        mMainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        mMainLayout.setOrientation(LinearLayout.VERTICAL);
        mMainLayout.addView(mHeaderView);

        RelativeLayout.LayoutParams lpOverlay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout rlOverlay = new RelativeLayout(ProductListActivity.this);
        lpOverlay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpOverlay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        wrappedLayout.setLayoutParams(lpOverlay);
        mOverlay.setLayoutParams(lpOverlay);
        // An alpha of 150 out of 255 makes the black layer about 59 percent opaque, which dims the
        // list behind the open slider.
        mOverlay.setBackgroundColor(ProductListActivity.this.getResources().getColor(android.R.color.black));
        mOverlay.getBackground().setAlpha(150);
        // The overlay stays hidden until onAfterShowSlider.
        mOverlay.setVisibility(View.GONE);

        rlOverlay.addView(wrappedLayout);
        rlOverlay.addView(mOverlay);

        mMainLayout.addView(rlOverlay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        mFilterView = new FilterView(ProductListActivity.this, ProductListActivity.this);
        mFilterWrapperLayout = mFilterView.createWrapperLayout(ProductListActivity.this);

        // Create the main slider
        mSliderView = new SliderView(ProductListActivity.this, mMainLayout, mFilterWrapperLayout, 0.8f);
        // The slider is stored in the inherited wrapperLayout field and is also returned as the
        // root of the list area.
        wrapperLayout = mSliderView;
        mSliderView.setButtonActivatingSlider(mSliderButton);
        mSliderView.setSliderListener(ProductListActivity.this);

        return mSliderView;
      }
    };
    // Pull gestures end up in onRefresh.
    wrappedListView.setOnRefreshListener(this);
    return wrappedListView;
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open filter slider. Only when the slider is closed does it leave the
    // screen.
    if (mSliderView != null && mSliderView.isSliderShown()) {
      mSliderView.toggleSlider();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // The header is made visible again each time the window regains focus.
    if (hasFocus && mHeaderView != null) {
      mHeaderView.setVisibility(View.VISIBLE);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  /******************************************************************************************************
   * SmartRefreshable METHODS
   ******************************************************************************************************/

  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException {

    // Online, this loads one page and adds it to the accumulated list. Offline, it loads every
    // page once and then filters and sorts locally on each call. Either way, each product is
    // wrapped in a ProductWrapper for the adapter.
    final List<SmartAdapters.BusinessViewWrapper<?>> productsList = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
    List<ComparioProduct> currentProductList;
    final String storeUid = StoreChooserActivity.getStoreUID(getPreferences());
    if (Connectivity.getInstance().isOnline()) {
      mIsOfflineLoaded = false;
      try {
        // The search text is sent only in search mode. Hierarchy and promotion screens rely on
        // mCurrentUrl alone.
        String textSearch = "";
        if (fromSearch)
          textSearch = mSearchWord;

        FullComparioProductList comparioProductListTmp;
        FullComparioProductList comparioProductList = new FullComparioProductList();
        // On the first promotion page, before any URL is known, the promotion list is fetched
        // instead. Its "CurrentUrl" feature becomes the URL for later pages and for filters, and
        // is also kept in mUrlPromo. If it is null it becomes "", so the next page-1 load fetches
        // the promotion list again.
        if (isFromPromo && mPageIndex == 1 && (mCurrentUrl == null || mCurrentUrl.length() == 0)) {
          // If we are from promo, the first time retrieve the promotion products list
          comparioProductListTmp = DraleraServices.getInstance().getComparioPromotionProductsList(fromCache, storeUid, NB_RESULT_BY_PAGE);
          comparioProductListTmp = ToolsClass.updateFullComparioProductListWithPromotions(comparioProductListTmp, this);
          // Take the url
          mCurrentUrl = (String) comparioProductListTmp.getFeatureDefinitions().get("CurrentUrl");
          // Need to set the promo url (default promo without filters)
          mUrlPromo = mCurrentUrl;
          // If promo url is null, set empty string
          if (mCurrentUrl == null) {
            mCurrentUrl = "";
          }
        } else {
          // Search products with url and filters, if is promo search the url is the promo url
          // otherwise we don't take care about mUrlPromo
          comparioProductListTmp = DraleraServices.getInstance().getComparioProductsList(fromCache, storeUid, 1, mPageIndex, NB_RESULT_BY_PAGE, textSearch,
              mCurrentUrl);
          comparioProductListTmp = ToolsClass.updateFullComparioProductListWithPromotions(comparioProductListTmp, this);
        }
        // Page 1 replaces the whole result, including filters, sortings and count. Later pages add
        // only their products.
        if (mPageIndex == 1) {
          mFullComparioProductList = comparioProductListTmp;
        } else {
          mFullComparioProductList.getComparioProducts().addAll(comparioProductListTmp.getComparioProducts());
        }

        // After a successful load, later requests may use the cache until something resets this
        // flag.
        fromCache = true;
        currentProductList = mFullComparioProductList.getComparioProducts();
        int nbHeaders = getWrappedListView().getListView().getHeaderViewsCount();

        // Worked example for page 3 with one header view: (3 - 1) * 20 = 40, minus 1 gives 39,
        // plus 1 header gives 40. That is the row of the last product from page 2, so the new
        // products appear just below it. Page 1 gives 0 plus the headers, which is the first
        // product.
        mCurrentSelection = (mPageIndex - 1) * NB_RESULT_BY_PAGE;
        mCurrentSelection = mCurrentSelection > 0 ? mCurrentSelection - 1 : 0;
        mCurrentSelection += nbHeaders;
      } catch (Exception exception) {
        // Any failure is reported to the lifecycle as an unavailable business object.
        throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
    } else {
      // The bulk load runs only once. onRefresh and any online load clear mIsOfflineLoaded so that
      // it runs again.
      if (!mIsOfflineLoaded) {
        try {
          mFullComparioProductList = new FullComparioProductList();
          // With no hierarchy count the bulk load assumes 5 pages. Otherwise it uses the count
          // divided by 20 and rounded to the nearest page: 130 gives 6.5, which rounds to 7; 9
          // gives 0.45, which rounds to 0 and is raised to 1; 500 gives 25, which is capped at 10.
          int nbMaxPageIndex = 5; // We make default at 5 pages
          if (mHierarchy != null && mHierarchy.getNbProducts() > 0) {
            // Calculate the max page index
            nbMaxPageIndex = Math.round(new Double(mHierarchy.getNbProducts()).floatValue() / NB_RESULT_BY_PAGE);
          }

          if (nbMaxPageIndex <= 0) {
            nbMaxPageIndex = 1;
          } else if (nbMaxPageIndex > MAX_NB_PAGE_OFFLINE) {
            nbMaxPageIndex = MAX_NB_PAGE_OFFLINE;
          }

          String textSearch = "";
          if (fromSearch) {
            textSearch = mSearchWord;
          }

          FullComparioProductList comparioProductListTmp = null;

          // The loop continues from the current mPageIndex, so callers reset it to 1 before a
          // fresh load. A null or empty page ends the loop by moving the index past the maximum.
          while (mPageIndex <= nbMaxPageIndex) {
            comparioProductListTmp = new FullComparioProductList();
            // The promotion special case matches the online path: page 1 with no URL fetches the
            // promotion list and records its URL.
            if (isFromPromo && mPageIndex == 1 && (mCurrentUrl == null || mCurrentUrl.length() == 0)) {
              comparioProductListTmp = DraleraServices.getInstance().getComparioPromotionProductsList(fromCache, storeUid, NB_RESULT_BY_PAGE);
              comparioProductListTmp = ToolsClass.updateFullComparioProductListWithPromotions(comparioProductListTmp, this);
              // Take the url
              mCurrentUrl = (String) comparioProductListTmp.getFeatureDefinitions().get("CurrentUrl");
              // Need to set the promo url (default promo without filters)
              mUrlPromo = mCurrentUrl;
              // If promo url is null, set empty string
              if (mCurrentUrl == null) {
                mCurrentUrl = "";
              }
            } else {
              comparioProductListTmp = DraleraServices.getInstance().getComparioProductsList(fromCache, storeUid, 1, mPageIndex, NB_RESULT_BY_PAGE, textSearch,
                  mCurrentUrl);
              comparioProductListTmp = ToolsClass.updateFullComparioProductListWithPromotions(comparioProductListTmp, this);
            }

            if (comparioProductListTmp == null || comparioProductListTmp.getComparioProducts() == null || comparioProductListTmp.getComparioProducts().size() == 0) {
              mPageIndex = nbMaxPageIndex + 1;
              break;
            } else {
              // After page 1, the page limit is recomputed from the total given by the filters,
              // using the same rounding and clamping. For example, 45 products give 2.25, which
              // rounds to 2 pages.
              if (mPageIndex == 1) {
                mFullComparioProductList = comparioProductListTmp;
                nbMaxPageIndex = ToolsClass.calculateTotalProductsFromFilters(mFullComparioProductList.getFilters());
                // Calculate the max page index
                nbMaxPageIndex = Math.round(new Double(nbMaxPageIndex).floatValue() / NB_RESULT_BY_PAGE);

                if (nbMaxPageIndex <= 0) {
                  nbMaxPageIndex = 1;
                } else if (nbMaxPageIndex > MAX_NB_PAGE_OFFLINE) {
                  nbMaxPageIndex = MAX_NB_PAGE_OFFLINE;
                }
              } else {
                mFullComparioProductList.getComparioProducts().addAll(comparioProductListTmp.getComparioProducts());
              }
              mPageIndex++;
            }
          }
        } catch (Exception e) {
          // Nothing to do
        }
        mIsOfflineLoaded = true;
      }

      // Filter after retrieving the business objects
      currentProductList = getProductListFilteredOffline();
      // The product count is set to the filtered size, so the title and the footer logic reflect
      // the offline filters. When there are no filters, the filtered list is the master list
      // itself and the sort below reorders it in place.
      mFullComparioProductList.setProductCount(currentProductList.size());

      // sort the results !
      Collections.sort(currentProductList, mOfflineSorting.getComparator());

      // Offline results always scroll back to the first product.
      int nbHeaders = getWrappedListView().getListView().getHeaderViewsCount();
      mCurrentSelection = nbHeaders;
    }
    for (ComparioProduct comparioProduct : currentProductList) {
      productsList.add(new ProductWrapper(comparioProduct));
    }
    return productsList;
  }

  /**
   * These two are set only in search mode with a personal list name and are null otherwise. The
   * slider callbacks check for null before using them.
   */
  private SmartAdapters.BusinessViewHolder<String> headerViewHolder;
  private HeaderWrapper headerWrapper;
  
  /******************************************************************************************************
   * HELPER METHODS
   ******************************************************************************************************/
  @Override
  public void onFulfillDisplayObjects() {
    // The filter panel is filled along with the list.
    super.onFulfillDisplayObjects();
    mFilterView.onFulfillDisplayObjects();

    // Search text
    mSearchText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        startSearch(mSearchText.getText().toString(), false, null, false);
        return true;
      }
    });

    mScanButton.setOnClickListener(this);

    // The first display is built with fromCache still true. When online, a second load from the
    // network follows right away.
    mIsListLoaded = true;
    if (Connectivity.getInstance().isOnline()) {
      fromCache = false;
      refreshBusinessObjectsAndDisplay();
    }
  }

  @Override
  public void onSynchronizeDisplayObjects() {
    // The slider button's background and icon show whether any filter is applied.
    if (mFilterView != null && mFilterView.isFilterOn()) {
      mSliderButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_filter_on));
      mSliderButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_filter_active));
    } else {
      mSliderButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_fakepdt));
      mSliderButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_filter));
    }

    // With the slider open, only the filter panel is synchronized. Clicks that onClickFilterItem
    // disabled are enabled again, and the next filter fetch may use the cache.
    if (mSliderView.isSliderShown()) {
      mFilterView.onSynchronizeDisplayObjects();

      fromCacheFilters = true;
      mFilterView.setClickDisabled(false);
    } else {
      // The list is reloaded from page 1 when the way it was loaded no longer matches the
      // connection: offline without an offline load, or online with an offline load still shown.
      if ((!Connectivity.getInstance().isOnline() && !mIsOfflineLoaded) || (Connectivity.getInstance().isOnline() && mIsOfflineLoaded)) {
        /*
         * relaunch the search when the connectivity changed since the last load
         */
        mPageIndex = 1;
        refreshBusinessObjectsAndDisplay();
      } else {
        ((PullToRefreshWrappedListView) getWrappedListView()).completeRefresh();
        super.onSynchronizeDisplayObjects();
        ListView lvCurrent = getWrappedListView().getListView();
        lvCurrent.setSelection(mCurrentSelection);

        // The footer appears only online while fewer products are loaded than the total, and it is
        // added only on page 1 if absent. For example, with a count of 53, the footer shows after
        // 20 loaded products and is removed once all 53 are loaded.
        if (mFullComparioProductList.getComparioProducts().size() < mFullComparioProductList.getProductCount() && Connectivity.getInstance().isOnline()) {
          if (mPageIndex == 1 && lvCurrent.getFooterViewsCount() == 0) {
            getWrappedListView().addHeaderFooterView(false, false, mShowMoreView);
          }
        } else {
          if (lvCurrent.getFooterViewsCount() > 0) {
            lvCurrent.removeFooterView(mShowMoreView);
          }
        }
        // Puts the footer back to its idle text and hides its spinner after a page has arrived.
        toggleShowMore(false);

        // The FilterView's initial count lets titles show filtered and unfiltered totals, for
        // example "milk (12/40)". When the two are equal, or the initial count is 0, only one
        // number is shown.
        final int nbInitialProducts = mFilterView.getNbInitialProducts();

        if (fromSearch) {
          final int nbProducts = mFullComparioProductList.getProductCount();
          if (nbInitialProducts != 0 && nbInitialProducts != nbProducts) {
            getAggregate().getAttributes().setTitle(mSearchWord + " (" + nbProducts + "/" + nbInitialProducts + ")");
          } else {
            getAggregate().getAttributes().setTitle(mSearchWord + " (" + nbProducts + ")");
          }
        } else if (isFromPromo) {
          // Promotion Header Text View
          final int nbProducts = mFullComparioProductList.getProductCount();
          if (nbInitialProducts != 0 && nbInitialProducts != nbProducts) {
            mTvPromoCount.setText(getResources().getQuantityString(R.plurals.NbProducts_label_promo_with_initial_number, nbProducts, nbProducts, nbInitialProducts));
          } else {
            mTvPromoCount.setText(getResources().getQuantityString(R.plurals.NbProducts_label_promo, nbProducts, nbProducts));
          }
          getAggregate().getAttributes().setTitle(getResources().getString(R.string.Catalog_productCategoryDiscount));
        } else if (mHierarchy != null) {
          // The hierarchy title uses the hierarchy's own total, unless a filter is on; then it
          // uses the current result count.
          int nbProducts = mHierarchy.getNbProducts();
          if (mFilterView.isFilterOn()) {
            nbProducts = mFullComparioProductList.getProductCount();
          }
          if (nbInitialProducts != 0 && nbInitialProducts != nbProducts) {
            getAggregate().getAttributes().setTitle(mHierarchy.getLabel() + " (" + nbProducts + "/" + nbInitialProducts + ")");
          } else {
            getAggregate().getAttributes().setTitle(mHierarchy.getLabel() + " (" + nbProducts + ")");
          }
        }
      }
    }
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands() {
    // Two fixed entries: Home, which returns to the home activity, and Sorting, which opens the
    // online or offline sort dialog.
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();

    commands.add(new StaticMenuCommand(R.string.menu_home, '1', 'h', R.drawable.ic_menu_home, new Commands.StaticEnabledExecutable() {
      @Override
      public void run() {
        getAggregate().goToHomeActivity();
      }
    }));

    commands.add(new StaticMenuCommand(R.string.ProductList_menu_sorting, '2', 's', android.R.drawable.ic_menu_sort_alphabetically, new Commands.StaticEnabledExecutable() {
      @Override
      public void run() {
        launchSorting();
      }
    }));
    return commands;
  }

  /*
   * Used by the header buttons and the show more view
   */
  @Override
  public void onClick(View view) {
    // Scan opens ScanActivity for a result.
    if (view == mScanButton) {
      startActivityForResult(new Intent(this, ScanActivity.class), SCAN_REQUEST_CODE);
    } else if (view == mShowMoreView) {

      // Show-more displays the footer spinner and requests the next page, which the online path
      // appends.
      toggleShowMore(true);
      mPageIndex += 1;
      refreshBusinessObjectsAndDisplay();

    } else if (view == getAggregate().getAttributes().action1 || fromSearch) {
      // The title-bar close action, or any other view click while in search mode, broadcasts
      // finishAction, which this activity also receives.
      sendBroadcast(new Intent("finishAction"));
    }
  }

  /**
   * Changes the footer only when the spinner's current visibility differs from the requested
   * state. Before the footer views exist it does nothing.
   */
  public void toggleShowMore(boolean isRefreshing) {
    if (mShowMoreView != null && mShowMoreRefresh != null) {

      final boolean isVisible = mShowMoreRefresh.getVisibility() == View.VISIBLE;
      if (isVisible != isRefreshing) {

        final TextView tvShowMore = (TextView) mShowMoreView.findViewById(R.id.tv_show_more);
        if (isRefreshing) {
          tvShowMore.setText(getResources().getString(R.string.List_ShowMore_Refreshing));
          mShowMoreRefresh.setVisibility(View.VISIBLE);
        } else {
          tvShowMore.setText(getResources().getString(R.string.List_ShowMore));
          mShowMoreRefresh.setVisibility(View.GONE);
        }
      }
    }
  }

  /******************************************************************************************************
   * IMPLEMENTATION OF SLIDER FILTERS LISTENER METHODS
   ******************************************************************************************************/
  @Override
  public void onBeforeShowSlider() {
    // Marks the next filter retrieval to use the filters of the loaded result instead of calling
    // the service, then triggers a refresh.
    takeFromFullProduct = true;
    refreshBusinessObjectsAndDisplay();
  }

  @Override
  public void onBeforeHideSlider() {
    // Closing the slider reloads the products from page 1 from the network, using the filters now
    // selected, and removes the dim layer.
    mPageIndex = 1;
    fromCache = false;
    mOverlay.setVisibility(View.GONE);
    refreshBusinessObjectsAndDisplay();
  }

  @Override
  public void onAfterShowSlider() {
    // In the personal-list search header, the add button is hidden. Otherwise the promotion count
    // or the search field is made INVISIBLE, which keeps its layout space. The list is then
    // disabled and the overlay brought to the front.
    if (fromSearch && headerWrapper != null && headerViewHolder != null) {
      headerWrapper.setIsAddHidden(true);
      headerViewHolder.updateView(this);
    } else {
      if (isFromPromo) {
        mTvPromoCount.setVisibility(View.INVISIBLE);
      } else {
        mSearchText.setVisibility(View.INVISIBLE);
      }
    }

    getWrappedListView().getListView().setEnabled(false);	  
   
    mOverlay.setVisibility(View.VISIBLE);
    mOverlay.bringToFront();
  }

  @Override
  public void onAfterHideSlider() {
    // Undoes onAfterShowSlider's header changes and enables the list again. The overlay was
    // already hidden in onBeforeHideSlider.
    if (fromSearch && headerWrapper != null && headerViewHolder != null) {
      headerWrapper.setIsAddHidden(false);
      headerViewHolder.updateView(this);
    } else {
      if (isFromPromo) {
        mTvPromoCount.setVisibility(View.VISIBLE);
      } else {
        mSearchText.setVisibility(View.VISIBLE);
      }
    }
    
    getWrappedListView().getListView().setEnabled(true);
  }

  /******************************************************************************************************
   * IMPLEMENTATION OF PULL TO REFRESH LISTENER METHODS
   ******************************************************************************************************/
  @Override
  public void onRefresh() {
    // A pull reloads from page 1, bypasses the cache and, when offline, forces the bulk load to
    // run again.
    mPageIndex = 1;
    fromCache = false;
    mIsOfflineLoaded = false;
    refreshBusinessObjectsAndDisplay();
  }

  /******************************************************************************************************
   * IMPLEMENTATION OF SimpleWrappedListListener METHODS
   ******************************************************************************************************/
  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveCustomBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException {

    // Filters come from the service when online and not marked to reuse the loaded ones, or
    // whenever no filters are held in memory. Otherwise the loaded result's filters are used and
    // the one-time flag is cleared.
    if ((!takeFromFullProduct && Connectivity.getInstance().isOnline()) || mFullComparioProductList == null || mFullComparioProductList.getFilters() == null) {
      // Retrieve the filters from the web service
      String storeUid = StoreChooserActivity.getStoreUID(getPreferences());
      try {
        mFilterView.setFilterList(DraleraServices.getInstance().getFilters(fromCacheFilters, storeUid, needSortings, mCurrentUrl, mSearchWord));
      } catch (Exception e) {
        throw new LifeCycle.BusinessObjectUnavailableException(e);
      }
    } else {
      // Otherwise retrieve filters directly from the full list
      mFilterView.setFilterList(mFullComparioProductList.getFilters());
      takeFromFullProduct = false;
    }

    // Offline, the product counts on the filter values are recomputed from the products in memory.
    if (!Connectivity.getInstance().isOnline()) {
      updateFilterCountOffline();
    }

    // Builds a flat list: each category wrapper is followed by its value wrappers. Offline, a
    // category is left out when none of its values has a positive count, and so is each value
    // whose count is zero.
    List<SmartAdapters.BusinessViewWrapper<?>> productsFilters = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
    List<SrvFilter> filtersList = mFilterView.getFilterList();
    for (SrvFilter sf : filtersList) {
      // Prepare filter category
      boolean hasOne = false;
      if (!Connectivity.getInstance().isOnline()) {
        for (SrvFilterValue sfValue : sf.getFilterValues()) {
          if (sfValue.ProductCount > 0) {
            hasOne = true;
            break;
          }
        }
      } else {
        hasOne = true;
      }

      if (hasOne)
        productsFilters.add(mFilterView.createFilterCategoryWrapper(sf));

      for (SrvFilterValue sfValue : sf.getFilterValues()) {
        // If is offline only keep the values with a positive products count
        if ((!Connectivity.getInstance().isOnline() && sfValue.ProductCount > 0) || Connectivity.getInstance().isOnline()) {
          productsFilters.add(mFilterView.createFilterItemWrapper(sfValue));
        }
      }
    }
    return productsFilters;
  }

  /******************************************************************************************************
   * IMPLEMENTATION OF OFFLINE FILTERING
   ******************************************************************************************************/

  /****************************************************************************
   * Functions to create and use the Filtering mechanism when we are offline *
   ****************************************************************************/
  public void updateFilterCountOffline() {
    // Offline counts are recomputed only when filters and products are both present. The search
    // variant allows one applied value per category; the hierarchy variant allows several.
    if (mFullComparioProductList != null && mFullComparioProductList.getFilters() != null && mFullComparioProductList.getComparioProducts() != null) {
      if (fromSearch) {
        updateFilterCountOfflineFromSearch();
      } else {
        updateFilterCountOfflineFromHierarchy();
      }
    }
  }

  /**
   * Each category keeps at most one applied label; when several values are applied, the last one
   * wins. A category with none keeps "". All counts are reset to zero before products are counted.
   */
  public void updateFilterCountOfflineFromSearch() {
    List<String> appliedFilters = new ArrayList<String>();
    List<String> filtersFeatureNames = new ArrayList<String>();

    for (SrvFilter filterCategory : mFullComparioProductList.getFilters()) {
      filtersFeatureNames.add(filterCategory.FeatureName);
      String currentCatAppliedFilter = "";
      for (SrvFilterValue filterValue : filterCategory.getFilterValues()) {
        if (filterValue.IsApplied) {
          currentCatAppliedFilter = filterValue.Label;
        }
        filterValue.ProductCount = 0;
      }
      appliedFilters.add(currentCatAppliedFilter);
    }

    for (ComparioProduct product : mFullComparioProductList.getComparioProducts()) {
      List<Boolean> isProductAccepted = new ArrayList<Boolean>();
      int sizeFilters = filtersFeatureNames.size();
      // isProductAccepted[i] stays true when category i has no applied label, or when the
      // product's property contains that label, ignoring case.
      for (int i = 0; i < sizeFilters; i++) {
        isProductAccepted.add(true);
        String filterApplied = appliedFilters.get(i);
        if (filterApplied != null && filterApplied.length() > 0) {
          String featureName = filtersFeatureNames.get(i);
          String featureValue = product.Properties.get(featureName);

          if (featureValue != null && featureValue.length() != 0 && featureValue.toLowerCase(Locale.getDefault()).contains(filterApplied.toLowerCase(Locale.getDefault()))) {
            // Do nothing
            continue;
          }
          isProductAccepted.set(i, false);
        }
      }

      // indexFilter is the position of the category in isProductAccepted; it advances for every
      // category, including those the product has no value for.
      int indexFilter = 0;
      for (SrvFilter filterCategory : mFullComparioProductList.getFilters()) {
        String featureValue = product.Properties.get(filterCategory.FeatureName);
        if (featureValue != null && featureValue.length() > 0) {
          // A product is counted under a category only when it passes every other category; its
          // own category is excluded from the check. When that category has an applied label, only
          // that label's count can grow. Example: Brand has "Acme" applied and Size has nothing
          // applied. A product with Brand "Other" and Size "1L" fails Brand, so it adds nothing to
          // Size. Its Brand count would go to "Acme" only, which "other" does not contain.
          boolean isOkForOthers = true;
          String appliedFilter = "";
          for (int i = 0; i < sizeFilters; i++) {
            if ((i == indexFilter) || isProductAccepted.get(i)) {
              if (i == indexFilter) {
                appliedFilter = appliedFilters.get(i);
              }
            } else {
              isOkForOthers = false;
              break;
            }
          }

          if (isOkForOthers) {
            for (SrvFilterValue filterValue : filterCategory.FilterValues) {

              if (appliedFilter != null && appliedFilter.length() != 0 && !appliedFilter.equals(filterValue.Label))
                continue;

              // Matching is by substring, so a label contained in a longer property value also
              // counts.
              if (featureValue.toLowerCase(Locale.getDefault()).contains(filterValue.Label.toLowerCase(Locale.getDefault()))) {
                filterValue.ProductCount += 1;
              }
            }
          }
        }
        indexFilter++;
      }
    }

    // An applied value that ended with no products is unapplied, so it no longer filters the list.
    for (SrvFilter filterCategory : mFullComparioProductList.getFilters()) {
      for (SrvFilterValue filterValue : filterCategory.FilterValues) {
        if (filterValue.ProductCount == 0 && filterValue.IsApplied) {
          filterValue.IsApplied = false;
        }
      }
    }
  }

  /**
   * Each category may have several applied labels. A product passes a category when its property
   * contains any of them (OR within a category), and it must pass every category (AND across
   * categories). A missing or empty property fails any category that has applied labels.
   */
  public void updateFilterCountOfflineFromHierarchy() {
    List<List<String>> appliedFilters = new ArrayList<List<String>>();
    List<String> filtersFeatureNames = new ArrayList<String>();

    for (SrvFilter filterCategory : mFullComparioProductList.getFilters()) {
      filtersFeatureNames.add(filterCategory.FeatureName);
      List<String> currentCatAppliedFilters = new ArrayList<String>();
      for (SrvFilterValue filterValue : filterCategory.getFilterValues()) {
        if (filterValue.IsApplied) {
          currentCatAppliedFilters.add(filterValue.Label);
        }
        filterValue.ProductCount = 0;
      }
      appliedFilters.add(currentCatAppliedFilters);
    }

    for (ComparioProduct product : mFullComparioProductList.getComparioProducts()) {
      List<Boolean> isProductAccepted = new ArrayList<Boolean>();
      int sizeFilters = filtersFeatureNames.size();
      for (int i = 0; i < sizeFilters; i++) {
        isProductAccepted.add(true);
        List<String> filterListOfApplied = appliedFilters.get(i);
        if (filterListOfApplied.size() > 0) {
          String featureName = filtersFeatureNames.get(i);
          String featureValue = product.Properties.get(featureName);

          if (featureValue != null && featureValue.length() != 0) {
            boolean found = false;
            for (String appliedValue : filterListOfApplied) {
              if (featureValue.toLowerCase(Locale.getDefault()).contains(appliedValue.toLowerCase(Locale.getDefault()))) {
                found = true;
                break;
              }
            }
            if (!found) {
              isProductAccepted.set(i, false);
            }
          } else {
            isProductAccepted.set(i, false);
          }
        }
      }

      // As in the search variant, a product is counted under a category only if it passes all
      // other categories. Here every value of that category whose label it contains is counted,
      // whatever is applied within the category.
      int indexFilter = 0;
      for (SrvFilter filterCategory : mFullComparioProductList.getFilters()) {
        String featureValue = product.Properties.get(filterCategory.FeatureName);
        if (featureValue != null && featureValue.length() > 0) {
          boolean isOkForOthers = true;
          for (int i = 0; i < sizeFilters; i++) {
            if ((i == indexFilter) || isProductAccepted.get(i)) {
              // Do nothing
              continue;
            } else {
              isOkForOthers = false;
              break;
            }
          }
          if (isOkForOthers) {
            for (SrvFilterValue filterValue : filterCategory.FilterValues) {
              if (featureValue.toLowerCase(Locale.getDefault()).contains(filterValue.Label.toLowerCase(Locale.getDefault()))) {
                filterValue.ProductCount += 1;
              }
            }
          }
        }
        indexFilter++;

      }
    }
    // An applied value whose count fell to zero is unapplied.
    for (SrvFilter filterCategory : mFullComparioProductList.getFilters()) {
      for (SrvFilterValue filterValue : filterCategory.FilterValues) {
        if (filterValue.ProductCount == 0 && filterValue.IsApplied) {
          filterValue.IsApplied = false;
        }
      }
    }
  }

  /**
   * Only the applied flags are cleared. The counts are recomputed on the next filter retrieval.
   */
  public void clearAllFiltersOffline() {
    if (mFullComparioProductList != null && mFullComparioProductList.getFilters() != null) {
      for (SrvFilter filterCategory : mFullComparioProductList.getFilters()) {
        for (SrvFilterValue filterValue : filterCategory.FilterValues) {
          filterValue.IsApplied = false;
        }
      }
    }
  }

  /**
   * Chooses the filtering rule that matches how the screen was opened.
   */
  public List<ComparioProduct> getProductListFilteredOffline() {
    if (fromSearch) {
      return getProductListFilterdOfflineFromSearch();
    }
    return getProductListFilteredOfflineFromHierarchy();
  }

  /**
   * Keeps a product when, for every category with applied labels, its property contains at least
   * one of them. Counts are also reset to zero here, and stay zero until updateFilterCountOffline
   * runs. With no filters, the master list itself is returned.
   */
  public List<ComparioProduct> getProductListFilteredOfflineFromHierarchy() {
    List<ComparioProduct> productList = new ArrayList<ComparioProduct>();
    if (mFullComparioProductList.getFilters() != null) {

      List<List<String>> appliedFilters = new ArrayList<List<String>>();
      List<String> filtersFeatureNames = new ArrayList<String>();

      for (SrvFilter filterCategory : mFullComparioProductList.getFilters()) {
        filtersFeatureNames.add(filterCategory.FeatureName);
        List<String> currentCatAppliedFilters = new ArrayList<String>();
        for (SrvFilterValue filterValue : filterCategory.getFilterValues()) {
          if (filterValue.IsApplied) {
            currentCatAppliedFilters.add(filterValue.Label);
          }
          filterValue.ProductCount = 0;
        }
        appliedFilters.add(currentCatAppliedFilters);
      }

      for (ComparioProduct product : mFullComparioProductList.getComparioProducts()) {
        boolean isProductAccepted = true;
        int sizeFilters = filtersFeatureNames.size();
        for (int i = 0; i < sizeFilters; i++) {
          List<String> filterListOfApplied = appliedFilters.get(i);
          if (filterListOfApplied.size() > 0) {
            String featureName = filtersFeatureNames.get(i);
            String featureValue = product.Properties.get(featureName);
            if (featureValue != null && featureValue.length() != 0) {
              boolean found = false;
              for (String appliedValue : filterListOfApplied) {
                if (featureValue.toLowerCase(Locale.getDefault()).contains(appliedValue.toLowerCase(Locale.getDefault()))) {
                  found = true;
                  break;
                }
              }
              if (!found) {
                isProductAccepted = false;
                break;
              }
            } else {
              isProductAccepted = false;
              break;
            }
          }
        }

        if (isProductAccepted)
          productList.add(product);
      }
    } else {
      productList = mFullComparioProductList.getComparioProducts();
    }

    return productList;
  }

  /**
   * Keeps a product when, for every category with an applied label, its property contains that
   * single label. With no filters, the master list itself is returned.
   */
  public List<ComparioProduct> getProductListFilterdOfflineFromSearch() {
    List<ComparioProduct> productList = new ArrayList<ComparioProduct>();
    if (mFullComparioProductList.getFilters() != null) {
      List<String> appliedFilters = new ArrayList<String>();
      List<String> filtersFeatureNames = new ArrayList<String>();

      for (SrvFilter filterCategory : mFullComparioProductList.getFilters()) {
        filtersFeatureNames.add(filterCategory.FeatureName);
        String currentCatAppliedFilter = "";
        for (SrvFilterValue filterValue : filterCategory.getFilterValues()) {
          if (filterValue.IsApplied) {
            currentCatAppliedFilter = filterValue.Label;
          }
          filterValue.ProductCount = 0;
        }
        appliedFilters.add(currentCatAppliedFilter);
      }

      for (ComparioProduct product : mFullComparioProductList.getComparioProducts()) {
        boolean isProductAccepted = true;
        int sizeFilters = filtersFeatureNames.size();
        for (int i = 0; i < sizeFilters; i++) {
          String filterApplied = appliedFilters.get(i);
          if (filterApplied != null && filterApplied.length() > 0) {
            String featureName = filtersFeatureNames.get(i);
            String featureValue = product.Properties.get(featureName);

            if (featureValue != null && featureValue.length() != 0 && featureValue.toLowerCase(Locale.getDefault()).contains(filterApplied.toLowerCase(Locale.getDefault()))) {
              // Do nothing
              continue;
            }
            isProductAccepted = false;
            break;
          }
        }

        if (isProductAccepted)
          productList.add(product);
      }
    } else {
      productList = mFullComparioProductList.getComparioProducts();
    }

    return productList;

  }

  /******************************************************************************************************
   * IMPLEMENTATION OF FILTER LISTENER METHODS
   ******************************************************************************************************/
  @Override
  public void onClickFilterCategory(SrvFilter srvFilterClicked) {
    // Do nothing
  }

  @Override
  public void onClickFilterItem(SrvFilterValue srvFilterItemClicked) {
    // Offline, a click toggles the applied flag, but only for a value that has products. Online,
    // the value's URL becomes the query and the filters are fetched again instead of read from the
    // cache.
    if (!Connectivity.getInstance().isOnline()) {
      if (srvFilterItemClicked.ProductCount > 0) {
        srvFilterItemClicked.IsApplied = !srvFilterItemClicked.IsApplied;
      }
    } else {
      mCurrentUrl = srvFilterItemClicked.getUrl();
      fromCacheFilters = false;
    }
    // Filter clicks stay disabled until onSynchronizeDisplayObjects enables them again after the
    // refresh.
    mFilterView.setClickDisabled(true);
    refreshBusinessObjectsAndDisplay();
  }

  @Override
  public void onClickClearFilters() {
    if (!Connectivity.getInstance().isOnline()) {
      clearAllFiltersOffline();
    } else {
      // Online, the base URL is restored: the empty string for search, the unfiltered promotion
      // URL for promotions, and the hierarchy URL otherwise. That last case needs mHierarchy.
      if (fromSearch) {
        mCurrentUrl = "";
      } else if (isFromPromo)
        mCurrentUrl = mUrlPromo;
      else
        mCurrentUrl = mHierarchy.getUrl();
      fromCacheFilters = false;
    }
    refreshBusinessObjectsAndDisplay();
  }

  /******************************************************************************************************
   * DIALOG SORTINGS
   ******************************************************************************************************/
  public void launchDialogSortingOnline() {
    // The dialog lists the sortings that came with the loaded result and preselects the one marked
    // IsSelected, or none (-1). The AtomicInteger is a mutable holder that the final dialog
    // listeners can update.
    if (mFullComparioProductList != null) {
      String[] sortingArray = new String[mFullComparioProductList.getSortings().size()];
      int checkedItem = -1;
      int index = 0;
      for (SrvSorting sorting : mFullComparioProductList.getSortings()) {
        sortingArray[index] = sorting.getLabel();
        if (sorting.IsSelected) {
          checkedItem = index;
        }
        index++;
      }
      final AtomicInteger choice = new AtomicInteger(checkedItem);
      new AlertDialog.Builder(ProductListActivity.this).setSingleChoiceItems(sortingArray, checkedItem, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialoginterface, int which) {
          choice.set(which);
        }
      }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialoginterface, int which) {
          // No sorting has been chosen
          if (choice.get() < 0) {
            return;
          }
          mCurrentUrl = mFullComparioProductList.getSortings().get(choice.get()).getUrl();
          mPageIndex = 1;
          fromCache = false;
          refreshBusinessObjectsAndDisplay();
        }
      }).show();
    }
  }

  public void launchDialogSortingOffline() {
    // The array order DEFAULT, NAME, BRAND, PRICE must match the indexes in both switches below.
    String[] sortingArray = { getResources().getString(SortingMode.DEFAULT.getIdResourceLabel()),
        getResources().getString(SortingMode.NAME.getIdResourceLabel()), getResources().getString(SortingMode.BRAND.getIdResourceLabel()),
        getResources().getString(SortingMode.PRICE.getIdResourceLabel()) };

    AtomicInteger choice;
    switch (mOfflineSorting) {
    case DEFAULT:
      choice = new AtomicInteger(0);
      break;
    case NAME:
      choice = new AtomicInteger(1);
      break;
    case BRAND:
      choice = new AtomicInteger(2);
      break;
    case PRICE:
      choice = new AtomicInteger(3);
      break;
    default:
      choice = new AtomicInteger(0);
      break;
    }

    new AlertDialog.Builder(ProductListActivity.this).setSingleChoiceItems(sortingArray, choice.get(), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialoginterface, int which) {
        choice.set(which);
      }
    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialoginterface, int which) {
        switch (choice.get()) {
        case 0:
          mOfflineSorting = SortingMode.DEFAULT;
          break;
        case 1:
          mOfflineSorting = SortingMode.NAME;
          break;
        case 2:
          mOfflineSorting = SortingMode.BRAND;
          break;
        case 3:
          mOfflineSorting = SortingMode.PRICE;
          break;
        default:
          mOfflineSorting = SortingMode.DEFAULT;
        }
        // mIsOfflineLoaded stays true, so this refresh only filters and sorts the products already
        // in memory with the new comparator.
        refreshBusinessObjectsAndDisplay();
      }
    }).show();
  }

  public void launchSorting() {
    // Ignored until the list has been filled once. The dialog type then follows the current
    // connection.
    if (mIsListLoaded) {
      if (Connectivity.getInstance().isOnline()) {
        launchDialogSortingOnline();
      } else {
        launchDialogSortingOffline();
      }
    }
  }

  /******************************************************************************************************
   * VIEWHOLDER WRAPPERS
   ******************************************************************************************************/
  public final class ProductWrapper extends SmartAdapters.BusinessViewWrapper<ComparioProduct> {
    /**
     * Adapter row for one product, built from product_list_product. Its views are looked up once
     * into a ProductAttributes that is reused when the row is updated.
     */
    public ProductWrapper(ComparioProduct businessObject) {
      super(businessObject);
    }

    @Override
    protected View createNewView(Activity activity, ComparioProduct businessObject) {
      return activity.getLayoutInflater().inflate(R.layout.product_list_product, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, ComparioProduct businessObject) {
      return new ProductAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, ComparioProduct businessObject, int position) {
      ((ProductAttributes) viewAttributes).update(((Smarted<?>) activity).getHandler(), businessObject, activity);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, ComparioProduct businessObject, SmartAdapters.ObjectEvent objectEvent, int position) {
      final Intent intent;
      if (objectEvent == SmartAdapters.ObjectEvent.Clicked) {
        // Stores the clicked row, shifted by the header views, so the list returns to it after the
        // next synchronization.
        int nbHeaders = getWrappedListView().getListView().getHeaderViewsCount();
        mCurrentSelection = position + nbHeaders;
        // Check whether we come from a personal list
        if (activity.getIntent().hasExtra("contextBundle")) {
          // Create the intent for the AddProduct to list Activity
          intent = DraleraTitleBar.enrichIntent(
              activity,
              new Intent(activity, AddProductToPersonalListActivity.class).putExtra("comparioProduct", businessObject).putExtra("isActualProduct", true)
                  .putExtra("lineItemName", businessObject.getPropertyNotNull(ComparioProperties.PRODUCT_NAME)).putExtra("lineItemComment", (String) null)
                  .putExtra("lineItemQuantity", 1.0).putExtra("lineItemPackaging", ToolsClass.getPackagingValue(null, true)));

        } else {
          // Create an intent for the Detail Activity
          intent = new Intent(activity, ProductDetailActivity.class).putExtra("productFullObject", businessObject).putExtra("productDetailFrom", ProductDetailActivity.FROM_FULL);
        }
      } else {
        /* We compute the default Intent */
        intent = super.computeIntent(activity, viewAttributes, view, businessObject, objectEvent, position);
      }
      return intent;
    }
  }

  /**
   * Holds the add and edit buttons and the text of the personal-list search header.
   */
  static final class HeaderAttributes {

    final Button add;
    final View edit;
    private final TextView header;

    public HeaderAttributes(View view) {
      add = (Button) view.findViewById(R.id.search_result_header_button_add);
      edit = view.findViewById(R.id.search_result_header_button_edit);
      header = (TextView) view.findViewById(R.id.search_result_header_header);
    }

    /**
     * The add button is labelled with the search word. Add stores the search word as a virtual
     * line item in the named personal list and broadcasts the change events. Edit opens the detail
     * screen for that line item.
     */
    public void update(final Activity activity, final String businessObject, final String listName, String header, final boolean isAddHidden) {
      this.header.setText(header);
      add.setText(add.getResources().getString(R.string.SearchResult_addQuickly, businessObject));

      final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (view == add) {
            // The failure message names the search word and the list, and a toast resource is also
            // given for failures.
            SmartCommands.execute(new SmartCommands.SimpleGuardedCommand<Activity>(activity, "Could not add properly the virtual item with display name '" + businessObject
                + "' to the personal list with name '" + listName + "'", R.string.toast_actionFailure) {
              @Override
              protected void runGuarded() throws Exception {
                final PersonalList personalList = (PersonalList) DraleraServices.getInstance().getAbstractPersonalListByName(
                    StoreChooserActivity.getStoreUID(((ProductListActivity) activity).getPreferences()), listName);
                if (personalList == null) {
                  // A list that cannot be found by name raises an error, which the guarded command
                  // handles with the message above.
                  throw new IllegalStateException("Cannot find the personal list with name '" + listName + "'");
                }
                final FavoriteProducts favoriteProducts = DraleraServices.getInstance().getFavoriteProducts();
                favoriteProducts.addVirtualLineItem(personalList, businessObject);
                activity.sendBroadcast(new Intent("personaListItemChangedAction").putExtra("businessObject", listName));
                activity.sendBroadcast(new Intent("lineItemAddedAction").putExtra("businessObject", businessObject));
              }
            });
            // We finish the other activities
            activity.sendBroadcast(new Intent("finishAction"));
            // And we finish ourself
            activity.finish();
          } else if (view == edit) {
            activity.startActivity(DraleraTitleBar.enrichIntent(activity, new Intent(view.getContext(), ProductDetailActivity.class).putExtra(
                "personalListName", listName).putExtra("lineItemName", businessObject)));
          }
        }
      };
      add.setOnClickListener(onClickListener);
      edit.setOnClickListener(onClickListener);

      // INVISIBLE rather than GONE keeps the header layout steady while the slider is open.
      if (isAddHidden) {
        add.setVisibility(View.INVISIBLE);
      } else {
        add.setVisibility(View.VISIBLE);
      }
    }

  }

  /**
   * Header row whose business object is the search word. setHeader and setIsAddHidden change only
   * the stored state; the view changes on the next updateView, which callers trigger through
   * headerViewHolder.
   */
  private static final class HeaderWrapper extends SmartAdapters.SimpleBusinessViewWrapper<String> {

    private final String listName;
    private boolean isAddHidden;
    private String header;

    public HeaderWrapper(String businessObject, String listName) {
      super(businessObject, 0, R.layout.search_result_header);

      this.listName = listName;
      this.isAddHidden = false;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String businessObject) {
      return new HeaderAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object attribute, View view, String businessObject, int position) {
      ((HeaderAttributes) attribute).update(activity, businessObject, listName, header, isAddHidden);
    }

    void setIsAddHidden(boolean isAddHidden) {
      this.isAddHidden = isAddHidden;
    }

    void setHeader(String header) {
      this.header = header;
    }

  }

  /**
   * Holds the views of one product row so that update can fill them without looking them up again.
   */
  static class ProductAttributes {

    protected final ImageView picture;
    protected final TextView brand;
    protected final TextView name;
    protected final TextView packaging;
    protected final TextView price;
    protected final TextView promo;
    protected final TextView promoAmount;
    private final ImageView edit;

    public ProductAttributes(View view) {
      picture = (ImageView) view.findViewById(R.id.product_picture);
      brand = (TextView) view.findViewById(R.id.product_brand);
      name = (TextView) view.findViewById(R.id.product_name);
      packaging = (TextView) view.findViewById(R.id.product_packaging);
      price = (TextView) view.findViewById(R.id.product_price);
      promo = (TextView) view.findViewById(R.id.product_promo);
      promoAmount = (TextView) view.findViewById(R.id.product_discountprice);
      edit = (ImageView) view.findViewById(R.id.edit);
    }

    public void update(Handler handler, final ComparioProduct businessObject, final Activity activity) {
      // The picture is requested as a square whose side is the productSmallPictureEdge dimension,
      // in medium size, with the default product drawable as placeholder.
      final int edge = picture.getResources().getDimensionPixelSize(R.dimen.productSmallPictureEdge);
      BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_PRODUCT).get(picture, businessObject.getPropertyNotNull(ComparioProperties.PRODUCT_PICTURE),
          new DraleraApplication.ProductImageSpecs(R.drawable.bg_defaultproduct, edge, edge, DraleraApplication.ProductImageSpecs.ImageSize.Medium), handler,
          DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);

      final String subBrand = businessObject.getProperty(ComparioProperties.PRODUCT_SUB_BRAND);
      // The brand line combines the brand and the sub-brand. A missing sub-brand becomes the empty
      // string rather than null.
      brand.setText(brand.getResources().getString(R.string.ProductList_brand, businessObject.getProperty(ComparioProperties.BRAND), subBrand == null ? "" : subBrand));
      name.setText(businessObject.getProperty(ComparioProperties.PRODUCT_NAME));

      // The price comes from the offer unit price read as a Double.
      price.setText(ToolsClass.getPrice(price.getResources(), businessObject.getPropertyNotNull(ComparioProperties.OFFR_UNIT_PRICE, Double.class)));
      packaging.setText(ToolsClass.getPackagingForProduct(packaging.getResources(), businessObject));

      // When a promotion exists, its reward text is shown in the colour of its promotion type;
      // otherwise the promotion label is removed from the layout.
      if (businessObject.getPromotion() != null) {
        final ComparioPromotion productPromo = businessObject.getPromotion();
        promo.setVisibility(View.VISIBLE);
        promo.setTextColor(activity.getResources().getColor(productPromo.getPromotionType().getColorResourceId()));
        promo.setText(productPromo.getRewardString());
      } else {
        promo.setVisibility(View.GONE);
      }
      // The edit button is only shown when a context bundle is given
      if (!activity.getIntent().hasExtra("contextBundle")) {
        edit.setVisibility(View.GONE);
      } else {
        // The edit icon opens the full product details through an intent enriched by
        // DraleraTitleBar.
        edit.setVisibility(View.VISIBLE);
        edit.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            activity.startActivity(DraleraTitleBar.enrichIntent(activity, new Intent(activity, ProductDetailActivity.class).putExtra("productFullObject",
                businessObject).putExtra("productDetailFrom", ProductDetailActivity.FROM_FULL)));
          }
        });
      }
    }
  }
}
