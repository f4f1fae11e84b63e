// Stand-in for com.ebay.redlasersdk.BarcodeResult of the RedLaser barcode scanner SDK (not on any registry).
package com.ebay.redlasersdk;

/**
 * A barcode read by the scanner.
 */
public class BarcodeResult
{

	public int barcodeType;

	public String barcodeString;

}
