/*
 * Pairs each product-list sorting choice with the string resource for its label and a
 * Comparator<ComparioProduct> from SortingComparators. The UI can then show the label and sort
 * with the matching comparator.
 */
package lu.dralera.bo.enums;

import java.util.Comparator;

import lu.dralera.R;
import lu.dralera.bo.ComparioProduct;
import lu.dralera.bo.SortingComparators;

public enum SortingMode {
	
	DEFAULT(R.string.ProductList_sorting_offline_default,SortingComparators.SORTING_DEFAULT),
	NAME(R.string.ProductList_sorting_offline_name,SortingComparators.SORTING_NAME),
	BRAND(R.string.ProductList_sorting_offline_brand,SortingComparators.SORTING_BRAND),
	PRICE(R.string.ProductList_sorting_offline_price, SortingComparators.SORTING_PRICE);
	
	private int idResourceLabel;
	private Comparator<ComparioProduct> sortingComparator;
	
	private SortingMode (int idLabel, Comparator<ComparioProduct> comparator)
	{
		this.idResourceLabel = idLabel;
		this.sortingComparator = comparator; 
	}
	
	public int getIdResourceLabel()
	{
		return this.idResourceLabel;
	}
	
	/**
	 * The comparator is fixed when the constant is created, and the same object is returned on
	 * every call.
	 */
	public Comparator<ComparioProduct> getComparator()
	{
		return this.sortingComparator;
	}
}
