/*
 * One line item tied to a catalogue product and variant: its ID and index, quantity, comment,
 * flags, display data, prices, discount details and department.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvLineItem  implements Serializable {

	private static final long serialVersionUID = 4027602155483773736L;
	
	/**
	 * LineItemId is the string key; LineItemIndex is a separate boxed position that may be null.
	 */
	public String LineItemId;
	public final void setLineItemId(String val){LineItemId=val;}
	public final String getLineItemId(){return LineItemId;}
	
	public Integer LineItemIndex;
	public final void setLineItemIndex(Integer val){LineItemIndex=val;}
	public final Integer getLineItemIndex(){return LineItemIndex;}
	
	/**
	 * A Double, so fractional amounts such as 1.5 fit.
	 */
	public Double Quantity;
	public final void setQuantity(Double val){Quantity=val;}
	public final Double getQuantity(){return Quantity;}
	
	public String Comment;
	public final void setComment(String val){Comment=val;}
	public final String getComment(){return Comment;}
	
	/**
	 * ProductID and VariantID are plain strings, and nothing here checks them against a catalogue.
	 */
	public String ProductID;
	public final void setProductID(String val){ProductID=val;}
	public final String getProductID(){return ProductID;}
	
	public String VariantID;
	public final void setVariantID(String val){VariantID=val;}
	public final String getVariantID(){return VariantID;}
	
	/**
	 * IsAvailable and IsActive are independent boxed flags; each may be null, so unboxing needs a
	 * null check first.
	 */
	public Boolean IsAvailable;
	public final void setIsAvailable(Boolean val){IsAvailable=val;}
	public final Boolean getIsAvailable(){return IsAvailable;}
	
	public Boolean IsActive;
	public final void setIsActive(Boolean val){IsActive=val;}
	public final Boolean getIsActive(){return IsActive;}
	
	public String Brand;
	public final void setBrand(String val){Brand=val;}
	public final String getBrand(){return Brand;}
	
	public String SubBrand;
	public final void setSubBrand(String val){SubBrand=val;}
	public final String getSubBrand(){return SubBrand;}
	
	public String DisplayName;
	public final void setDisplayName(String val){DisplayName=val;}
	public final String getDisplayName(){return DisplayName;}

	public String AnyCategory;
	public final void setAnyCategory(String val){AnyCategory=val;}
	public final String getAnyCategory(){return AnyCategory;}
	
	/**
	 * A full image URL here, where SrvLightProduct keeps only an image base file name.
	 */
	public String ImageUrl;
	public final void setImageUrl(String val){ImageUrl=val;}
	public final String getImageUrl(){return ImageUrl;}
	
	public Double ListPrice; //non discounted unit price
	public final void setListPrice(Double val){ListPrice=val;}
	public final Double getListPrice(){return ListPrice;}
	
	public Double LineItemPrice; //line item unit price (after discounts)
	public final void setLineItemPrice(Double val){LineItemPrice=val;}
	public final Double getLineItemPrice(){return LineItemPrice;}
	
	public String Packaging;
	public final void setPackaging(String val){Packaging=val;}
	public final String getPackaging(){return Packaging;}
	
	/**
	 * Nothing in this class computes LineItemPrice from ListPrice and DiscountAmount; all three
	 * are set independently, so the sender must keep them consistent.
	 */
	public Double DiscountAmount;
	public final void setDiscountAmount(Double val){DiscountAmount=val;}
	public final Double getDiscountAmount(){return DiscountAmount;}
	
	/**
	 * Points are an Integer count, while the two promo descriptions below are free text.
	 */
	public Integer DiscountNbPoints;
	public final void setDiscountNbPoints(Integer val){DiscountNbPoints=val;}
	public final Integer getDiscountNbPoints(){return DiscountNbPoints;}
	
	public String DiscountPromo;
	public final void setDiscountPromo(String val){DiscountPromo=val;}
	public final String getDiscountPromo(){return DiscountPromo;}
	
	public String DiscountPromoPoint;
	public final void setDiscountPromoPoint(String val){DiscountPromoPoint=val;}
	public final String getDiscountPromoPoint(){return DiscountPromoPoint;}
	
	/**
	 * A further discount note, free text like DiscountPromo.
	 */
	public String DiscountSpecialAction;
	public final void setDiscountSpecialAction(String val){DiscountSpecialAction=val;}
	public final String getDiscountSpecialAction(){return DiscountSpecialAction;}
	
	/**
	 * Shared in name with SrvLineItemFake, which also carries a DepartmentID.
	 */
	public String DepartmentID;
	public final void setDepartmentID(String val){DepartmentID=val;}
	public final String getDepartmentID(){return DepartmentID;}

}
