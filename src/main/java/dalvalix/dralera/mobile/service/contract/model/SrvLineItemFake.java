/*
 * A line item without catalogue links: it shares the ID, index, quantity, comment, display name
 * and department field names of SrvLineItem, has no product, variant or price fields, and adds a
 * unit code, a unit label and a category ID.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvLineItemFake implements Serializable {

	/**
	 * Produit sous forme de data simple (sans catalogue) pour les
	 * personnaldepartments
	 */
	private static final long serialVersionUID = 3915369819452037062L;
	/**
	 * Does not extend SrvLineItem, so code handling both kinds must branch on the type or copy
	 * fields by hand.
	 */
	public String LineItemId;

	public final void setLineItemId(String val) {
		LineItemId = val;
	}

	public final String getLineItemId() {
		return LineItemId;
	}

	public Integer LineItemIndex;

	public final void setLineItemIndex(Integer val) {
		LineItemIndex = val;
	}

	public final Integer getLineItemIndex() {
		return LineItemIndex;
	}

	public Double Quantity;

	public final void setQuantity(Double val) {
		Quantity = val;
	}

	public final Double getQuantity() {
		return Quantity;
	}

	public String Comment;

	public final void setComment(String val) {
		Comment = val;
	}

	public final String getComment() {
		return Comment;
	}

	/**
	 * UnitCode and UnitLabel travel separately, and nothing here keeps the label in step with the
	 * code.
	 */
	public String UnitCode;

	public final void setUnitCode(String val) {
		UnitCode = val;
	}

	public final String getUnitCode() {
		return UnitCode;
	}

	public String UnitLabel;

	public final void setUnitLabel(String val) {
		UnitLabel = val;
	}

	public final String getUnitLabel() {
		return UnitLabel;
	}

	/**
	 * Category as a plain ID string, where SrvLineItem carries AnyCategory instead.
	 */
	public String CategoryID;

	public final void setCategoryID(String val) {
		CategoryID = val;
	}

	public final String getCategoryID() {
		return CategoryID;
	}

	public String DisplayName;

	public final void setDisplayName(String val) {
		DisplayName = val;
	}

	public final String getDisplayName() {
		return DisplayName;
	}

	public String DepartmentID;

	public final void setDepartmentID(String val) {
		DepartmentID = val;
	}

	public final String getDepartmentID() {
		return DepartmentID;
	}

}
