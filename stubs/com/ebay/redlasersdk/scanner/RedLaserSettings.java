// Stand-in for com.ebay.redlasersdk.scanner.RedLaserSettings of the RedLaser barcode scanner SDK (not on any registry).
package com.ebay.redlasersdk.scanner;

/**
 * The texts that the scan screen shows.
 */
public class RedLaserSettings
{

	String alignBarcode;

	String holdStill;

	public void setAlignBarcode(String alignBarcode)
	{
		this.alignBarcode = alignBarcode;
	}

	public void setHoldStill(String holdStill)
	{
		this.holdStill = holdStill;
	}

}
