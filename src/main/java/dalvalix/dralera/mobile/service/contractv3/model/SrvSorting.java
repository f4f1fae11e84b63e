/*
 * One sorting option returned alongside search results or filters: a label and URL, three boxed
 * flags and the list of SrvSortingFeature keys it orders by, all public with final accessors.
 */
package dalvalix.dralera.mobile.service.contractv3.model;

import java.io.Serializable;
import java.util.List;

public class SrvSorting implements Serializable {

	private static final long serialVersionUID = 454555231085282911L;
	public String Label;
	public String Url;
	public Boolean IsReversed;
	/**
	 * IsReversed, IsDefault and IsSelected are set independently, so this class does not stop
	 * several options in one list from being default or selected at the same time.
	 */
	public Boolean IsDefault;
	public Boolean IsSelected;
	/**
	 * SortingFeatures keeps the list exactly as given, including its order, because the setter
	 * stores the reference unchanged.
	 */
	public List<SrvSortingFeature> SortingFeatures;

	public final void setLabel(String val) {
		this.Label = val;
	}

	public final String getLabel() {
		return this.Label;
	}

	public final void setUrl(String val) {
		this.Url = val;
	}

	public final String getUrl() {
		return this.Url;
	}

	public final void setIsReversed(Boolean val) {
		this.IsReversed = val;
	}

	public final Boolean getIsReversed() {
		return this.IsReversed;
	}

	public final void setIsDefault(Boolean val) {
		this.IsDefault = val;
	}

	public final Boolean getIsDefault() {
		return this.IsDefault;
	}

	public final void setIsSelected(Boolean val) {
		this.IsSelected = val;
	}

	public final Boolean getIsSelected() {
		return this.IsSelected;
	}

	public final void setSortingFeatures(List<SrvSortingFeature> val) {
		this.SortingFeatures = val;
	}

	public final List<SrvSortingFeature> getSortingFeatures() {
		return this.SortingFeatures;
	}

}
