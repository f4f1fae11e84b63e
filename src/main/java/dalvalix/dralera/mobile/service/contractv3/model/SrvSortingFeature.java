/*
 * One key of an SrvSorting: a feature name, a direction flag and a data type string, all public
 * fields with final accessors.
 */
package dalvalix.dralera.mobile.service.contractv3.model;

import java.io.Serializable;

public class SrvSortingFeature implements Serializable {

	private static final long serialVersionUID = 454555231085282911L;
	public String FeatureName;
	/**
	 * IsAscending is boxed, so it can be null as well as true or false.
	 */
	public Boolean IsAscending;
	/**
	 * DataType is free text, and no set of allowed values is enforced here.
	 */
	public String DataType;

	public final void setFeatureName(String val) {
		this.FeatureName = val;
	}

	public final String getFeatureName() {
		return this.FeatureName;
	}

	public final void setIsAscending(Boolean val) {
		this.IsAscending = val;
	}

	public final Boolean getIsAscending() {
		return this.IsAscending;
	}

	public final void setDataType(String val) {
		this.DataType = val;
	}

	public final String getDataType() {
		return this.DataType;
	}

}
