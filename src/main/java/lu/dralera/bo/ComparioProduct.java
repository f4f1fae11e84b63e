/*
 * Wraps a service product so it can carry its original list position and an optional promotion,
 * and reads entries of its string Properties map as typed values. getProperty converts a raw
 * string only when the requested class matches the property's declared datatype.
 * getPropertyNotNull builds on it by substituting zero-like defaults, and the single-argument
 * overloads fix the type to String.
 */
package lu.dralera.bo;

import dalvalix.dralera.mobile.service.contractv3.model.SrvComparioProduct;

import lu.dralera.bo.enums.ComparioProperties;
import lu.dralera.bo.enums.ComparioPropertiesDatatypes;

public class ComparioProduct extends SrvComparioProduct {
	private static final long serialVersionUID = -6917666764989698099L;
	
	private Integer initialIndex;
	private ComparioPromotion promotion;
	
	public ComparioProduct() {

	}

	/**
	 * Copies the service fields by reference, so this product and srvProduct share the same
	 * Properties map and FeatureGroups; promotion starts unset.
	 */
	public ComparioProduct(SrvComparioProduct srvProduct, int inIndex) {
		super();
		this.Url = srvProduct.Url;
		this.FamilyId = srvProduct.FamilyId;
		this.MasterHierarchyId = srvProduct.MasterHierarchyId;
		this.InfoLevel = srvProduct.InfoLevel;
		this.ProductId = srvProduct.ProductId;
		this.Properties = srvProduct.Properties;
		this.initialIndex = new Integer (inIndex);
		this.promotion = null;
		this.FeatureGroups = srvProduct.FeatureGroups;
	}

	// Getter-setters=================================================

	public Integer getInitialIndex() {
		return initialIndex;
	}

	public void setInitialIndex(Integer initialIndex) {
		this.initialIndex = initialIndex;
	}
	
	public ComparioPromotion getPromotion() {
		return promotion;
	}

	public void setPromotion(ComparioPromotion promotion) {
		this.promotion = promotion;
	}

	/**
	 * Returns the property with the correct return type.
	 * 
	 * @param property
	 * @param theClass
	 *            the correct Class
	 * @return property value or **null**
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(ComparioProperties property, Class<T> theClass) {

		T finalValue = null;
		// A missing key gives null, and so does a mismatch between theClass and the declared
		// datatype: an INT_TYPE property holding "12" gives 12 for Integer.class but null for
		// String.class.
		String propertyValue = this.Properties.get(property.getKey());

		if (propertyValue != null) {
			ComparioPropertiesDatatypes propertyDatatype = property
					.getDatatype();

			if (theClass == Integer.class
					&& propertyDatatype.equals(ComparioPropertiesDatatypes.INT_TYPE)) {
				// parseInt throws NumberFormatException for non-numeric text rather than returning
				// null.
				finalValue = (T) Integer.valueOf(Integer.parseInt(propertyValue));
			} else if (theClass == Double.class
					&& propertyDatatype.equals(ComparioPropertiesDatatypes.DECIMAL_TYPE)) {
				finalValue = (T) Double.valueOf(Double.parseDouble(propertyValue));
			} else if (theClass == Boolean.class
					&& propertyDatatype.equals(ComparioPropertiesDatatypes.BOOLEAN_TYPE)) {
				// Any text other than "true", in any letter case, parses to false.
				finalValue = (T) Boolean.valueOf(Boolean.parseBoolean(propertyValue));
			} else if (theClass == String.class
					&& propertyDatatype.equals(ComparioPropertiesDatatypes.STRING_TYPE)) {
				finalValue = (T) propertyValue;
			}

		}

		return finalValue;

	}

	public <T> T getPropertyNotNull(ComparioProperties property,
			Class<T> theClass) {

		T propertyValue = this.getProperty(property, theClass);

		// The fallbacks are 0, 0.0 and false. Otherwise the empty string is cast, which succeeds
		// only for String or its supertypes; other classes throw ClassCastException.
		if (propertyValue == null) {
			if (theClass == Integer.class) {
				propertyValue = theClass.cast(Integer.valueOf(0));
			} else if (theClass == Double.class) {
				propertyValue = theClass.cast(0.0);
			} else if (theClass == Boolean.class) {
				propertyValue = theClass.cast(Boolean.valueOf(false));
			} else {
				propertyValue = theClass.cast("");
			}
		}

		return propertyValue;
	}

	public String getProperty(ComparioProperties property) {
		return this.getProperty(property, String.class);
	}

	public String getPropertyNotNull(ComparioProperties property) {
		return this.getPropertyNotNull(property, String.class);
	}
	
}
