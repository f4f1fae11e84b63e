/*
 * Product summary: names and brands, an image base file name, two unit prices, packaging and
 * weight, availability, points and promotion details, a variant list, a category, an IsDralera
 * flag and EAN.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

public class SrvLightProduct extends SrvObject implements Serializable {
	
	private static final long serialVersionUID = -2778447906048803640L;

	public String Name;
	public final void setName(String val){Name=val;}
	public final String getName(){return Name;}
	
	public String Brand;
	public final void setBrand(String val){Brand=val;}
	public final String getBrand(){return Brand;}
	
	public String SubBrand;
	public final void setSubBrand(String val){SubBrand=val;}
	public final String getSubBrand(){return SubBrand;}
	
	public String ImageBaseFileName;
	public final void setImageBaseFileName(String val){ImageBaseFileName=val;}
	public final String getImageBaseFileName(){return ImageBaseFileName;}
	
	/**
	 * UnitPriceU and UnitPriceDAG are separate boxed prices; neither is derived from the other
	 * here, and either may be null.
	 */
	public Double UnitPriceU;
	public final void setUnitPriceU(Double val){UnitPriceU=val;}
	public final Double getUnitPriceU(){return UnitPriceU;}
	
	public Double UnitPriceDAG;
	public final void setUnitPriceDAG(Double val){UnitPriceDAG=val;}
	public final Double getUnitPriceDAG(){return UnitPriceDAG;}
	
	/**
	 * Unlike the two prices, this per-unit price is a String, so it is shown as given and cannot
	 * be used in arithmetic without parsing.
	 */
	public String PricePerUnitM;
	public final void setPricePerUnitM(String val){PricePerUnitM=val;}
	public final String getPricePerUnitM(){return PricePerUnitM;}
	
	public String Packaging;
	public final void setPackaging(String val){Packaging=val;}
	public final String getPackaging(){return Packaging;}
	
	public Double WeightEstimation;
	public final void setWeightEstimation(Double val){WeightEstimation=val;}
	public final Double getWeightEstimation(){return WeightEstimation;}
	
	/**
	 * Boxed Boolean, so null, true and false are three distinct states, and unboxing null in an if
	 * test throws NullPointerException.
	 */
	public Boolean IsAvailable;
	public final void setIsAvailable(Boolean val){IsAvailable=val;}
	public final Boolean getIsAvailable(){return IsAvailable;}
	
	
	public Integer DiscountNbPts;
	public final void setDiscountNbPts(Integer val){DiscountNbPts=val;}
	public final Integer getDiscountNbPts(){return DiscountNbPts;}
	
	/**
	 * The promotion end date is a string, and nothing here checks it against the current date.
	 */
	public String DateEndPromo;
	public final void setDateEndPromo(String val){DateEndPromo=val;}
	public final String getDateEndPromo(){return DateEndPromo;}
	
	public String DiscountPromo;
	public final void setDiscountPromo(String val){DiscountPromo=val;}
	public final String getDiscountPromo(){return DiscountPromo;}
	
	public String DiscountPromoPoint;
	public final void setDiscountPromoPoint(String val){DiscountPromoPoint=val;}
	public final String getDiscountPromoPoint(){return DiscountPromoPoint;}
	
	/**
	 * Variant identifiers as strings, stored and returned by reference.
	 */
	public List<String> Variants;
	public final void setVariants(List<String> val){Variants=val;}
	public final List<String> getVariants(){return Variants;}
	
	public String AnyCategory;
	public final void setAnyCategory(String val){AnyCategory=val;}
	public final String getAnyCategory(){return AnyCategory;}
	
	public Boolean IsDralera;
	public final void setIsDralera(Boolean val){IsDralera=val;}
	public final Boolean getIsDralera(){return IsDralera;}
	
	/**
	 * Held as a String, so leading zeros survive.
	 */
	public String EAN;
	public final void setEAN(String val){EAN=val;}
	public final String getEAN(){return EAN;}
	

}
