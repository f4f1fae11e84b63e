package lu.dralera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.SmartCommands.DialogGuardedCommand;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.cache.Values.CacheException;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.SmartAdapters.BusinessViewWrapper;
import com.talvovel.droid4me.framework.SmartAdapters.ObjectEvent;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lu.dralera.DraleraApplication.HierarchyImageSpecs;
import lu.dralera.bo.ComparioProduct;
import lu.dralera.widget.coverflow.CoverFlowImage;
import lu.dralera.widget.coverflow.CoverFlowImageAdapter;
import lu.dralera.widget.coverflow.CoverFlowImageAdapter.CoverFlowItemWrapper;
import lu.dralera.widget.coverflow.CoverFlowView;
import lu.dralera.widget.coverflow.CoverFlowView.CoverFlowListener;
import lu.dralera.ws.DraleraServices;
import lu.dralera.ws.DraleraServices.DraleraException;

/**
 * Activity for the catalog.
 * </p>
 * A cover flow shows the hierarchies of the current level, and a list shows the sub-hierarchies
 * of the selected one. A header gives access to the search and to the scan.
 * <p>
 * The business object is a LinkedList<Integer> which contains hierarchy ids; the first one is the
 * current hierarchy.
 * </p>
 */
public final class CatalogActivity extends DraleraListActivity implements OnClickListener, CoverFlowListener {

  // ////////////////////////////////////
  // INNER CLASSES
  // ////////////////////////////////////

  /**
   * This class is used by List View to wrap a hierarchy to display.
   */
  static class CategoryWrapper extends BusinessViewWrapper<SrvHierarchy> {

    /**
     * Indicates if the current hierarchy is a first level Hierarchy or not
     */
    private final boolean isFirstLevel;

    /**
     * Constructor
     * 
     * @param businessObject
     *          hierarchy to display
     * @param isFirstLevel
     *          true if the hierarchy is a first level category, false otherwise
     */
    public CategoryWrapper(SrvHierarchy businessObject, boolean isFirstLevel) {
      // Holds whether this wrapper sits at the first level; the wrapper itself never reads it, and
      // the list always builds wrappers with false.
      super(businessObject);
      this.isFirstLevel = isFirstLevel;
    }

    @Override
    protected View createNewView(Activity activity, SrvHierarchy businessObject) {
      return activity.getLayoutInflater().inflate(R.layout.catalog_category, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, SrvHierarchy businessObject) {
      return new CategoryAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View convertView, SrvHierarchy businessObject, int position) {
      final CategoryAttributes attributes = (CategoryAttributes) viewAttributes;
      attributes.update(((Smarted<?>) activity).getHandler(), businessObject);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, SrvHierarchy businessObject, ObjectEvent event, int position) {
      // A click on a hierarchy with sub-hierarchies opens another CatalogActivity one level
      // deeper, unless it is the promo one. Any other hierarchy opens its product list. Events
      // other than a click fall back to the default intent.
      Intent newActivity;
      if (event == ObjectEvent.Clicked) {
        // Current hierarchy contains subHierarchies
        if (businessObject.getNbHierarchies() >= 1 && !businessObject.IsPromo) {
          ((CatalogActivity) activity).mStackHierarchiesID.addFirst(businessObject.getId());
          // The clicked id is pushed onto this activity's own stack before the stack is put in the
          // intent. So the new activity receives the stack with the clicked id first, for example
          // [12, 3] after clicking 12 under 3. The local stack is also longer by one until
          // onSynchronizeDisplayObjects or the back key trims it.
          newActivity = new Intent(activity, CatalogActivity.class).putExtra("productHierarchyStackID", ((CatalogActivity) activity).mStackHierarchiesID)
              .putExtra("productHierarchyName", businessObject.getLabel());
        }
        else {
          // A promo hierarchy always lands here, even when it has sub-hierarchies.
          newActivity = new Intent(activity, ProductListActivity.class).putExtra("productHierarchy", businessObject);
        }
      }
      else {
        newActivity = super.computeIntent(activity, viewAttributes, view, businessObject, event, position);
      }
      return newActivity;
    }
  }

  /**
   * This class is used by the view to display a hierarchy
   */
  static class CategoryAttributes {

    /**
     * The hierarchy image
     */
    protected final ImageView picture;

    /**
     * The hierarchy label
     */
    protected final TextView label;

    /**
     * Constructor
     * 
     * @param view
     *          The hierarchy view to display
     */
    public CategoryAttributes(View view) {
      this.picture = (ImageView) view.findViewById(R.id.top_level_category_icon);
      this.label = (TextView) view.findViewById(R.id.top_level_category_label);
    }

    /**
     * Fulfills the layout views with the hierarchy details
     * 
     * @param handler
     *          The handler associate with the current activity
     * @param category
     *          The hierarhcy to display
     */
    public void update(Handler handler, SrvHierarchy category) {
      String categoryLabel = category.getLabel();

      // Depending if the hierarchy contains subHierarchy
      if (category.getNbHierarchies() == 0) {
        picture.setVisibility(View.GONE);
        categoryLabel += " (" + category.getNbProducts() + ")";
      }
      else {
        this.picture.setVisibility(View.VISIBLE);
        // The image is requested as a square of this edge in pixels, with the default product
        // drawable used until it loads.
        int edge = this.picture.getResources().getDimensionPixelSize(R.dimen.coverFlowHierarchyEdge);
        BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_HIERARCHY).get(picture, category.getIconUrl(),
            new HierarchyImageSpecs(R.drawable.bg_defaultproduct, edge, edge), handler, DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);
      }

      this.label.setText(categoryLabel);
    }
  }

  // ////////////////////////////////////
  // PRIVATE ATTRIBUTES
  // ////////////////////////////////////

  /**
   * Request code for scan requested. Code is sent to the scan activity
   */
  private static final int REQUEST_CODE_SCAN = 0;

  /**
   * The stack of hierarchy identifiers; the first one is the current hierarchy
   */
  private LinkedList<Integer> mStackHierarchiesID;

  /**
   * The current hierarchy id ({@link Integer} may be null)
   */
  private Integer mProductHierarchyID;

  /**
   * Indicates whether the hierarchies are read from the cache
   */
  private boolean fromCache = true;

  /**
   * The promotion hierarchy to retrieve (may be null)
   */
  private SrvHierarchy mPromotionHierarchy = null;

  /**
   * Indicates if the current hierarchy is a promo or not
   */
  private boolean mIsPromo = false;

  /**
   * Force the CoverFlow View to Init<br>
   * Used when return to the category list screen from a search
   */
  private boolean mNeedForceInitImages = false;

  /**
   * Indicates that the coverflow list was loaded
   */
  private boolean isCoverFlowLoaded = false;

  /**
   * Indicates that the selected hierarchy needs a late refresh
   */
  private boolean mNeedLateRefresh = false;

  /**
   * The list of the coverflow
   */
  private List<CoverFlowImage> mListOfCFImages;

  // ////////////////////////////////////
  // LAYOUT VIEWS
  // ////////////////////////////////////

  /**
   * The coverflow view
   */
  private CoverFlowView mCoverFlowView;

  /**
   * The coverflow image adapter
   */
  private CoverFlowImageAdapter mCoverFlowImageAdapter;

  /**
   * The scan view
   */
  private View scan;

  /**
   * The seach view
   */
  private EditText searchText;

  /**
   * The headerView of the List View
   */
  private View headerView;

  // ////////////////////////////////////
  // ////////////////////////////////////

  // ////////////////////////////////////
  // GETTERS/SETTERS
  // ////////////////////////////////////

  /**
   * Returns the hierarchy list
   * <i>StackHierarchiesID.getFirst</i> is the current hierarchy
   * 
   * @return The hierarchy list identifier
   */
  public LinkedList<Integer> getmStackHierarchiesID() {
    return mStackHierarchiesID;
  }

  /**
   * Sets the hierarchy list
   * <i>StackHierarchiesID.getFirst</i> must be the current hierarchy
   * 
   * @param stackHierarchiesID
   *          The list of hierarchy to set
   */
  public void setmStackHierarchiesID(LinkedList<Integer> stackHierarchiesID) {
    this.mStackHierarchiesID = stackHierarchiesID;
  }

  /**
   * Returns the current hierarchy identifier
   * 
   * @return current hierarchy identifier
   */
  public int getmProductHierarchyID() {
    return mProductHierarchyID;
  }

  /**
   * Set current hierarchy identifier
   * This identifier must match with the first element in the hierarchy list <i>StackHierarchiesID.getFirst</i>
   * 
   * @param productHierarchyID
   *          The current hierarchy identifer to set
   */
  public void setmProductHierarchyID(int productHierarchyID) {
    this.mProductHierarchyID = productHierarchyID;
  }

  // ////////////////////////////////////
  // ////////////////////////////////////

  // ////////////////////////////////////
  // CONTRACTS
  // ////////////////////////////////////

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    final Configuration configuration = getBaseContext().getResources().getConfiguration();
    DraleraApplication.forceLocale(CatalogActivity.this, getPreferences(), configuration);

    // Only a successful scan result is handled. Any other request or result code only reapplies
    // the forced locale.
    if ((requestCode == CatalogActivity.REQUEST_CODE_SCAN) && (resultCode == RESULT_OK)) {
      // Data can be null when return from differents activities. Like
      // ProductDetail activities (return ok with no data)
      if (data != null && !data.getAction().equals("")) {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.working));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        // The lookup runs off the UI thread behind a non-cancelable progress dialog. The guarded
        // command is given the dialog to handle.
        SmartCommands.execute(new DialogGuardedCommand(this, getString(R.string.scan_result_no_item_found), R.string.toast_actionFailure,
            dialog) {

          @Override
          protected void runGuardedDialog() throws Exception {
            String storeUID = StoreChooserActivity.getStoreUID(getPreferences());
            // The scanned code travels in the intent action string and is queried by EAN for the
            // stored store UID.
            ComparioProduct product = DraleraServices.getInstance().getComparioProductByEAN(false, storeUID, data.getAction(), 1);
            startActivity(new Intent(getApplicationContext(), ProductDetailActivity.class).putExtra("productFullObject", product).putExtra(
                "productDetailFrom", ProductDetailActivity.FROM_FULL));
          }

          @Override
          public Throwable onThrowable(Throwable throwable) {
            final DraleraException exception = (DraleraException) ActivityController.AbstractExceptionHandler.searchForCause(throwable, DraleraException.class);
            // A service status 301 means the EAN matched no product. It is reported with a toast
            // on the UI thread and swallowed by returning null, while every other failure goes to
            // the default handling.
            if (exception != null && exception.getStatusCode() == 301) {
              CatalogActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  Toast.makeText(getApplicationContext(), R.string.scan_result_no_item_found, Toast.LENGTH_LONG).show();
                }
              });
              return null;
            }
            else
            {
              return super.onThrowable(throwable);
            }
          }
        });
      }
    }
  }

  // ////////////////////////////////////
  // ////////////////////////////////////

  // ////////////////////////////////////
  // LIFECYCLE
  // ////////////////////////////////////

  @Override
  public void onRetrieveDisplayObjects() {
    super.onRetrieveDisplayObjects();

    // Initialize header
    headerView = LayoutInflater.from(this).inflate(R.layout.hierarchy_header, null);

    searchText = (EditText) headerView.findViewById(R.id.header_edit_text);
    searchText.setOnClickListener(this);

    scan = headerView.findViewById(R.id.header_scan_button);
    scan.setOnClickListener(this);

    // The search/scan header is added before the cover flow, so it appears above it at the top of
    // the list.
    this.getWrappedListView().addHeaderFooterView(true, true, headerView);

    // Initialize CoverFlow
    final LinearLayout.LayoutParams lpCoverFlow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.coverFlowComponentHeight));
    mCoverFlowView = new CoverFlowView(this);
    mCoverFlowView.setLayoutParams(lpCoverFlow);
    mCoverFlowView.setSpacing(10);
    mCoverFlowView.setAnimationDuration(500);
    mCoverFlowView.setMaxRotationAngle(50);
    mCoverFlowView.setCoverFlowListener(this);
    mCoverFlowView.setGravity(Gravity.CENTER_VERTICAL);

    this.getWrappedListView().addHeaderFooterView(true, true, mCoverFlowView);

    // Set the ListView background colors and others
    this.getWrappedListView().getListWrapperLayout().setBackgroundResource(R.drawable.list_background);
    this.getWrappedListView().getListView().setCacheColorHint(Color.TRANSPARENT);

    // Init BO
    @SuppressWarnings("unchecked")
    ArrayList<Integer> arrayCat = (ArrayList<Integer>) getIntent().getSerializableExtra("productHierarchyStackID");

    // If there is no Hierarchy we cannot display the next activity
    if (arrayCat == null) {
      // Without a stack of hierarchy ids nothing can be loaded, so the activity closes. The later
      // lifecycle steps still dereference the stack.
      finish();
    }
    else {
      // The array is copied into a LinkedList so ids can be pushed and popped at the front; the
      // first element is the current hierarchy. An empty array makes getFirst throw.
      mStackHierarchiesID = new LinkedList<Integer>(arrayCat);
      mProductHierarchyID = mStackHierarchiesID.getFirst();

      if (mProductHierarchyID != null) {
        // Set global title if the intent provide a value
        getAggregate().getAttributes().setTitle(getIntent().getStringExtra("productHierarchyName"));
      }
    }
  }

  @Override
  public void onSynchronizeDisplayObjects() {
    super.onSynchronizeDisplayObjects();

    // Remove the stack entries until the current hierarchy is on top of the stack
    if (mProductHierarchyID != null && mStackHierarchiesID != null) {
      // Pops entries pushed by child navigation until the current id is back on top.
      while (mStackHierarchiesID.size() > 0 && (int) mProductHierarchyID != mStackHierarchiesID.getFirst()) {
        mStackHierarchiesID.removeFirst();
      }
    }

    // Give an auto-focus to search EditText
    searchText.requestFocus();

    // Re-initialize the coverflow views after returning from a search
    if (mNeedForceInitImages) {
      mCoverFlowImageAdapter.initListOfViews();
    }

    // Selection is moved only when no late refresh is pending, so a user scroll is not snapped
    // back.
    updateSelectedCoverflowItem(!mNeedLateRefresh);

    // Need a full refresh on the catalog list after the onScrollToFinished
    // This refresh is call when we have Connectivity on the WS
    if (this.mNeedLateRefresh && Connectivity.getInstance().isOnline()) {
      // Retrieve the online version of the BO
      mNeedLateRefresh = false;
      this.fromCache = false;
      this.refreshBusinessObjectsAndDisplay();
    }
  }

  @Override
  public void onRetrieveBusinessObjects() throws BusinessObjectUnavailableException {
    // If we are offline, we have to retrieve the latest products data from cache
    if (!Connectivity.getInstance().isOnline()) {
      this.fromCache = true;
    }

    super.onRetrieveBusinessObjects();
    // The cover flow entries are loaded once per activity. Later refreshes reload only the list
    // below it.
    if (!this.isCoverFlowLoaded) {
      refreshCoverFlowList();
      this.isCoverFlowLoaded = true;
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // This windows focus is used to reset the headerView
    // The headerView can be hidden because the user clicked on
    // the search view
    if (hasFocus && headerView != null) headerView.setVisibility(View.VISIBLE);
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Refresh the CoverFlow List
   * 
   * @throws BusinessObjectUnavailableException
   */
  public void refreshCoverFlowList() throws BusinessObjectUnavailableException {

    List<SrvHierarchy> coverFlowCategoryList = new ArrayList<SrvHierarchy>();
    mListOfCFImages = new ArrayList<CoverFlowImage>();
    Integer parentHierarchyId;
    // A stack of one id means the root level, whose cover flow shows the root hierarchies. Deeper,
    // the cover flow shows the siblings of the current hierarchy, that is the children of the
    // second id in the stack. For example, with [12, 3] it shows the children of 3.
    final boolean isFirstLevel = mStackHierarchiesID.size() <= 1;

    if (isFirstLevel) {
      parentHierarchyId = mStackHierarchiesID.getFirst();
    }
    else {
      parentHierarchyId = mStackHierarchiesID.get(1);
    }

    try {
      String storeUID = StoreChooserActivity.getStoreUID(this.getPreferences());
      if (isFirstLevel) {
        // Case of we have to display the first level categories
        coverFlowCategoryList = DraleraServices.getInstance().getRootHierarchies(true, storeUID);
      }
      else {
        // Case of it's a sublevel... Use the current catalog
        coverFlowCategoryList = removeParentFromHierarchy(DraleraServices.getInstance().getHierarchies(true, storeUID, parentHierarchyId, 1), parentHierarchyId);
      }
    }
    catch (CacheException exception) {
      if (log.isErrorEnabled()) {
        log.error("Error during the retrieval of the Category list");
      }
      // On failure the pushed child id is popped so the stack matches the level still shown; the
      // root id is never removed.
      if (mStackHierarchiesID.size() > 1) {
        mStackHierarchiesID.removeFirst();
      }
      throw new BusinessObjectUnavailableException(exception);
    }

    // Build the cover flow list
    for (SrvHierarchy category : coverFlowCategoryList) {
      // The last promo hierarchy met is kept so that selecting it in the cover flow can show it
      // alone in the list.
      if (category.IsPromo) {
        mPromotionHierarchy = category;
      }
      // Cover flow items carry the hierarchy id as a string; selection and scroll code convert it
      // back.
      String categoryUID = String.valueOf(category.getId());
      CoverFlowImage cfImg = new CoverFlowImage(categoryUID, category.getIconUrl(), category.getLabel());
      mListOfCFImages.add(cfImg);
    }
  }

  @Override
  public List<? extends BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws BusinessObjectUnavailableException {
    List<SrvHierarchy> businessObjects;

    try {
      // When the promo item is selected, the list shows just that hierarchy, so clicking it opens
      // its products.
      if (mIsPromo && mPromotionHierarchy != null) {
        businessObjects = new ArrayList<SrvHierarchy>();
        businessObjects.add(mPromotionHierarchy);
      }
      else {
        String storeUID = StoreChooserActivity.getStoreUID(this.getPreferences());
        businessObjects = removeParentFromHierarchy(DraleraServices.getInstance().getHierarchies(fromCache, storeUID, mProductHierarchyID, 1), mProductHierarchyID);
        // The online read is one-shot: after any successful load, later loads read from cache
        // again until a refresh clears the flag.
        fromCache = true;
      }
    }
    catch (CacheException exception) {
      if (mStackHierarchiesID.size() > 1) {
        mStackHierarchiesID.removeFirst();
      }
      throw new BusinessObjectUnavailableException(exception);
    }

    final List<BusinessViewWrapper<?>> objects = new ArrayList<BusinessViewWrapper<?>>();

    for (SrvHierarchy category : businessObjects) {
      // Hide empty categories (both hierarchies and products are empty)
      if (category.getNbHierarchies() == 0 && category.getNbProducts() == 0) {
        continue;
      }
      objects.add(new CategoryWrapper(category, false));
    }

    return objects;
  }

  @Override
  public void onFulfillDisplayObjects() {
    super.onFulfillDisplayObjects();

    final boolean isFirstLevel = mStackHierarchiesID.size() <= 1;

    // The adapter is rebuilt on every fulfill from the list built by refreshCoverFlowList.
    mCoverFlowImageAdapter = new CoverFlowImageAdapter(this, this.mListOfCFImages, this.mCoverFlowView, 0.9f, getResources().getDimensionPixelSize(
        R.dimen.coverFlowComponentHeight), isFirstLevel);
    mCoverFlowView.setAdapter(mCoverFlowImageAdapter);

    this.mCoverFlowImageAdapter.initListOfViews();

    if (!isFirstLevel) {
      // Set the action button
      getAggregate().getAttributes().setShowAction1(R.drawable.btn_back_homecat, this);
    }

    // If we are offline, we won't make a refresh from the WS
    if (Connectivity.getInstance().isOnline()) {
      // Retrieve the online version of the BO
      this.fromCache = false;
      this.refreshBusinessObjectsAndDisplay();
    }
  }

  /**
   * Update the coverFlow data and their presentation
   * 
   * @param needSetSelection
   *          is true if the coverFlow.setSelection must be called, false otherwise
   */
  public void updateSelectedCoverflowItem(boolean needSetSelection) {
    int index = 0;
    int posSelected = 0;
    CoverFlowImage cfImgSelected = null;

    // Finds the position of the current hierarchy. If no item matches, posSelected stays 0.
    for (CoverFlowImage cfi : mCoverFlowImageAdapter.getmListOfCFImages()) {
      if (cfi.getAssociatedId().equals(mProductHierarchyID.toString())) {
        posSelected = index;
        cfImgSelected = cfi;
        break;
      }
      index++;
    }

    // Select the first item if there is no matching item
    if (cfImgSelected == null && mListOfCFImages != null && mListOfCFImages.size() > 0) {
      // The fallback is taken from the activity's list, which is the same list given to the
      // adapter.
      cfImgSelected = mListOfCFImages.get(0);
    }

    // needSetSelection is false while a late refresh is pending after a coverflow scroll
    if (needSetSelection) {
      mCoverFlowView.setSelection(posSelected, true);
      CoverFlowItemWrapper cfItemWrapper = (CoverFlowItemWrapper) mCoverFlowImageAdapter.getItem(posSelected);
      cfItemWrapper.getCfTvLabel().setTextColor(getResources().getColor(R.color.coverflow_selected_item));
    }

    this.mCoverFlowImageAdapter.forceRefreshView(cfImgSelected);
  }
  


  // ////////////////////////////////////
  // ////////////////////////////////////

  // ////////////////////////////////////
  // CONTRACTS
  // ////////////////////////////////////

  @Override
  public List<StaticMenuCommand> getMenuCommands() {
    final List<StaticMenuCommand> menuCommands = new ArrayList<StaticMenuCommand>();
    
    
    menuCommands.add(new StaticMenuCommand(R.string.menu_home, '1', 'h', R.drawable.ic_menu_home, new Commands.StaticEnabledExecutable() {

      @Override
      public void run() {
        getAggregate().goToHomeActivity();
      }
    }));

    return menuCommands;
  }

  @Override
  public void onClick(View view) {
    if (view == searchText) {
      // Hide the main header while the search is displayed
      mNeedForceInitImages = true;
      headerView.setVisibility(View.GONE);
      startSearch("", false, null, false);
    }
    else if (view == scan) {
      startActivityForResult(new Intent(this, ScanActivity.class), REQUEST_CODE_SCAN);
    }
    else if (view == getAggregate().getAttributes().action1) {
      // The action button is only installed below the root, where the stack holds more than one
      // id.
      final boolean isFirstLevel = mStackHierarchiesID.size() <= 1;

      if (!isFirstLevel) {
        // If we are not in Hierarchy root node, we go to the root node
        startActivity(new Intent(this, HomeCatalogActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      }
      finish();
    }
  }

  @Override
  public void onSrollFinished(final int oldItemPosition, final int newItemPosition) {
    CoverFlowItemWrapper cfItemWrapper = (CoverFlowItemWrapper) mCoverFlowImageAdapter.getItem(newItemPosition);
    CoverFlowImage cfImg = cfItemWrapper.getCfImage();

    // Swapping the stack head replaces the current level's id with the newly centered sibling,
    // keeping the stack depth unchanged.
    Integer tmpHierarchyId = Integer.valueOf(cfImg.getAssociatedId());

    if (mPromotionHierarchy != null && tmpHierarchyId.equals(mPromotionHierarchy.getId())) {
      mIsPromo = true;
    }
    else {
      mIsPromo = false;
    }

    // Selection off
    CoverFlowItemWrapper cfOldItemWrapper = (CoverFlowItemWrapper) mCoverFlowImageAdapter.getItem(oldItemPosition);
    cfOldItemWrapper.getCfTvLabel().setTextColor(getResources().getColor(android.R.color.black));
    // Selection on
    cfItemWrapper.getCfTvLabel().setTextColor(getResources().getColor(R.color.coverflow_selected_item));

    mProductHierarchyID = tmpHierarchyId;

    if (mStackHierarchiesID.size() > 0) {
      mStackHierarchiesID.removeFirst();
    }

    mStackHierarchiesID.addFirst(mProductHierarchyID);
    final String hierarchyName = cfImg.getLabel();

    getAggregate().getAttributes().setTitle(hierarchyName);

    // List refresh
    this.fromCache = true;
    this.mNeedLateRefresh = true;
    this.refreshBusinessObjectsAndDisplay();
  }

  @Override
  public void onScrollToSame(int sameItemPosition) {
    // This code change the selection item text color on the coverflow
    // call when the user has reached the end of the coverflow
    CoverFlowItemWrapper cfItemWrapper = (CoverFlowItemWrapper) mCoverFlowImageAdapter.getItem(sameItemPosition);
    cfItemWrapper.getCfTvLabel().setTextColor(getResources().getColor(R.color.coverflow_selected_item));
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Pops the current id on back so the stack shared with this activity matches the previous
    // level; the root id is never removed.
    if (keyCode == KeyEvent.KEYCODE_BACK && mStackHierarchiesID != null && mStackHierarchiesID.size() > 1) {
      mStackHierarchiesID.removeFirst();
    }
    return super.onKeyUp(keyCode, event);
  }

  // ////////////////////////////////////
  // ////////////////////////////////////

  // ////////////////////////////////////
  // UTILS
  // ////////////////////////////////////

  /**
   * The ws return the current hierarchy & all her asscoiated subhierarchy. When the current hierarchy has a subhierarchy, the listview
   * displays the parent hierarchy too. To avoid this behavior we need to remove the parent hierarchy
   * 
   * @param originalList
   *          list where we remove the parent hierarchy
   * @param parentHierarchyId
   *          the id to remove
   * @return the hierarchy list <b>without</b> the <i>parentHierarchyId</i>
   */
  private List<SrvHierarchy> removeParentFromHierarchy(List<SrvHierarchy> originalList, Integer parentHierarchyId) {
    List<SrvHierarchy> finalList = new ArrayList<SrvHierarchy>();
    for (SrvHierarchy cat : originalList) {
      // Comparison uses equals, so a list without the parent id is returned as an unchanged copy.
      if (!cat.getId().equals(parentHierarchyId)) {
        finalList.add(cat);
      }
    }
    return finalList;
  }

  // ////////////////////////////////////
  // ////////////////////////////////////
}
