/*
 * Bundles a list of compario products with its sortings, filters, product count and a string map
 * of feature definitions, so they serialize together. The fields are plain get/set properties with
 * no validation.
 */
package lu.dralera.bo;

import dalvalix.dralera.mobile.service.contractv3.model.SrvFilter;
import dalvalix.dralera.mobile.service.contractv3.model.SrvSorting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FullComparioProductList implements Serializable {
	
	public static final String FEATURE_CURRENT_URL = "CurrentUrl";

	private static final long serialVersionUID = 6090451749921534309L;
	
	private List<ComparioProduct> comparioProducts;
	private List<SrvSorting> sortings;
	private List<SrvFilter> filters;
	/**
	 * Stored independently of comparioProducts; nothing in this class keeps it equal to the list
	 * size.
	 */
	private int productCount;
	private HashMap<String, String> featureDefinitions;
	
	public List<ComparioProduct> getComparioProducts() {
		return comparioProducts;
	}
	public void setComparioProducts(List<ComparioProduct> comparioProducts) {
		this.comparioProducts = comparioProducts;
	}
	public List<SrvSorting> getSortings() {
		return sortings;
	}
	public void setSortings(List<SrvSorting> sortings) {
		this.sortings = sortings;
	}
	public List<SrvFilter> getFilters() {
		return filters;
	}
	public void setFilters(List<SrvFilter> filters) {
		this.filters = filters;
	}
	public int getProductCount() {
		return productCount;
	}
	public void setProductCount(int productCount) {
		this.productCount = productCount;
	}
	public HashMap<String, String> getFeatureDefinitions() {
		return featureDefinitions;
	}
	public void setFeatureDefinitions(HashMap<String, String> featureDefinitions) {
		this.featureDefinitions = featureDefinitions;
	}
	/**
	 * Starts with empty lists and a count of 0 but leaves featureDefinitions null, unlike the full
	 * constructor.
	 */
	public FullComparioProductList() {
		super();
		this.comparioProducts = new ArrayList<ComparioProduct>();
		this.filters = new ArrayList<SrvFilter>();
		this.sortings = new ArrayList<SrvSorting>();
		this.productCount = 0;
	}
	public FullComparioProductList(List<ComparioProduct> comparioProducts,
			List<SrvSorting> sortings, List<SrvFilter> filters,
			int productCount, HashMap<String, String> featureDefinitions) {
		super();
		this.comparioProducts = comparioProducts;
		this.sortings = sortings;
		this.filters = filters;
		this.productCount = productCount;
		// A null map is replaced by an empty one, so the map stays non-null until
		// setFeatureDefinitions(null) is called. The lists are kept as passed and may be null.
		this.featureDefinitions = (featureDefinitions!=null)?featureDefinitions:new HashMap<String, String>();
	}



}
