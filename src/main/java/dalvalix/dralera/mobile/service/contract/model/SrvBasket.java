/*
 * Basket amounts on top of SrvPersonalList: subtotal, Vidanges, handling, discount total,
 * PointsPlus and total, each a boxed value that may be null.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;

public class SrvBasket extends SrvPersonalList implements Serializable
{
	private static final long serialVersionUID = -2534677365335989907L;

	
	public Double SubTotal;
	public final void setSubTotal(Double val){SubTotal=val;}
	public final Double getSubTotal(){return SubTotal;}
	
	public Double Vidanges;
	public final void setVidanges(Double val){Vidanges=val;}
	public final Double getVidanges(){return Vidanges;}
	
	public Double Handling;
	public final void setHandling(Double val){Handling=val;}
	public final Double getHandling(){return Handling;}
	
	public Double DiscountTotal;
	public final void setDiscountTotal(Double val){DiscountTotal=val;}
	public final Double getDiscountTotal(){return DiscountTotal;}
	
	public Integer PointsPlus;
	public final void setPointsPlus(Integer val){PointsPlus=val;}
	public final Integer getPointsPlus(){return PointsPlus;}
	
	/**
	 * Nothing in this class derives Total from the other amounts; each is set on its own, so the
	 * sender must keep them consistent.
	 */
	public Double Total;
	public final void setTotal(Double val){Total=val;}
	public final Double getTotal(){return Total;}
	

}
