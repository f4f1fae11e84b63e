/*
 * Full-screen barcode scanner built on the RedLaser BarcodeScanActivity: it passes prompt strings
 * to the base scanner, limits decoding to EAN-8 and EAN-13 with sticky mode off, and hands back
 * each result left-padded with zeros to 13 digits.
 */
package lu.dralera;

import android.os.Bundle;
import android.view.WindowManager;

import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.scanner.BarcodeScanActivity;
import com.ebay.redlasersdk.scanner.RedLaserSettings;

public class ScanActivity extends BarcodeScanActivity
{
    static String DO_UPCE = "do_upce";
    static String DO_EAN8 = "do_ean8";
    static String DO_EAN13 = "do_ean13";
    static String DO_STICKY = "do_sticky";
    static String DO_QRCODE = "do_qrcode";
    static String DO_CODE128 = "do_code128";
    static String DO_CODE39 = "do_code39";
    static String DO_CODE93 = "do_code93";
    static String DO_DATAMATRIX = "do_datamatrix";
    static String DO_RSS14 = "do_rss14";
    static String DO_ITF = "do_itf";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        // The settings must be built before super.onCreate, which receives them; the hints are set
        // only after that call.
        RedLaserSettings settings = new RedLaserSettings();
        settings.setAlignBarcode(getString(R.string.Scan_align));
        settings.setHoldStill(getString(R.string.Scan_hold));

        super.onCreate(icicle, settings);

        // Only EAN-8 and EAN-13 are enabled; sticky mode is off.
        hints.setUpce(false);
        hints.setEan8(true);
        hints.setEan13(true);
        hints.setQRCode(false);
        hints.setCode128(false);
        hints.setCode39(false);
        hints.setCode93(false);
        hints.setDataMatrix(false);
        hints.setITF(false);
        hints.setRSS14(false);
        hints.setSticky(false);

        setButtons(null, null, null);
        // Hides the status bar while the camera view is shown.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onBarcodeScanned(BarcodeResult barcode) {
        // Pad results to 13 digits (type 4 gets five leading zeros first).
        if (barcode.barcodeType == 4) {
            barcode.barcodeString = "00000" + barcode.barcodeString;
        }
        // For example, an 8-digit code of type 4 reaches 13 digits from the five zeros alone,
        // while an 8-digit code of another type gets the same five zeros from this loop.
        while (barcode.barcodeString.length()!=13)
            barcode.barcodeString = "0" + barcode.barcodeString;
        returnResult(barcode); 
    }

    /**
     * The logo and beep sound are supplied to the base scanner through these two overrides.
     */
    @Override
    protected int getLogoResource()
    {
        return R.drawable.overlay_logo;
    }

    @Override
    protected int getBeepResource()
    {
        return R.raw.beep;
    }

    @Override
    protected void onButton1Click()
    {
    }

    @Override
    protected void onButton2Click()
    {
    }

    @Override
    protected void onButton3Click()
    {
    }
}
