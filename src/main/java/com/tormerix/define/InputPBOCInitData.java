/*
 * Builds and reads the input settings for a card transaction as extras on an Intent: amounts,
 * transaction time, timeout, which card readers to use and several boolean switches. Each setter
 * writes one extra under its key constant and returns this, so calls can be chained; each getter
 * reads it back with a fixed default when the extra is absent. The no-argument constructor starts
 * from an empty Intent, while the other wraps a given one so the same keys can be read on the
 * receiving side.
 */
package com.tormerix.define;

import android.content.Intent;

import com.tormerix.log.LogUtil;

public class InputPBOCInitData extends BaseDecoration {
	/**
	 * Extra keys; getters and setters must use the same constant for a value to round-trip.
	 */
	public static final String IS_SUPPERT_EC_FLAG = "isSupportEC";
	public static final String AMOUNT_FLAG = "amount";
	public static final String OTHERAMOUNT_FLAG = "otheramount";
	public static final String TRANSACTION_TIME_FLAG = "transactionTime";
	public static final String USE_DEVICE_FLAG = "use_device";
	public static final String USE_IC_DEVICE_FLAG = "use_IC_device";
	public static final String IS_SUPPERT_PBOC_FIRST = "isSupportPBOCFirst";
	public static final String IS_QPBOC_SUPPORT_FLAG = "isSupportQ";
	public static final String IS_DEBUG_FLAG = "IsDebug";
	public static final String IS_QPBOC_FORCE_ONLINE = "is QPBOC force online";
	public static final String IS_PBOC_FORCE_ONLINE = "is PBOC force online";
	public static final String ifEMV_LOAD_SPEC = "ifEMV_LOAD_SPEC";
	public static final String ifEMV_LOAD_UNSPEC = "ifEMV_LOAD_UNSPEC";
	public static final String TIMEOUT = "timeout"; 
	
	/**
	 * Single-bit flags combined with | for selectDevice; USE_IC_CARD|USE_RF_CARD gives 6.
	 */
	public static final int USE_MAG_CARD = 1;
	public static final int USE_IC_CARD = 2;
	public static final int USE_RF_CARD = 4;
	public static final int USE_M1_CARD = 8;
	
	public static final String NORMAL_IC_DEVICE = "USERCARD";
	public static final String OTHER_IC_DEVICE = "MASTERCARD";

	public InputPBOCInitData() {
		super(new Intent());
	}
	public InputPBOCInitData(Intent intent) {
		super(intent);
	}
	
	
	
	
	public boolean isECSupport() {
		return intent.getBooleanExtra(IS_SUPPERT_EC_FLAG, false);
	}
	
	
	
	public InputPBOCInitData setSuppertEC(boolean isSupportEC) {
		intent.putExtra(IS_SUPPERT_EC_FLAG, isSupportEC);
		return this;
	}
	
	public InputPBOCInitData setAmount(long amount) {
		intent.putExtra(AMOUNT_FLAG, amount);
		return this;
	}
	
	/**
	 * Stores an int extra under the same key as the long overload, so getAmount has to handle both
	 * types.
	 */
	public InputPBOCInitData setAmount(int amount) {
		intent.putExtra(AMOUNT_FLAG, amount);
		return this;
	}
	
	public InputPBOCInitData setOtherAmount(long amount) {
		intent.putExtra(OTHERAMOUNT_FLAG, amount);
		return this;
	}
	
	public InputPBOCInitData setOtherAmount(int amount) {
		intent.putExtra(OTHERAMOUNT_FLAG, amount);
		return this;
	}
	
	public long getAmount() {
		try {
			// An amount stored with the long overload reads as 0 here, so the long read is used:
			// setAmount(500L) gives 500, and setAmount(500) gives 500 from the int read.
			int amount = intent.getIntExtra(AMOUNT_FLAG, 0);
			if (amount==0) {
				return intent.getLongExtra(AMOUNT_FLAG, 0);
			}
			return amount;
		} catch (Exception e) {
			return intent.getLongExtra(AMOUNT_FLAG, 0);
		}
	}
	
	public long getOtherAmount() {
		try {
			// Same int-then-long read as getAmount, for the other amount.
			int amount = intent.getIntExtra(OTHERAMOUNT_FLAG, 0);
			if (amount==0) {
				return intent.getLongExtra(OTHERAMOUNT_FLAG, 0);
			}
			return amount;
		} catch (Exception e) {
			return intent.getLongExtra(OTHERAMOUNT_FLAG, 0);
		}
	}
	
	public InputPBOCInitData setTransactionTime(String transactionTime) {
		intent.putExtra(TRANSACTION_TIME_FLAG, transactionTime);
		return this;
	}
	public int getTimeout() {
		// Without a stored timeout the value is 60.
		return intent.getIntExtra(TIMEOUT, 60);
	}
	
	public InputPBOCInitData setTimeout(int timeout) {
		intent.putExtra(TIMEOUT, timeout);
		return this;
	}
	
	public String getTransactionTime() {
		return intent.getStringExtra(TRANSACTION_TIME_FLAG);
	}
	
	public boolean isQPBOCSupport() {
		// Support for QPBOC defaults to true when the extra is missing, as do the two force-online
		// switches and PBOC-first.
		return intent.getBooleanExtra(IS_QPBOC_SUPPORT_FLAG, true);
	}
	
	public boolean isPBOCForceOnline() {
		return intent.getBooleanExtra(IS_PBOC_FORCE_ONLINE, true);
	}
	
	public InputPBOCInitData setSuppertQPBOC(boolean isQPBOCSupport) {
		intent.putExtra(IS_QPBOC_SUPPORT_FLAG, isQPBOCSupport);
		return this;
	}
	
	public boolean isPBOCSupportFirst() {
		return intent.getBooleanExtra(IS_SUPPERT_PBOC_FIRST, true);
	}
	
	public InputPBOCInitData setSuppertPBOCFirst(boolean isPBOCFirst) {
		intent.putExtra(IS_SUPPERT_PBOC_FIRST, isPBOCFirst);
		return this;
	}

	public InputPBOCInitData setICDevice(String device) {
		intent.putExtra(USE_IC_DEVICE_FLAG, device);
		return this;
	}

	public String getICDevice() {
		return intent.getStringExtra(USE_IC_DEVICE_FLAG);
	}

	public InputPBOCInitData setDebug(boolean isPBOCDebug) {
		intent.putExtra(IS_DEBUG_FLAG, isPBOCDebug);
		return this;
	}

	public boolean isDebug() {
		return intent.getBooleanExtra(IS_DEBUG_FLAG, false);
	}
	
	public InputPBOCInitData selectDevice(int device) {
		intent.putExtra(USE_DEVICE_FLAG, device );
		return this;
	}
	
	public boolean isMagCardUsed() {
		// Without selectDevice the mask is 1|2|4 = 7: magnetic, IC and RF report true and M1
		// reports false.
		int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD|USE_IC_CARD|USE_RF_CARD);
		LogUtil.si(InputPBOCInitData.class, "flag = " + flag);
		// With selectDevice(6), 6 & 1 is 0, so the magnetic reader is reported unused.
		if ((flag & USE_MAG_CARD) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isICCardUsed() {
		int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD|USE_IC_CARD|USE_RF_CARD);
		LogUtil.si(InputPBOCInitData.class, "flag = " + flag);
		if ((flag & USE_IC_CARD) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isRFCardUsed() {
		int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD|USE_IC_CARD|USE_RF_CARD);
		LogUtil.si(InputPBOCInitData.class, "flag = " + flag);
		if ((flag & USE_RF_CARD) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isM1CardUsed() {
		int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD|USE_IC_CARD|USE_RF_CARD);
		LogUtil.si(InputPBOCInitData.class, "flag = " + flag);
		// M1 is true only when bit 8 was set explicitly through selectDevice.
		if ((flag & USE_M1_CARD) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public InputPBOCInitData setQPBOCForceOnline(boolean isQPBOCForceOnline) {
		intent.putExtra(IS_QPBOC_FORCE_ONLINE, isQPBOCForceOnline);
		return this;
	}
	
	public boolean isQPBOCForceOnline() {
		return intent.getBooleanExtra(IS_QPBOC_FORCE_ONLINE, true);
	}
	
	public InputPBOCInitData setEMV_LOAD_SPEC(boolean isEMV_LOAD_SPEC) {
		intent.putExtra(ifEMV_LOAD_SPEC, isEMV_LOAD_SPEC);
		return this;
	}
	
	public boolean isEMV_LOAD_SPEC() {
		return intent.getBooleanExtra(ifEMV_LOAD_SPEC, false);
	}
	
	public InputPBOCInitData setEMV_LOAD_UNSPEC(boolean isEMV_LOAD_UNSPEC) {
		intent.putExtra(ifEMV_LOAD_UNSPEC, isEMV_LOAD_UNSPEC);
		return this;
	}
	
	public boolean isEMV_LOAD_UNSPEC() {
		return intent.getBooleanExtra(ifEMV_LOAD_UNSPEC, false);
	}
}
