/*
 * Serializable display data for a promotion: a short text, a long text and a font color, each a
 * public String with a final getter and setter.
 */
package dalvalix.dralera.mobile.service.contractv3.model;

import java.io.Serializable;

public class SrvPromotion implements Serializable {

	private static final long serialVersionUID = 1332767083861476793L;
	public String ShortDisplay;
	public String LongDisplay;
	/**
	 * FontColor is kept as a plain String, and its format is not checked here.
	 */
	public String FontColor;

	public final void setShortDisplay(String val) {
		this.ShortDisplay = val;
	}

	public final String getShortDisplay() {
		return this.ShortDisplay;
	}

	public final void setLongDisplay(String val) {
		this.LongDisplay = val;
	}

	public final String getLongDisplay() {
		return this.LongDisplay;
	}

	public final void setFontColor(String val) {
		this.FontColor = val;
	}

	public final String getFontColor() {
		return this.FontColor;
	}

}
