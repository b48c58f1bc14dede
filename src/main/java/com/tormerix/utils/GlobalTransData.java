package com.tormerix.utils;

import android.content.Context;

import com.tormerix.define.InputPBOCInitData;

/**
 * State shared by the device services: the context, the current transaction, the terminal
 * record, versions found at init and the settings of the PIN pad, card search and scanning.
 */
public class GlobalTransData {
    private static GlobalTransData instance = null;

    public Context mContext;
    public TransData mCurrTran = new TransData();
    public TermInfo mTerm = new TermInfo();

    /** Card found by the last search: 257..261. */
    public int CardType = 0;
    public String spVersion = "";
    public String apVersion = "";
    public String sdkVersion = "";
    public String appVersion = "";
    public String appName = "";
    public String appPackageName = "";
    public long ScanTimeout = 60000;
    public int SearchCardTimeout = 60000;
    public boolean ifQSupport = false;
    public boolean ifEMV_LOAD_SPEC = false;
    public boolean ifEMV_LOAD_UNSPEC = false;
    /** Key the offline enciphered PIN is encrypted under (set by the EMV flow). */
    public byte[] pinKey;

    private int pinVerifyType = 2;
    private int pinpadMode = 1;
    private boolean aidInit = false;
    private boolean capkInit = false;

    public static GlobalTransData getInstance() {
        if (instance == null) {
            instance = new GlobalTransData();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
    }

    /** 0 offline plain PIN, 1 offline enciphered PIN, 2 online PIN. */
    public int getPinVerifyType() {
        return pinVerifyType;
    }

    public void setPinVerifyType(int pinVerifyType) {
        this.pinVerifyType = pinVerifyType;
    }

    public int getPinpadMode() {
        return pinpadMode;
    }

    public void setPinpadMode(int pinpadMode) {
        this.pinpadMode = pinpadMode;
    }

    public void setAidInit(boolean aidInit) {
        this.aidInit = aidInit;
    }

    public void setCapkInit(boolean capkInit) {
        this.capkInit = capkInit;
    }

    /** The transaction being run. */
    public static class TransData {
        private int type;
        private String amt;
        private String otherAmt;
        private InputPBOCInitData cardDevice;
        private boolean bSupportEc;
        private boolean bEcBusiness;
        private boolean bForceOnline;
        private int media;
        private String cardNumber;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getAmt() {
            return amt;
        }

        public void setAmt(String amt) {
            this.amt = amt;
        }

        public String getOtherAmt() {
            return otherAmt;
        }

        public void setOtherAmt(String otherAmt) {
            this.otherAmt = otherAmt;
        }

        public InputPBOCInitData getCardDevice() {
            return cardDevice;
        }

        public void setCardDevice(InputPBOCInitData cardDevice) {
            this.cardDevice = cardDevice;
        }

        public void setbSupportEc(boolean bSupportEc) {
            this.bSupportEc = bSupportEc;
        }

        public void setbEcBusiness(boolean bEcBusiness) {
            this.bEcBusiness = bEcBusiness;
        }

        public boolean isbForceOnline() {
            return bForceOnline;
        }

        public void setbForceOnline(boolean bForceOnline) {
            this.bForceOnline = bForceOnline;
        }

        public void setMedia(int media) {
            this.media = media;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public void setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
        }
    }

    /** The merchant and terminal the transactions run for. */
    public static class TermInfo {
        private String merchantName;
        private String merchantId;
        private String termId;

        public String getMerchantName() {
            return merchantName;
        }

        public String getMerchantId() {
            return merchantId;
        }

        public String getTermId() {
            return termId;
        }

        public void setMerchantName(String merchantName) {
            this.merchantName = merchantName;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public void setTermId(String termId) {
            this.termId = termId;
        }
    }
}
