/*
 * Response message for SearchComparioProducts: a list of products together with sortings, filters,
 * feature definitions and a count, all public fields that are set independently through final
 * setters.
 */
package dalvalix.dralera.mobile.service.contractv3.catalogs;

import dalvalix.dralera.mobile.service.contract.messages.OutputMessage;
import dalvalix.dralera.mobile.service.contractv3.model.SrvComparioProduct;
import dalvalix.dralera.mobile.service.contractv3.model.SrvFilter;
import dalvalix.dralera.mobile.service.contractv3.model.SrvSorting;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class SrvOutListComparioProducts extends OutputMessage implements Serializable {

	/**
	 * Shares its serialVersionUID value with SrvOutHierarchyList, which is harmless because the
	 * value is only checked against the same class.
	 */
	private static final long serialVersionUID = 2776174801153823788L;
	public List<SrvComparioProduct> Products;
	public List<SrvSorting> Sortings;
	public List<SrvFilter> Filters;
	/**
	 * Declared as HashMap rather than Map, so the setter accepts only HashMap instances and
	 * callers get the concrete type back.
	 */
	public HashMap<String, String> FeatureDefinitions;
	/**
	 * Count is set separately from Products, so nothing here makes it equal to Products.size().
	 */
	public Integer Count;

	public final void setProducts(List<SrvComparioProduct> val) {
		this.Products = val;
	}

	public final List<SrvComparioProduct> getProducts() {
		return this.Products;
	}

	public final void setSortings(List<SrvSorting> val) {
		this.Sortings = val;
	}

	public final List<SrvSorting> getSortings() {
		return this.Sortings;
	}

	public final void setFilters(List<SrvFilter> val) {
		this.Filters = val;
	}

	public final List<SrvFilter> getFilters() {
		return this.Filters;
	}

	public final void setFeatureDefinitions(HashMap<String, String> val) {
		this.FeatureDefinitions = val;
	}

	public final HashMap<String, String> getFeatureDefinitions() {
		return this.FeatureDefinitions;
	}

	public final void setCount(Integer val) {
		this.Count = val;
	}

	public final Integer getCount() {
		return this.Count;
	}

}
