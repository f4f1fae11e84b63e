/*
 * Holds one promotion's reward amount, reward text, type and validity dates as a serializable bean
 * that a ComparioProduct can carry. Its nested enum maps each promotion type to an Android color
 * resource.
 */
package lu.dralera.bo;

import java.io.Serializable;
import java.util.Date;

import lu.dralera.R;

public class ComparioPromotion implements Serializable {
	private static final long serialVersionUID = 3488474227973168273L;

	private Double rewardQuantity;
	private String rewardString;
	private PROMOTION_TYPES promotionType;
	/**
	 * The setters store Date instances as given, so later changes to a passed Date are seen here.
	 */
	private Date startDate;
	private Date endDate;

	public Double getRewardQuantity() {
		return rewardQuantity;
	}

	public void setRewardQuantity(Double rewardQuantity) {
		this.rewardQuantity = rewardQuantity;
	}

	public String getRewardString() {
		return rewardString;
	}

	public void setRewardString(String rewardString) {
		this.rewardString = rewardString;
	}

	public PROMOTION_TYPES getPromotionType() {
		return promotionType;
	}

	public void setPromotionType(PROMOTION_TYPES promotionType) {
		this.promotionType = promotionType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Each constant carries a color resource id fixed at declaration and read back through
	 * getColorResourceId.
	 */
	public enum PROMOTION_TYPES {

		POINTS(R.color.blue), DISCOUNT(R.color.red), SPECIAL_ACTION(R.color.specialOffersPromoColor);

		private int colorResourceId;

		private PROMOTION_TYPES(int colorResourceId) {
			this.colorResourceId = colorResourceId;
		}

		/**
		 * @return the colorResourceId
		 */
		public int getColorResourceId() {
			return colorResourceId;
		}

	}

}
