/*
 * Response message for GetComparioFilters, holding a filter list and a sorting list as two
 * independent public lists with final accessors.
 */
package dalvalix.dralera.mobile.service.contractv3.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilter;
import dalvalix.dralera.mobile.service.contractv3.model.SrvSorting;

import java.io.Serializable;
import java.util.List;

public class SrvOutFilters extends OutputMessage implements Serializable {

	private static final long serialVersionUID = -3858161218487207310L;
	/**
	 * The setters store the given list reference as is, so later changes made by the caller show
	 * through, and either list may be null.
	 */
	public List<SrvFilter> Filters;
	public List<SrvSorting> Sortings;

	public final void setFilters(List<SrvFilter> val) {
		this.Filters = val;
	}

	public final List<SrvFilter> getFilters() {
		return this.Filters;
	}

	public final void setSortings(List<SrvSorting> val) {
		this.Sortings = val;
	}

	public final List<SrvSorting> getSortings() {
		return this.Sortings;
	}

}
