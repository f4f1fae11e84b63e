/*
 * Request message for GetComparioFilters: a mutable set of public fields with final getters and
 * setters, extending InputMessage and Serializable so it travels as one object.
 */
package dalvalix.dralera.mobile.service.contractv3.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;

public class SrvInFilters extends InputMessage implements Serializable {

	private static final long serialVersionUID = -3858161218487207310L;
	public String StoreId;
	public String TextSearch;
	/**
	 * Sorting is a boxed Boolean, so it can be null as well as true or false, and any caller that
	 * unboxes it must handle null.
	 */
	public Boolean Sorting;
	public String Url;

	public final void setStoreId(String val) {
		this.StoreId = val;
	}

	public final String getStoreId() {
		return this.StoreId;
	}

	public final void setTextSearch(String val) {
		this.TextSearch = val;
	}

	public final String getTextSearch() {
		return this.TextSearch;
	}

	public final void setUrl(String val) {
		this.Url = val;
	}

	public final String getUrl() {
		return this.Url;
	}

	public final void setSorting(Boolean val) {
		this.Sorting = val;
	}

	public final Boolean getSorting() {
		return this.Sorting;
	}

}
