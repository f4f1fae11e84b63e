/*
 * Store summary: name, type, IsTakeGo flag, postal address with country name and ISO code, search
 * tags, coordinates and catalogue name.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvLightStore  extends SrvObject implements Serializable {
	private static final long serialVersionUID = 3724280586768202474L;

	public String Name;
	public final void setName(String val){Name=val;}
	public final String getName(){return Name;}
	
	/**
	 * Type is a String here, unlike the int Type of SrvLightContent.
	 */
	public String Type;
	public final void setType(String val){Type=val;}
	public final String getType(){return Type;}
	
	public Boolean IsTakeGo;
	public final void setIsTakeGo(Boolean val){IsTakeGo=val;}
	public final Boolean getIsTakeGo(){return IsTakeGo;}
	
	public String Street;
	public final void setStreet(String val){Street=val;}
	public final String getStreet(){return Street;}
	
	public String PostCode;
	public final void setPostCode(String val){PostCode=val;}
	public final String getPostCode(){return PostCode;}
	
	public String City;
	public final void setCity(String val){City=val;}
	public final String getCity(){return City;}
	
	public String Country;
	public final void setCountry(String val){Country=val;}
	public final String getCountry(){return Country;}
	
	/**
	 * Country and CountryISO are set separately, and nothing ties one to the other.
	 */
	public String CountryISO;
	public final void setCountryISO(String val){CountryISO=val;}
	public final String getCountryISO(){return CountryISO;}
	
	/**
	 * All tags sit in one string, so any splitting happens outside this class.
	 */
	public String SearchTags;
	public final void setSearchTags(String val){SearchTags=val;}
	public final String getSearchTags(){return SearchTags;}
	
	/**
	 * Coordinates are boxed Doubles, so a store without a position can carry null rather than 0,
	 * which is a real point.
	 */
	public Double Longitude;
	public final void setLongitude(Double val){Longitude=val;}
	public final Double getLongitude(){return Longitude;}
	
	public Double Latitude;
	public final void setLatitude(Double val){Latitude=val;}
	public final Double getLatitude(){return Latitude;}
	
	public String CatalogName;
	public final void setCatalogName(String val){CatalogName=val;}
	public final String getCatalogName(){return CatalogName;}
	
}
