/*
 * One selectable value of an SrvFilter, carrying a label, a URL, a product count and an applied
 * flag as nullable public fields.
 */
package dalvalix.dralera.mobile.service.contractv3.model;

import java.io.Serializable;

public class SrvFilterValue implements Serializable {

	private static final long serialVersionUID = -3858161218487207310L;
	public String Label;
	public String Url;
	public Integer ProductCount;
	/**
	 * IsApplied is a boxed Boolean, so it can be null as well as true or false, and unboxing a
	 * null value throws NullPointerException.
	 */
	public Boolean IsApplied;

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

	public final void setProductCount(Integer val) {
		this.ProductCount = val;
	}

	public final Integer getProductCount() {
		return this.ProductCount;
	}

	public final void setIsApplied(Boolean val) {
		this.IsApplied = val;
	}

	public final Boolean getIsApplied() {
		return this.IsApplied;
	}

}
