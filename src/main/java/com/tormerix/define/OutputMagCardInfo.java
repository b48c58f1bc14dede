/*
 * Writes a magnetic card's track 2 and 3 data, service code, expiry date, and clear and masked PAN
 * as extras of the Intent held by the base class. The reader of that Intent fetches them by the
 * key constants below.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * A magnetic card read: the tracks (see OutputBaseMagCardInfo) and what track 2 gives.
 */
public class OutputMagCardInfo extends OutputBaseMagCardInfo {
	/**
	 * The keys are public so the receiving side reads the extras with the same strings.
	 */
	public static final String TRACK2_FLAG = "track2";
	public static final String TRACK3_FLAG = "track3";
	public static final String SERVICE_CODE_FLAG = "serviceCode";
	public static final String EXPIRED_DATE_FLAG = "expiredDate";
	public static final String PAN_FLAG = "PAN";
	public static final String MASKED_PAN_FLAG = "maskedPAN";

	public OutputMagCardInfo(Intent intent) {
		super(intent);
	}

	public void setTrack2HexString(String track2) {
		intent.putExtra(TRACK2_FLAG, track2);
	}

	public void setTrack3HexString(String track3) {
		intent.putExtra(TRACK3_FLAG, track3);
	}

	public void setServiceCode(String serviceCode) {
		intent.putExtra(SERVICE_CODE_FLAG, serviceCode);
	}

	public void setExpiredDate(String expiredDate) {
		intent.putExtra(EXPIRED_DATE_FLAG, expiredDate);
	}

	public void setPAN(String pan) {
		intent.putExtra(PAN_FLAG, pan);
	}

	public void setMaskedPAN(String maskedPan) {
		intent.putExtra(MASKED_PAN_FLAG, maskedPan);
	}
}
