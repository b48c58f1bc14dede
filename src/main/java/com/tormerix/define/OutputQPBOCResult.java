/*
 * Holds the result of a QPBOC transaction as extras on an Intent supplied by the caller: card
 * numbers, track 2 data, IC data, expiry, balance, payment date and time, kernel data and the CVM
 * code. Setters write one extra each and return nothing, so calls cannot be chained, and getters
 * return null for any string or array that was never set. Several accessors share one key, so data
 * written under one name can be read under another.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputQPBOCResult extends BaseDecoration {
	public static final String TC_DATA_FLAG = "tcData";
	public static final String CARD_SEQ_NUM_FLAG = "cardSeqNum";
	public static final String MASKED_PAN_FLAG = "maskedPAN";
	public static final String PAN_FLAG = "PAN";
	public static final String FIELD_55_FLAG = "icData";
	public static final String TRACK2_FLAG = "track2";
	public static final String EXPIRED_DATE_FLAG = "expiredDate";
	public static final String EC_BALANCE="ec_balance";
	public static final String PAYMENT_DATE = "payment_date";
	public static final String PAYMENT_TIME = "payment_time";
	public static final String KERNEIDATA = "kerneldata";
	public static final String CVM = "cvmcode";
	/**
	 * Only this constructor exists, so an Intent must always be supplied.
	 */
	public OutputQPBOCResult(Intent intent) {
		super(intent);
	}
	
	/**
	 * CVM执行情况，未设置时为 0xf0
	 * @return CVM执行情况
	 */
	public byte getCvmCode() {
		// The cast keeps the default in the byte range that getByteExtra needs.
		return intent.getByteExtra(CVM, (byte) 0xf0);
	}
	
	public void setCvmCode(byte cvm) {
		intent.putExtra(CVM, cvm);
	}
	/**
	 * 返回内核数据
	 */
	public byte[] getKernelData() {
		return intent.getByteArrayExtra(KERNEIDATA);
	}
	
	public void setKernelData(byte[] data) {
		intent.putExtra(KERNEIDATA, data);
	}
	
	public void setTCData(String tcData) {
		intent.putExtra(TC_DATA_FLAG, tcData);
	}

	public String getTCData() {
		return intent.getStringExtra(TC_DATA_FLAG);
	}

	public void setCardSeqNum(String cardSeqNum) {
		intent.putExtra(CARD_SEQ_NUM_FLAG, cardSeqNum);
	}

	public String getCardSN() {
		// Reads the value stored by setCardSeqNum under the same key.
		return intent.getStringExtra(CARD_SEQ_NUM_FLAG);
	}

	public void setMaskedPAN(String maskedPAN) {
		intent.putExtra(MASKED_PAN_FLAG, maskedPAN);
	}

	public String getMaskedPan() {
		return intent.getStringExtra(MASKED_PAN_FLAG);
	}

	public void setPAN(String pan) {
		intent.putExtra(PAN_FLAG, pan);
	}

	public String getPAN() {
		return intent.getStringExtra(PAN_FLAG);
	}

	public void set55Field(String field55) {
		intent.putExtra(FIELD_55_FLAG, field55);
	}
	/**
	 * 设置IC卡数据（55域）
	 */
	public void setICData(String dataString) {
		// Writes under the same key as set55Field, so get55Field and getICData return the same
		// value.
		set55Field(dataString);
	}

	public String get55Field() {
		return intent.getStringExtra(FIELD_55_FLAG);
	}
	public String getICData() {
		return get55Field();
	}
	public void setTrack(String track2) {
		// The value is stored under the track-2 key, and getTrack reads that key back.
		intent.putExtra(TRACK2_FLAG, track2);
	}

	public String getTrack() {
		return intent.getStringExtra(TRACK2_FLAG);
	}

	public void setExpiredDate(String expiredDate) {
		intent.putExtra(EXPIRED_DATE_FLAG, expiredDate);
	}

	public String getExpiredDate() {
		return intent.getStringExtra(EXPIRED_DATE_FLAG);

	}
	public void setECBalance(String balance) {
		intent.putExtra(EC_BALANCE, balance);
	}

	public String getECBalance() {
		return intent.getStringExtra(EC_BALANCE);
	}
	public void setDate(String date) {
		intent.putExtra(PAYMENT_DATE, date);
	}

	public String getDate() {
		return intent.getStringExtra(PAYMENT_DATE);

	}
	public void setTime(String time) {
		intent.putExtra(PAYMENT_TIME, time);
	}

	public String getTime() {
		return intent.getStringExtra(PAYMENT_TIME);

	}
}
