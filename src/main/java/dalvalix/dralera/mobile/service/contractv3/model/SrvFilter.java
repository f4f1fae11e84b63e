/*
 * One filter offered with a product search or a filter request: a label, an ID, a feature name and
 * its list of selectable SrvFilterValue entries, each a public field behind final accessors.
 */
package dalvalix.dralera.mobile.service.contractv3.model;

import java.io.Serializable;
import java.util.List;

public class SrvFilter implements Serializable {

	private static final long serialVersionUID = -3858161218487207310L;
	public String Label;
	public List<SrvFilterValue> FilterValues;
	/**
	 * ID is a String, unlike the Integer ids used by products and hierarchies.
	 */
	public String ID;
	public String FeatureName;

	public final void setLabel(String val) {
		this.Label = val;
	}

	public final String getLabel() {
		return this.Label;
	}

	public final void setFilterValues(List<SrvFilterValue> val) {
		this.FilterValues = val;
	}

	public final List<SrvFilterValue> getFilterValues() {
		return this.FilterValues;
	}

	public final void setID(String val) {
		this.ID = val;
	}

	public final String getID() {
		return this.ID;
	}

	public final void setFeatureName(String val) {
		this.FeatureName = val;
	}

	public final String getFeatureName() {
		return this.FeatureName;
	}

}
