/*
 * One hierarchy node as returned by GetHierarchies. Besides its id, URL, label and icon, each node
 * carries product, sub-hierarchy and promo counts, a promo flag, an index and feature definitions.
 * Nodes hold no child list, and the only link between nodes in this class is the ParentId value.
 */
package dalvalix.dralera.mobile.service.contractv3.model;

import java.io.Serializable;
import java.util.HashMap;

public class SrvHierarchy implements Serializable {

	private static final long serialVersionUID = 1332767083861476793L;
	public Integer Id;
	public String Url;
	public String Label;
	public String IconUrl;
	/**
	 * Boxed Integer, so a node can carry null here, and no check ties ParentId to the Id of
	 * another node.
	 */
	public Integer ParentId;
	/**
	 * NbProducts, NbHierarchies and NbPromos are stored as given, and nothing here keeps them
	 * consistent with each other or with IsPromo.
	 */
	public Integer NbProducts;
	public Integer NbHierarchies;
	public Integer NbPromos;
	public Boolean IsPromo;
	/**
	 * Index is a plain nullable Integer, and any ordering it implies is applied by whoever reads
	 * it, not by this class.
	 */
	public Integer Index;
	/**
	 * Same HashMap<String, String> type as FeatureDefinitions in SrvOutListComparioProducts, so
	 * one map can be passed between the two.
	 */
	public HashMap<String, String> FeatureDefinitions;
	

	public final void setId(Integer val) {
		this.Id = val;
	}

	public final Integer getId() {
		return this.Id;
	}

	public final void setUrl(String val) {
		this.Url = val;
	}

	public final String getUrl() {
		return this.Url;
	}

	public final void setLabel(String val) {
		this.Label = val;
	}

	public final String getLabel() {
		return this.Label;
	}

	public final void setIconUrl(String val) {
		this.IconUrl = val;
	}

	public final String getIconUrl() {
		return this.IconUrl;
	}

	public final void setParentId(Integer val) {
		this.ParentId = val;
	}

	public final Integer getParentId() {
		return this.ParentId;
	}

	public final void setNbProducts(Integer val) {
		this.NbProducts = val;
	}

	public final Integer getNbProducts() {
		return this.NbProducts;
	}

	public final void setNbHierarchies(Integer val) {
		this.NbHierarchies = val;
	}

	public final Integer getNbHierarchies() {
		return this.NbHierarchies;
	}

	public final void setNbPromos(Integer val) {
		this.NbPromos = val;
	}

	public final Integer getNbPromos() {
		return this.NbPromos;
	}

	public final void setIsPromo(Boolean val) {
		this.IsPromo = val;
	}

	public final Boolean getIsPromo() {
		return this.IsPromo;
	}

	public final void setIndex(Integer val) {
		this.Index = val;
	}

	public final Integer getIndex() {
		return this.Index;
	}

	public final void setFeatureDefinitions(HashMap<String, String> val) {
		this.FeatureDefinitions = val;
	}

	public final HashMap<String, String> getFeatureDefinitions() {
		return this.FeatureDefinitions;
	}

}
