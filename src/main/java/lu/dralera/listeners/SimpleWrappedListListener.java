/*
 * Callback contract through which a list screen obtains its wrapped business objects and reports
 * taps on a filter category, on a single filter value, or on the clear-filters action.
 */
package lu.dralera.listeners;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.framework.SmartAdapters;

import dalvalix.dralera.mobile.service.contractv3.model.SrvFilter;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilterValue;

import java.util.List;

public interface SimpleWrappedListListener
{

	/**
	 * Throws LifeCycle.BusinessObjectUnavailableException when the objects cannot be produced.
	 */
	public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveCustomBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException;

	public void onClickFilterCategory(SrvFilter filter);

	public void onClickFilterItem(SrvFilterValue filterValue);

	public void onClickClearFilters();

}
