/*
 * One day's opening times: a day name, a day-of-week number and a list of SrvOpeningTime entries.
 */
package dalvalix.dralera.mobile.service.contract.model;

import java.io.Serializable;
import java.util.List;

public class SrvDayOpeningTime implements Serializable {
	private static final long serialVersionUID = 2412198912750012176L;
	public String Day;
	public final void setDay(String val){Day=val;}
	public final String getDay(){return Day;}
	
	/**
	 * Kept apart from Day; nothing here checks that the two agree.
	 */
	public Integer DayOfWeek;
	public final void setDayOfWeek(Integer val){DayOfWeek=val;}
	public final Integer getDayOfWeek(){return DayOfWeek;}
	
	/**
	 * Stored and returned by reference, so changes to the list change this object.
	 */
	public List<SrvOpeningTime> OpeningTimes;
	public final void setOpeningTimes(List<SrvOpeningTime> val){OpeningTimes=val;}
	public final List<SrvOpeningTime> getOpeningTimes(){return OpeningTimes;}
	
}
