/*
 * Shows a list of product filters, made of category rows and toggleable value rows, under a header
 * with product counts and a cross that clears filters. The rows come from the listener passed to
 * the constructor, through the provider built in createForListProvider. Each row's wrapper draws
 * itself and handles its own events. Selections, clicks and swipes pass through onInternalEvent,
 * which first asks the wrapper for an Intent and otherwise lets the wrapper handle the event.
 * Wrappers report clicks back to the listener, and the host feeds filterList, counts and click
 * state through the setters.
 */
package lu.dralera.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.framework.DetailsProvider.ForList;
import com.talvovel.droid4me.framework.SmartAdapters.BusinessViewWrapper;
import com.talvovel.droid4me.framework.SmartAdapters.ObjectEvent;
import com.talvovel.droid4me.framework.SmartAdapters.SimpleBusinessViewWrapper;
import com.talvovel.droid4me.ui.SimpleWrappedListView;
import com.talvovel.droid4me.ui.WrappedListView.OnEventObjectListener;
import com.talvovel.droid4me.ui.WrappedListView.SmartAdapter;

import dalvalix.dralera.mobile.service.contractv3.model.SrvFilter;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilterValue;

import java.util.ArrayList;
import java.util.List;

import lu.dralera.R;
import lu.dralera.ToolsClass;
import lu.dralera.listeners.SimpleWrappedListListener;

/**
 * Acts as its own event listener, registered in onRetrieveDisplayObjects, so list events reach the
 * wrapper of the touched row.
 */
public class FilterView
		extends SimpleWrappedListView<BusinessViewWrapper<?>, View>
		implements OnEventObjectListener<BusinessViewWrapper<?>> {
	/**
	 * View types returned by the provider's getViewType and passed to each wrapper; there are two,
	 * matching getViewTypeCount.
	 */
	private static final int WRAPPER_TYPE_FILTER_CATEGORY = 0;
	private static final int WRAPPER_TYPE_FILTER_ITEM = 1;

	private final RelativeLayout rlHeader;

	private final TextView tvHeaderTitle;
	private final ImageView ivHeaderCross;

	/**
	 * Product total from the last synchronization, derived from filterList.
	 */
	private int nbProducts;
	/**
	 * Largest product total seen since onRetrieveDisplayObjects last reset it to 0; shown beside
	 * nbProducts in the header. Must stay non-null, since onSynchronizeDisplayObjects unboxes it
	 * in its comparisons.
	 */
	private Integer nbInitialProducts = 0;

	/**
	 * Read by FilterItemWrapper.isEnabled each time it is called, so a change affects item rows
	 * from then on; category rows ignore it.
	 */
	private boolean isClickDisabled = false;

	/**
	 * Used for the header counts and isFilterOn; the rows shown come from the listener's
	 * retrieveCustomBusinessObjectsList instead. When null, the header is left as is and
	 * isFilterOn returns false.
	 */
	private List<SrvFilter> filterList = new ArrayList<SrvFilter>();

	private SimpleWrappedListListener simpleWrappedListListener;

	/**
	 * The listener reaches two places: the provider, which loads rows from it, and the field used
	 * by the header cross and the wrappers' click handlers.
	 */
	public FilterView(Activity activity, SimpleWrappedListListener wrappedListListener) {
		super(activity, FilterView.createForListProvider(activity, wrappedListListener));
		simpleWrappedListListener = wrappedListListener;

		// Inflated with no parent; addHeaderFooterView below attaches it to the list.
		rlHeader = (RelativeLayout) LayoutInflater.from(activity).inflate(
				R.layout.filters_header, null);
		tvHeaderTitle = (TextView) rlHeader.findViewById(R.id.tv_filters_header_title);
		ivHeaderCross = (ImageView) rlHeader.findViewById(R.id.iv_filters_header_cross);

		ivHeaderCross.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				simpleWrappedListListener.onClickClearFilters();
			}
		});

		addHeaderFooterView(true, false, rlHeader);
	}

	public List<SrvFilter> getFilterList() {
		return filterList;
	}

	public void setFilterList(List<SrvFilter> filterList) {
		this.filterList = filterList;
	}

	public void setHeaderTitle(String title) {
		tvHeaderTitle.setText(title);
	}

	public int getNbProducts() {
		return nbProducts;
	}

	public Integer getNbInitialProducts() {
		return nbInitialProducts;
	}

	public void setNbInitialProducts(Integer nbInitialProducts) {
		this.nbInitialProducts = nbInitialProducts;
	}

	public void setClickDisabled(boolean isClickDisabled) {
		this.isClickDisabled = isClickDisabled;
	}

	@Override
	public void onRetrieveDisplayObjects() {
		// Routes list events to onSelectedObject, onClickedObject and onWipedObject on this view.
		setOnEventObjectListener(this);

		setAdapter(new SmartAdapter(this, getForListProvider()));
		super.onRetrieveDisplayObjects();

		// Shows the loading layout as the empty view while rows load; onSynchronizeDisplayObjects
		// swaps in the empty layout if no rows arrive.
		setLoadingList(R.layout.list_loading);

		// Starts a new maximum, so the first synchronization after a reload sets it to that total.
		nbInitialProducts = 0;
	}

	@Override
	public void onSynchronizeDisplayObjects() {
		super.onSynchronizeDisplayObjects();
		// After the superclass refresh, the adapter is told of the change and the empty view is
		// set when no rows are shown.
		notifyDataSetChanged(false);
		this.setEmptyListIfEmpty();

		if (filterList != null) {
			this.nbProducts = ToolsClass.calculateTotalProductsFromFilters(filterList);

			// Keeps the largest total seen: starting from 0, totals 120 then 30 leave it at 120,
			// so the header shows 30 against 120; a later total of 150 raises it to 150.
			if (nbInitialProducts == 0 || nbInitialProducts < nbProducts) {
				nbInitialProducts = nbProducts;
			}

			// nbProducts picks the plural form, then both counts fill the format arguments in that
			// order.
			this.setHeaderTitle(getActivity().getResources().getQuantityString(
					R.plurals.NbProducts_label, nbProducts,
					nbProducts, nbInitialProducts));
			// A non-empty list gets the header background color; setEmptyList and setLoadingList
			// set white instead.
			if (!this.isEmpty()) {
				listWrapperLayout.setBackgroundColor(getActivity().getResources().getColor(
						R.color.filters_header_bg));
			}
		}
	}

	@Override
	public void onRetrieveBusinessObjects() throws BusinessObjectUnavailableException {
		super.onRetrieveBusinessObjects();
	}


	/**
	 * True when no rows are shown, including when the superclass has no list yet.
	 */
	protected final boolean isEmpty() {
		return (getFilteredObjects() == null || getFilteredObjects().size() <= 0);
	}

	protected final void setEmptyListIfEmpty() {
		if (isEmpty()) {
			setEmptyList();
		}
	}

	protected void setEmptyList() {
		View emptyView = LayoutInflater.from(getActivity()).inflate(
				getEmptyViewLayoutResourceId(), null);
		setEmptyView(emptyView);
		listWrapperLayout.setBackgroundColor(getActivity().getResources().getColor(
				android.R.color.white));
	}

	/**
	 * Layout inflated by setEmptyList; subclasses may return another one.
	 */
	protected int getEmptyViewLayoutResourceId() {
		return R.layout.list_empty;
	}

	private void setLoadingList(int contentResourceId) {
		View loadingView = LayoutInflater.from(getActivity()).inflate(contentResourceId, null);
		setEmptyView(loadingView);
		listWrapperLayout.setBackgroundColor(getActivity().getResources().getColor(
				android.R.color.white));
	}

	@Override
	public List<? extends BusinessViewWrapper<?>> getFilteredObjects() {
		// Substitutes an empty list for null so isEmpty and other callers can read its size
		// directly.
		List<? extends BusinessViewWrapper<?>> filteredObjects = super.getFilteredObjects();
		if (filteredObjects == null) {
			filteredObjects = new ArrayList<BusinessViewWrapper<?>>();
		}

		return filteredObjects;
	}

	/**
	 * These three callbacks only map the event onto an ObjectEvent; a swipe maps to
	 * WipedLeftToRight or WipedRightToLeft by its direction.
	 */
	public final void onSelectedObject(View view, BusinessViewWrapper<?> selectedObject,
			int position) {
		onInternalEvent(view, selectedObject, ObjectEvent.Selected, position);
	}

	public final void onClickedObject(View view, BusinessViewWrapper<?> clickedObject, int position) {
		onInternalEvent(view, clickedObject, ObjectEvent.Clicked, position);
	}

	public final boolean onWipedObject(View view, BusinessViewWrapper<?> wipedObject,
			boolean fromLeftToRight, int position) {
		return onInternalEvent(view, wipedObject, fromLeftToRight ? ObjectEvent.WipedLeftToRight
				: ObjectEvent.WipedRightToLeft, position);
	}


	/**
	 * Returns false and does nothing while the list view is disabled. A computed Intent takes
	 * priority: it is started and true is returned even if no activity can handle it. Only a null
	 * Intent lets the wrapper's onObjectEvent decide the result. Exceptions from either wrapper
	 * call are logged and give false.
	 */
	private boolean onInternalEvent(View clickedView, BusinessViewWrapper<?> businessObjectView,
			ObjectEvent objectEvent, int position) {
		boolean result = false;
		if (this.getListView().isEnabled()) {
			Intent intent;
			try {
				intent = computeIntent(clickedView, businessObjectView, objectEvent, position);
			} catch (Throwable throwable) {
				if (this.log.isErrorEnabled()) {
					this.log.error(
							"The computing of the intent related to the business object with id '"
									+ this.getForListProvider().getObjectId(businessObjectView)
									+ "' and for the UI event '" + objectEvent
									+ "' seems buggy; not taken into account!", throwable);
				}
				// Returning here keeps a failed intent computation from falling through to
				// onObjectEvent.
				return result;
			}
			if (intent != null) {
				try {
					this.getActivity().startActivity(intent);
				} catch (ActivityNotFoundException exception) {
					if (this.log.isErrorEnabled()) {
						this.log.error(
								"Could not start the activity provided by the 'computeIntent()' method",
								exception);
					}
				}
				result = true;
			} else {
				try {
					result = onObjectEvent(clickedView, businessObjectView, objectEvent, position);
				} catch (Throwable throwable) {
					if (this.log.isErrorEnabled()) {
						this.log.error(
								"The computation of the action related to the business object with id '"
										+ this.getForListProvider().getObjectId(businessObjectView)
										+ "' and for the UI event '" + objectEvent
										+ "' seems faulty; not taken into account!", throwable);
					}
				}
			}
		}
		return result;
	}

	protected final Intent computeIntent(View clickedView,
			BusinessViewWrapper<?> businessObjectView, ObjectEvent objectEvent, int position) {
		return businessObjectView.computeIntent(this.getActivity(), clickedView, objectEvent,
				position);
	}

	protected final boolean onObjectEvent(View clickedView,
			BusinessViewWrapper<?> businessObjectView, ObjectEvent objectEvent, int position) {
		return businessObjectView.onObjectEvent(this.getActivity(), clickedView, objectEvent,
				position);
	}


	/**
	 * Static because the constructor's super call uses it before the instance exists, so it
	 * reaches the activity and listener through its parameters, not fields.
	 */
	public static ForList<BusinessViewWrapper<?>, View> createForListProvider(
			final Activity activity, final SimpleWrappedListListener wrappedListListener) {
		return new ForList<BusinessViewWrapper<?>, View>()
		{

			public String getBusinessObjectName(BusinessViewWrapper<?> businessObject) {
				return businessObject.getName();
			}

			public List<? extends BusinessViewWrapper<?>> retrieveBusinessObjectsList()
					throws BusinessObjectUnavailableException {
				return wrappedListListener.retrieveCustomBusinessObjectsList();
			}

			public List<? extends BusinessViewWrapper<?>> getFilteredObjects(
					List<? extends BusinessViewWrapper<?>> fullObjectsList) {
				// No filtering: the full list from the listener is shown unchanged.
				return fullObjectsList;
			}

			public long getObjectId(BusinessViewWrapper<?> businessObject) {
				return businessObject.getId();
			}

			public boolean isEnabled(BusinessViewWrapper<?> businessObject) {
				return businessObject.isEnabled();
			}

			public int getViewTypeCount() {
				return 2;
			}

			// Any wrapper that is not a FilterCategoryWrapper, FilterItemWrapper included, gets
			// the item type.
			public int getViewType(BusinessViewWrapper<?> businessObject, int index) {
				return businessObject instanceof FilterCategoryWrapper ? WRAPPER_TYPE_FILTER_CATEGORY
						: WRAPPER_TYPE_FILTER_ITEM;
			}

			public View getNewView(BusinessViewWrapper<?> businessObject) {
				return businessObject.getNewView(activity);
			}

			public void updateView(View view, BusinessViewWrapper<?> businessObject, int index) {
				businessObject.updateView(activity, view, index);
			}
		};
	}

	/**
	 * Factories for the inner wrappers, which are non-static and need this view to reach the
	 * listener and isClickDisabled.
	 */
	public FilterCategoryWrapper createFilterCategoryWrapper(SrvFilter srvFilter) {
		return new FilterCategoryWrapper(srvFilter);
	}

	public FilterItemWrapper createFilterItemWrapper(SrvFilterValue srvFilterItem) {
		return new FilterItemWrapper(srvFilterItem);
	}

	/**
	 * Returns true at the first applied value in any filter; a null or empty filter list gives
	 * false. Each filter's FilterValues must be non-null, since it is iterated directly.
	 */
	public boolean isFilterOn() {
		boolean result = false;
		if (filterList != null) {
			for (SrvFilter filterCat : filterList) {
				for (SrvFilterValue filter : filterCat.FilterValues) {
					if (filter.IsApplied) {
						return true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Holds the row's label view, looked up once when the view is created and reused by each
	 * update.
	 */
	public final class FilterCategoryAttributes {

		private final TextView label;

		public FilterCategoryAttributes(View view) {
			label = (TextView) view.findViewById(R.id.label);
		}

		public void update(SrvFilter businessObject) {
			label.setText(businessObject.getLabel());
		}

	}

	/**
	 * Category rows act as section headings: isEnabled returns false for them. A click with data
	 * goes to onClickFilterCategory; other events get the default handling.
	 */
	public final class FilterCategoryWrapper
			extends SimpleBusinessViewWrapper<SrvFilter> {

		public FilterCategoryWrapper(SrvFilter businessObject) {
			super(businessObject, WRAPPER_TYPE_FILTER_CATEGORY, R.layout.filters_category_section);
		}

		@Override
		public boolean isEnabled(SrvFilter data) {
			return false;
		}

		@Override
		protected Object extractNewViewAttributes(Activity activity, View newView, SrvFilter data) {
			return new FilterCategoryAttributes(newView);
		}

		@Override
		protected void updateView(Activity activity, Object attributes, View view,
				SrvFilter data, int index) {
			((FilterCategoryAttributes) attributes).update(data);
		}

		@Override
		public boolean onObjectEvent(Activity activity, Object attributes, View view,
				SrvFilter data, ObjectEvent eventType, int index) {
			boolean result = false;
			if (eventType == ObjectEvent.Clicked && data != null) {
				simpleWrappedListListener.onClickFilterCategory(data);
				result = true;
			} else {
				result = super.onObjectEvent(activity, attributes, view, data, eventType, index);
			}
			return result;
		}

	}

	/**
	 * Caches the title and toggle views of an item row; update shows the platform's checked or
	 * unchecked checkbox image.
	 */
	public final class FilterItemAttributes {

		private final TextView title;
		private final ImageView button;

		public FilterItemAttributes(View view) {
			title = (TextView) view.findViewById(R.id.title);
			button = (ImageView) view.findViewById(R.id.toggle);
		}

		public void update(String titleText, boolean isApplied) {
			title.setText(titleText);
			button.setImageResource(isApplied ? android.R.drawable.checkbox_on_background
					: android.R.drawable.checkbox_off_background);
		}

	}

	public final class FilterItemWrapper
			extends SimpleBusinessViewWrapper<SrvFilterValue> {

		/**
		 * Computed once at construction: a value labelled Red with ProductCount 12 gives "Red (12)
		 * ". ProductCount must be non-null. Later changes to label, count or IsApplied show only
		 * in a new wrapper.
		 */
		private final String title;
		private final boolean isApplied;

		public FilterItemWrapper(SrvFilterValue businessObject) {
			super(businessObject, WRAPPER_TYPE_FILTER_ITEM, R.layout.filters_switchable_item);
			title = businessObject.getLabel() + " (" + businessObject.ProductCount.toString() + ") ";
			isApplied = businessObject.IsApplied;
		}

		@Override
		public boolean isEnabled(SrvFilterValue data) {
			// Enabled only with data and while clicks are not disabled.
			return data != null && !isClickDisabled;
		}

		@Override
		protected Object extractNewViewAttributes(Activity activity, View newView,
				SrvFilterValue data) {
			return new FilterItemAttributes(newView);
		}

		@Override
		protected void updateView(Activity activity, Object attributes, View view,
				SrvFilterValue data, int index) {
			((FilterItemAttributes) attributes).update(this.title, isApplied);
		}

		@Override
		public boolean onObjectEvent(Activity activity, Object attributes, View view,
				SrvFilterValue data, ObjectEvent eventType, int index) {
			boolean result = false;
			// A click with data goes to the listener's onClickFilterItem and counts as handled;
			// other events get the default handling.
			if (eventType == ObjectEvent.Clicked && data != null) {
				simpleWrappedListListener.onClickFilterItem(data);
				result = true;
			} else {
				result = super.onObjectEvent(activity, attributes, view, data, eventType, index);
			}
			return result;
		}

	}

}
