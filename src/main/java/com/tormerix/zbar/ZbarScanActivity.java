package com.tormerix.zbar;

import com.tormerix.zxing.MipcaActivityCapture;

/**
 * Scan screen of ScanBinder.startScanZbar: the same capture, decoding and result broadcast as
 * MipcaActivityCapture.
 */
public class ZbarScanActivity extends MipcaActivityCapture {
}
