/*
 * Serializable product record returned by both product lookups and by the search. It holds ids, a
 * URL, an info level, a free-form property map and grouped feature rows, all as public nullable
 * fields with final accessors.
 */
package dalvalix.dralera.mobile.service.contractv3.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class SrvComparioProduct implements Serializable {

	private static final long serialVersionUID = -3858161218487207310L;
	public String Url;
	/**
	 * InfoLevel is carried in the product as well as in the requests, and nothing in this class
	 * ties its value to which fields are filled.
	 */
	public Integer InfoLevel;
	public Integer ProductId;
	public Integer FamilyId;
	public Integer MasterHierarchyId;
	/**
	 * Properties maps string keys to string values; a HashMap allows null keys and values and
	 * keeps no order.
	 */
	public HashMap<String, String> Properties;
	public List<SrvFeatureGroup> FeatureGroups;

	public final void setUrl(String val) {
		this.Url = val;
	}

	public final String getUrl() {
		return this.Url;
	}

	public final void setInfoLevel(Integer val) {
		this.InfoLevel = val;
	}

	public final Integer getInfoLevel() {
		return this.InfoLevel;
	}

	public final void setProductId(Integer val) {
		this.ProductId = val;
	}

	public final Integer getProductId() {
		return this.ProductId;
	}

	public final void setFamilyId(Integer val) {
		this.FamilyId = val;
	}

	public final Integer getFamilyId() {
		return this.FamilyId;
	}

	public final void setMasterHierarchyId(Integer val) {
		this.MasterHierarchyId = val;
	}

	public final Integer getMasterHierarchyId() {
		return this.MasterHierarchyId;
	}

	public final void setProperties(HashMap<String, String> val) {
		this.Properties = val;
	}

	public final HashMap<String, String> getProperties() {
		return this.Properties;
	}

	/**
	 * FeatureGroups is returned and stored by reference, so edits to the list are shared between
	 * the caller and the product.
	 */
	public final List<SrvFeatureGroup> getFeatureGroups() {
		return FeatureGroups;
	}

	public final void setFeatureGroups(List<SrvFeatureGroup> featureGroups) {
		FeatureGroups = featureGroups;
	}



}
