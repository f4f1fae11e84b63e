/*
 * Request message for SearchComparioProducts: search text, store, URL, paging and info level
 * travel as nullable public fields with final getters and setters, serialized as one InputMessage.
 */
package dalvalix.dralera.mobile.service.contractv3.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.InputMessage;

import java.io.Serializable;

// ProductSearch criteria
public class SrvInProductSearchCriteria extends InputMessage implements Serializable {

	private static final long serialVersionUID = 1332767083861476793L;
	public String StoreId;
	public String TextSearch;
	/**
	 * PageSize and PageIndex are boxed Integers with no range check, so null, zero or negative
	 * values are passed on exactly as set.
	 */
	public Integer PageSize;
	public Integer PageIndex;
	public Integer InfoLevel;
	/**
	 * Url is a free string kept next to TextSearch, and nothing here requires either of them to be
	 * set.
	 */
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

	public final void setPageSize(Integer val) {
		this.PageSize = val;
	}

	public final Integer getPageSize() {
		return this.PageSize;
	}

	public final void setPageIndex(Integer val) {
		this.PageIndex = val;
	}

	public final Integer getPageIndex() {
		return this.PageIndex;
	}

	public final void setInfoLevel(Integer val) {
		this.InfoLevel = val;
	}

	public final Integer getInfoLevel() {
		return this.InfoLevel;
	}

}
