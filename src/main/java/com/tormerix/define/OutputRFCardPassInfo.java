package com.tormerix.define;

import android.content.Intent;

/**
 * A contactless card found: its type (260 PICC, 261 M1) and, for M1, its serial number.
 */
public class OutputRFCardPassInfo extends BaseDecoration {
	public static final String RF_CARD_TYPE_FLAG = "rfCardType";
	public static final String SERIAL_NO_FLAG = "serialNo";

	public OutputRFCardPassInfo(Intent intent) {
		super(intent);
	}

	public void setRFCardType(int type) {
		intent.putExtra(RF_CARD_TYPE_FLAG, type);
	}

	public void setSERIALNO(byte[] serialNo) {
		intent.putExtra(SERIAL_NO_FLAG, serialNo);
	}
}
