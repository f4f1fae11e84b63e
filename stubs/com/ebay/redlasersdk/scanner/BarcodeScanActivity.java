// Stand-in for com.ebay.redlasersdk.scanner.BarcodeScanActivity of the RedLaser barcode scanner SDK (not on any registry).
// There is no camera: readBarcode() hands a barcode to the scan as the camera's decoder would.
package com.ebay.redlasersdk.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlasersdk.BarcodeResult;

/**
 * The scan screen: it shows the logo and the settings' texts, and returns the barcode read as the action of
 * the result intent.
 */
public class BarcodeScanActivity
    extends Activity
{

	/**
	 * The symbologies to look for, and whether the scan goes on after a read.
	 */
	public static class Hints
	{

		boolean upce;

		boolean ean8;

		boolean ean13;

		boolean qrCode;

		boolean code128;

		boolean code39;

		boolean code93;

		boolean dataMatrix;

		boolean itf;

		boolean rss14;

		boolean sticky;

		public void setUpce(boolean upce)
		{
			this.upce = upce;
		}

		public void setEan8(boolean ean8)
		{
			this.ean8 = ean8;
		}

		public void setEan13(boolean ean13)
		{
			this.ean13 = ean13;
		}

		public void setQRCode(boolean qrCode)
		{
			this.qrCode = qrCode;
		}

		public void setCode128(boolean code128)
		{
			this.code128 = code128;
		}

		public void setCode39(boolean code39)
		{
			this.code39 = code39;
		}

		public void setCode93(boolean code93)
		{
			this.code93 = code93;
		}

		public void setDataMatrix(boolean dataMatrix)
		{
			this.dataMatrix = dataMatrix;
		}

		public void setITF(boolean itf)
		{
			this.itf = itf;
		}

		public void setRSS14(boolean rss14)
		{
			this.rss14 = rss14;
		}

		public void setSticky(boolean sticky)
		{
			this.sticky = sticky;
		}

	}

	protected final Hints hints = new Hints();

	private RedLaserSettings settings;

	private TextView statusText;

	protected void onCreate(Bundle icicle, RedLaserSettings settings)
	{
		super.onCreate(icicle);
		this.settings = settings;

		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final ImageView logo = new ImageView(this);
		logo.setImageResource(getLogoResource());
		layout.addView(logo);
		statusText = new TextView(this);
		statusText.setText(settings.alignBarcode);
		layout.addView(statusText);
		setContentView(layout);
	}

	/**
	 * The stand-in shows no buttons; the labels given are those of the three buttons under the preview.
	 */
	public void setButtons(String button1, String button2, String button3)
	{
	}

	/**
	 * Stands for the camera: hands the barcode read to the scan, on the UI thread, as the decoder would.
	 */
	public void readBarcode(final int barcodeType, final String barcodeString)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				statusText.setText(settings.holdStill);
				final BarcodeResult barcode = new BarcodeResult();
				barcode.barcodeType = barcodeType;
				barcode.barcodeString = barcodeString;
				onBarcodeScanned(barcode);
			}
		});
	}

	protected void onBarcodeScanned(BarcodeResult barcode)
	{
		returnResult(barcode);
	}

	/**
	 * Ends the scan with {@link Activity#RESULT_OK} and the barcode as the action of the result intent.
	 */
	protected void returnResult(BarcodeResult barcode)
	{
		setResult(Activity.RESULT_OK, new Intent(barcode.barcodeString));
		finish();
	}

	protected int getLogoResource()
	{
		return 0;
	}

	protected int getBeepResource()
	{
		return 0;
	}

	protected void onButton1Click()
	{
	}

	protected void onButton2Click()
	{
	}

	protected void onButton3Click()
	{
	}

}
