/*
 * Maps each product or offer attribute to a fixed string key and a declared datatype from
 * ComparioPropertiesDatatypes. The private constructor builds each constant once, and callers read
 * the pair back through getKey and getDatatype. The key is matched as exact text, so the constant
 * name and its key can differ, as with PRODUCT_NAME and SHELF. Keys mix letter case, and some
 * contain _x0020_ sequences and accented letters that belong to the key itself.
 */
package lu.dralera.bo.enums;

public enum ComparioProperties
{
	  /**
	   * Constants are grouped only by name prefix. Nothing in this enum treats OFFR_ and PRODUCT_
	   * entries differently.
	   */
	  OFFR_SPECIAL_ACTION_AWARD("OffrSpecialActionAward", ComparioPropertiesDatatypes.DECIMAL_TYPE),
	  OFFR_SPECIAL_ACTION_THRESHOLD("OffrSpecialActionThreshold", ComparioPropertiesDatatypes.INT_TYPE),
	  OFFR_SPECIAL_ACTION_CUSTOM_DISPLAY("OffrSpecialActionCustomDisplay", ComparioPropertiesDatatypes.STRING_TYPE),
	  PRODUCT_EMPTY_VALUE("Empty_x0020_value", ComparioPropertiesDatatypes.DECIMAL_TYPE),
	  /**
	   * Keys like this must stay verbatim, including the _x0020_ sequences and the accented
	   * letters, because the enum stores no other form of the name.
	   */
	  CUTTED_VEGETABLES_TYPE("Type_x0020_de_x0020_légumes_x0020_coupés", ComparioPropertiesDatatypes.STRING_TYPE),
	  PRODUCT_SHELF("ProductRayon", ComparioPropertiesDatatypes.INT_TYPE),
	  OFFR_DISCOUNT_CUSTOM_DISPLAY("OffrDiscountCustomDisplay", ComparioPropertiesDatatypes.STRING_TYPE),
	  PRODUCT_WINART_CATEGORY("productWinartCategory", ComparioPropertiesDatatypes.INT_TYPE),
	  PRODUCT_IMAGE_ALT("Image_x0020_Alt", ComparioPropertiesDatatypes.STRING_TYPE),
	  BRAND("Marque", ComparioPropertiesDatatypes.STRING_TYPE),
	  PRODUCT_NAME("Référence_x0020_unique", ComparioPropertiesDatatypes.STRING_TYPE),
	  OFFR_DISCOUNT_AWARD("OffrDiscountAward", ComparioPropertiesDatatypes.DECIMAL_TYPE),
	  /**
	   * Start and end dates here are declared STRING_TYPE, so they travel as text and not as a
	   * date type.
	   */
	  OFFR_DISCOUNT_END_DATE("OffrDiscountEndDate", ComparioPropertiesDatatypes.STRING_TYPE),
	  OFFR_DISCOUNT_START_DATE("OffrDiscountStartDate", ComparioPropertiesDatatypes.STRING_TYPE),
	  OFFR_DISCOUNT_THRESHOLD("OffrDiscountThreshold", ComparioPropertiesDatatypes.INT_TYPE),
	  OFFR_IN_STOCK_QUANTITY("OffrInStockQuantity", ComparioPropertiesDatatypes.INT_TYPE),
	  OFFR_IS_EXCLUDE_FOR_DISCOUNT("OffrIsExcludeForDiscount", ComparioPropertiesDatatypes.BOOLEAN_TYPE),
	  OFFR_IS_EXCLUDE_FOR_FIDELITY("OffrIsExcludeForFidelity", ComparioPropertiesDatatypes.BOOLEAN_TYPE),
	  OFFR_SPECIAL_ACTION_END_DATE("OffrSpecialActionEndDate", ComparioPropertiesDatatypes.STRING_TYPE),
	  PRODUCT_PACKAGING("Packaging", ComparioPropertiesDatatypes.STRING_TYPE),
	  OFFR_SPECIAL_ACTION_START_DATE("OffrSpecialActionStartDate", ComparioPropertiesDatatypes.STRING_TYPE),
	  PRODUCT_SUB_BRAND("productSubBrand", ComparioPropertiesDatatypes.STRING_TYPE),
	  PRODUCT_FAMILY_ID("ProdFamiId", ComparioPropertiesDatatypes.INT_TYPE),
	  PRODUCT_WEIGHT_ESTIMATION("Weight_x0020_estimation", ComparioPropertiesDatatypes.DECIMAL_TYPE),
	  PRODUCT_DESCRIPTION("Description", ComparioPropertiesDatatypes.STRING_TYPE),
	  SHELF("Rayon", ComparioPropertiesDatatypes.STRING_TYPE),
	  SHELF_PROMO("Rayon_x0020_promo", ComparioPropertiesDatatypes.STRING_TYPE),
	  PRODUCT_PICTURE("Photo", ComparioPropertiesDatatypes.STRING_TYPE),
	  PROD_CUST_ID("ProdCustId", ComparioPropertiesDatatypes.STRING_TYPE),
	  OFFR_UNIT_PRICE("OffrUnitPrice", ComparioPropertiesDatatypes.DECIMAL_TYPE),
	  OFFR_PRICE_PER_UOM("OffrPricePerUOM", ComparioPropertiesDatatypes.STRING_TYPE),
	  OFFR_DISCOUNT_ID("OffrDiscountID", ComparioPropertiesDatatypes.STRING_TYPE),
	  OFFR_DISCOUNT_ALGORITHM("OffrDiscountAlgorithm", ComparioPropertiesDatatypes.STRING_TYPE),
	  OFFR_DISCOUNT_TYPE("OffrDiscountType", ComparioPropertiesDatatypes.STRING_TYPE),
	  OFFR_DAG_PRICE("OffrDAGPrice", ComparioPropertiesDatatypes.DECIMAL_TYPE),
	  OFFR_SPECIAL_ACTION_PHOTO("OffrSpecialActionPhoto", ComparioPropertiesDatatypes.STRING_TYPE),
	  PRODUCT_URL("Url", ComparioPropertiesDatatypes.STRING_TYPE),
	  /**
	   * Despite a flag-like name, this property is typed STRING_TYPE. The productIs... entries
	   * below are BOOLEAN_TYPE instead.
	   */
	  IS_OFFER_ACTIVE("IsOfferActive", ComparioPropertiesDatatypes.STRING_TYPE),
	  PRODUCT_IS_DRALERA("productIsDralera", ComparioPropertiesDatatypes.BOOLEAN_TYPE),
	  PRODUCT_IS_BIO("productIsBio", ComparioPropertiesDatatypes.BOOLEAN_TYPE),
	  PRODUCT_IS_CARE("productIsCare", ComparioPropertiesDatatypes.BOOLEAN_TYPE),
	  PRODUCT_IS_ECO("productIsEco", ComparioPropertiesDatatypes.BOOLEAN_TYPE),
	  PRODUCT_IS_TOI("productIsTOI", ComparioPropertiesDatatypes.BOOLEAN_TYPE),
	  PRODUCT_IS_365("productIs365", ComparioPropertiesDatatypes.BOOLEAN_TYPE);
	
	/**
	 * The key is the external property name. It is set once per constant and never changes.
	 */
	private final String key;
	/**
	 * The datatype says how the value for this key is typed, using one of the four kinds in
	 * ComparioPropertiesDatatypes.
	 */
	private final ComparioPropertiesDatatypes datatype;
	
	private ComparioProperties(String key, ComparioPropertiesDatatypes datatype)
	{
		this.key = key;
		this.datatype = datatype;
	}
	
	public String getKey()
	{
		return this .key;
	}
	
	public ComparioPropertiesDatatypes getDatatype() {
		return datatype;
	}
}
