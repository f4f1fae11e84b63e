/*
 * Substitution record extending SrvObject that carries a product's identifiers, display details,
 * two prices and a quantity, together with an order tracking number and an original line item ID.
 * Every field is public and every accessor only reads or assigns, so nothing is validated,
 * converted or copied on either path, and each value must be set on its own.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvSubstitution extends SrvObject implements Serializable {

    private static final long serialVersionUID = -2778447906048803640L;
    /**
     * Quantity is a Double, so fractional amounts fit; as a wrapper it may also be null, and
     * unboxing null throws NullPointerException.
     */
    public Double              Quantity;
    public String              Comment;
    public String              Brand;
    public String              SubBrand;
    public String              DisplayName;
    public String              ImageUrl;
    /**
     * Both prices are Double values held side by side; nothing here derives one from the other or
     * from Quantity, so callers must set each one.
     */
    public Double              ListPrice;
    public Double              LineItemPrice;
    /**
     * Type is free text; no set of allowed values is enforced here.
     */
    public String              Type;
    public String              HopeNumber;

    /**
     * The identifiers from here down are all strings, unlike the inherited Integer ID.
     */
    public String              OrderTrackingNumber;
    public String              OriginalLineItemID;
    public String              ProductID;
    /**
     * EAN is kept as a string, so its digits, including any leading zeros, stay exactly as given.
     */
    public String              EAN;
    public String              VariantID;
    public String              Packaging;

    public final void setOrderTrackingNumber(String val) {
        this.OrderTrackingNumber = val;
    }

    public final String getOrderTrackingNumber() {
        return this.OrderTrackingNumber;
    }

    public final void setOriginalLineItemID(String val) {
        this.OriginalLineItemID = val;
    }

    public final String getOriginalLineItemID() {
        return this.OriginalLineItemID;
    }

    public final void setProductID(String val) {
        this.ProductID = val;
    }

    public final String getProductID() {
        return this.ProductID;
    }

    public final void setEAN(String val) {
        this.EAN = val;
    }

    public final String getEAN() {
        return this.EAN;
    }

    public final void setVariantID(String val) {
        this.VariantID = val;
    }

    public final String getVariantID() {
        return this.VariantID;
    }

    public final void setPackaging(String val) {
        this.Packaging = val;
    }

    public final String getPackaging() {
        return this.Packaging;
    }

    /**
     * Accepts null and any value, including negatives; no range check is made.
     */
    public final void setQuantity(Double val) {
        this.Quantity = val;
    }

    public final Double getQuantity() {
        return this.Quantity;
    }

    public final void setComment(String val) {
        this.Comment = val;
    }

    public final String getComment() {
        return this.Comment;
    }

    public final void setBrand(String val) {
        this.Brand = val;
    }

    public final String getBrand() {
        return this.Brand;
    }

    public final void setSubBrand(String val) {
        this.SubBrand = val;
    }

    public final String getSubBrand() {
        return this.SubBrand;
    }

    public final void setDisplayName(String val) {
        this.DisplayName = val;
    }

    public final String getDisplayName() {
        return this.DisplayName;
    }

    public final void setImageUrl(String val) {
        this.ImageUrl = val;
    }

    public final String getImageUrl() {
        return this.ImageUrl;
    }

    public final void setListPrice(Double val) {
        this.ListPrice = val;
    }

    public final Double getListPrice() {
        return this.ListPrice;
    }

    /**
     * Sets only this price; ListPrice is left unchanged.
     */
    public final void setLineItemPrice(Double val) {
        this.LineItemPrice = val;
    }

    public final Double getLineItemPrice() {
        return this.LineItemPrice;
    }

    public final void setType(String val) {
        this.Type = val;
    }

    public final String getType() {
        return this.Type;
    }

    public final void setHopeNumber(String val) {
        this.HopeNumber = val;
    }

    public final String getHopeNumber() {
        return this.HopeNumber;
    }
}
