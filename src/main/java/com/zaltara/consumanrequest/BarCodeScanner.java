/*
 * The scanner that the request form starts for a result: zxing-android-embedded's capture activity,
 * which answers RESULT_OK with the code text in the extra "SCAN_RESULT", or RESULT_CANCELED.
 */
package com.zaltara.consumanrequest;

import com.journeyapps.barcodescanner.CaptureActivity;

public class BarCodeScanner extends CaptureActivity {
}
