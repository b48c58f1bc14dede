/*
 * Runs an EMV/PBOC card transaction on the EMV core as a chain of handler messages on the "pboc"
 * thread. Each step calls the core, then either posts the next message itself or reports through
 * PbocCallbackHandler and waits for the caller to post it. Between messages the steps share state:
 * the slot, the candidate applications, the chosen index, the AC type from risk management and the
 * host answer. A negative result from init, candidate list, selection, GPO, read records, risk
 * management, online result or either GENERATE AC ends the transaction through fail. A TC or AAC
 * ends it through finish.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tormerix.define.ApduResult;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.log.LogUtil;
import com.tormerix.services.CardReader;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives an EMV/PBOC transaction on the EMV core, one step per message of its handler, and
 * reports each step through PbocCallbackHandler. Not an Android activity: a singleton whose
 * handler runs on its own thread. The caller answers a report with the message that goes on
 * (PBOCBinder): 2 application chosen, 21 amount given, 5 card information confirmed, 11 go on after
 * PIN, signature or certificate, 24 online result given. With callBackLevel 0 the caller is also
 * asked before GPO (3), read record (51) and each GENERATE AC (12, 9000) of a contact card.
 * A contactless card (started by QPbocActivity) takes the first application and goes on without
 * the card information and step confirmations.
 */
public class PbocAppActivity {
    /**
     * Each value is a handler message code that selects a case in step(); a step that needs no
     * answer from the caller posts the next code itself.
     */
    public static final int MSG_START = 1;
    public static final int MSG_APP_SELECTED = 2;
    public static final int MSG_GPO = 3;
    public static final int MSG_CARD_CONFIRMED = 5;
    public static final int MSG_GO_ON = 11;
    public static final int MSG_GAC1 = 12;
    public static final int MSG_AMOUNT = 21;
    public static final int MSG_ONLINE_RESULT = 24;
    public static final int MSG_READ_RECORD = 51;
    public static final int MSG_GAC2 = 9000;

    /** onTransactionResult: the card approved (TC) or declined (AAC). */
    public static final int RESULT_APPROVED = 1;
    /**
     * finish reports any generated AC other than AC_TC as declined.
     */
    public static final int RESULT_DECLINED = 2;

    /** Extras of the online result (inputOnlineProcessResult): response code, absent when the host was not reached. */
    public static final String RESP_CODE = "respCode";
    /** Extras of the online result: the issuer's field 55 data (91, 71, 72) as hex. */
    public static final String RESP_ICC_DATA = "icData";

    /** Data objects of field 55 in the online request and the result. */
    private static final int[] F55_TAGS = {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02,
            0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41};

    /** 0: the caller is asked before each card step (onContactBefore*). */
    public static int callBackLevel = 1;
    public static int cardType;
    /**
     * A single EMV core manager, shared through this static field by every step.
     */
    public static PosEmvCoreManager mPosEmv = PosEmvCoreManager.getDefault();

    private static PbocAppActivity instance = null;

    /**
     * Messages run on the "pboc" thread's looper, so steps execute one at a time in posting order
     * and never on the caller's thread.
     */
    private final Handler handler;
    private final GlobalTransData mApp = GlobalTransData.getInstance();
    /**
     * MSG_START refills this list; index i is the core's candidate i, which is the index
     * EmvSelectApp receives through iUserSel.
     */
    private final List<PaymentApplication> applications = new ArrayList<>();
    /**
     * start sets this before posting MSG_START, so every later step sees the same slot.
     */
    private int slot = PosEmvCoreManager.SLOT_ICC;
    private int iUserSel = 0;
    /**
     * Holds the EmvRiskManage result from MSG_GO_ON until MSG_GAC1 passes it to EmvGenAC1.
     */
    private int acType;
    /**
     * Kept until MSG_ONLINE_RESULT reads it; a null answer is treated as an empty Intent.
     */
    private Intent respData;

    public static synchronized PbocAppActivity getInstance() {
        if (instance == null) {
            instance = new PbocAppActivity();
        }
        return instance;
    }

    private PbocAppActivity() {
        HandlerThread thread = new HandlerThread("pboc");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Once comService.isStop is set, every posted step is dropped, so a stopped
                // transaction sends no more core or card commands.
                if (comService.isStop) {
                    LogUtil.si(PbocAppActivity.class, "stopped, message " + msg.what + " dropped");
                    return;
                }
                step(msg.what);
            }
        };
    }

    public Handler getHandler() {
        return handler;
    }

    /** The application chosen, 0-based, for message 2. */
    public void setIUserSel(int sel) {
        // Must be set before MSG_APP_SELECTED is posted; MSG_START resets it to 0 when it selects
        // the application by itself.
        iUserSel = sel;
    }

    /** The host's answer, for message 24 (RESP_CODE, RESP_ICC_DATA). */
    public void setRespData(Intent data) {
        respData = data;
    }

    /**
     * Asks the contact card for a challenge (GET CHALLENGE) for the next offline enciphered PIN and
     * keeps it in GlobalTransData.pinKey; 0, or -1 when the card gave none.
     */
    public int EmvGetEncPinRandom() {
        // GET CHALLENGE (CLA 00, INS 84, Le 8) asks the card for 8 random bytes.
        ApduResult result = new CardReader().transmitApduToIcc(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08});
        // Only SW1 0x90 with exactly 8 response bytes counts as success; SW2 is not examined.
        if (result == null || result.getSw().len < 2 || result.getSw().buffer[0] != (byte) 0x90
                || result.getRep().len != 8) {
            return -1;
        }
        // Kept in the shared transaction data rather than returned, for the enciphered PIN that
        // follows.
        mApp.pinKey = Arrays.copyOf(result.getRep().buffer, 8);
        return 0;
    }

    public List<PaymentApplication> getPaymentApplication() {
        // Returns a copy, so callers cannot change the list that the next MSG_START refills.
        return new ArrayList<>(applications);
    }

    /** Starts a transaction on the contact (SLOT_ICC) or contactless (SLOT_PICC) card. */
    void start(int slot) {
        this.slot = slot;
        handler.sendEmptyMessage(MSG_START);
    }

    private boolean contactless() {
        return slot == PosEmvCoreManager.SLOT_PICC;
    }

    private void step(int what) {
        PbocCallbackHandler cb = PbocCallbackHandler.getInstence();
        int ret;
        switch (what) {
            case MSG_START:
                ret = mPosEmv.EmvTransInit(slot);
                if (ret < 0) {
                    fail(ret);
                    return;
                }
                // Merchant and terminal tags are set right after init, before any card step.
                setTerminalData();
                cb.onStartPBOC();
                ret = mPosEmv.EmvBuildCandidateList();
                if (ret < 0) {
                    fail(ret);
                    return;
                }
                applications.clear();
                List<String> labels = new ArrayList<>();
                // A non-negative EmvBuildCandidateList result is the candidate count, and each
                // candidate is read by its index.
                for (int i = 0; i < ret; i++) {
                    byte[] entry = mPosEmv.EmvGetCandidate(i);
                    // The label comes from tag 50 in the platform charset and the AID from tag 4F
                    // as hex; a missing tag gives "".
                    String label = new String(tlv(entry, 0x50));
                    applications.add(new PaymentApplication(label, hex(tlv(entry, 0x4F))));
                    labels.add(label);
                }
                // Only a contact card with more than one candidate asks the caller; a single
                // candidate or any contactless card selects index 0 and goes on.
                if (ret > 1 && !contactless()) {
                    cb.onSelectApplication(labels);
                } else {
                    iUserSel = 0;
                    handler.sendEmptyMessage(MSG_APP_SELECTED);
                }
                return;
            case MSG_APP_SELECTED:
                ret = mPosEmv.EmvSelectApp(iUserSel);
                if (ret < 0) {
                    fail(ret);
                    return;
                }
                // The AID is read back from the core after selection.
                cb.onFindSelectAid(hex(mPosEmv.EmvGetTlvData(0x4F)));
                String amt = mApp.mCurrTran.getAmt();
                // A missing, empty or non-positive amount makes this step ask the caller, who
                // answers with MSG_AMOUNT; a non-numeric amount makes parseLong throw on the
                // handler thread.
                if (amt == null || amt.isEmpty() || Long.parseLong(amt) <= 0) {
                    cb.onRequestAmount();
                } else {
                    handler.sendEmptyMessage(MSG_AMOUNT);
                }
                return;
            case MSG_AMOUNT:
                // Amounts reach the core before GPO, even when the caller is still to be asked
                // about GPO.
                setAmounts();
                before(MSG_GPO, cb::onContactBeforeGPO);
                return;
            case MSG_GPO:
                ret = mPosEmv.EmvGpo();
                if (ret < 0) {
                    fail(ret);
                    return;
                }
                before(MSG_READ_RECORD, cb::onContactBeforeReadRecord);
                return;
            case MSG_READ_RECORD:
                ret = mPosEmv.EmvReadRecords();
                if (ret < 0) {
                    fail(ret);
                    return;
                }
                mPosEmv.EmvOfflineDataAuth();
                // The PAN is only available once the records have been read.
                mApp.mCurrTran.setCardNumber(pan());
                if (contactless()) {
                    // A contactless card skips the card information confirmation.
                    handler.sendEmptyMessage(MSG_CARD_CONFIRMED);
                } else {
                    cb.onConfirmCardInfo(cardData(false));
                }
                return;
            case MSG_CARD_CONFIRMED:
                verifyCardholder(cb);
                return;
            case MSG_GO_ON:
                // The current transaction's force-online flag goes to risk management; a negative
                // result fails, and any other value is the AC type requested in GENERATE AC 1.
                acType = mPosEmv.EmvRiskManage(mApp.mCurrTran.isbForceOnline());
                if (acType < 0) {
                    fail(acType);
                    return;
                }
                before(MSG_GAC1, cb::onContactBeforeGAC1);
                return;
            case MSG_GAC1:
                ret = mPosEmv.EmvGenAC1(acType);
                if (ret < 0) {
                    fail(ret);
                } else if (ret == PosEmvCoreManager.AC_ARQC) {
                    cb.onAARequestOnlineProcess(cardData(true));
                } else {
                    // A TC or AAC from the first AC ends the transaction without going online.
                    finish(ret);
                }
                return;
            case MSG_ONLINE_RESULT:
                // With no stored answer, the code and the issuer data are both null, which is the
                // host-not-reached case.
                Intent resp = respData == null ? new Intent() : respData;
                String code = resp.getStringExtra(RESP_CODE);
                String icData = resp.getStringExtra(RESP_ICC_DATA);
                // The response code is sent as bytes in the platform default charset; the issuer
                // data's hex is packed to bytes, and an empty string is passed as null like an
                // absent one.
                ret = mPosEmv.EmvSetOnlineResult(code == null ? null : code.getBytes(),
                        icData == null || icData.isEmpty() ? null : BCDHelper.StrToBCD(icData));
                if (ret < 0) {
                    fail(ret);
                    return;
                }
                before(MSG_GAC2, cb::onContactBeforeGAC2);
                return;
            case MSG_GAC2:
                ret = mPosEmv.EmvGenAC2();
                if (ret < 0) {
                    fail(ret);
                } else {
                    // In the second AC result, AC_TC approves and any other value declines.
                    finish(ret);
                }
                return;
            default:
                LogUtil.se(PbocAppActivity.class, "unknown message " + what);
        }
    }

    /** Cardholder verification the card asks for; the caller answers with message 11. */
    private void verifyCardholder(PbocCallbackHandler cb) {
        // Every listed CVM reports to the caller and waits for MSG_GO_ON; any other value posts
        // MSG_GO_ON at once.
        switch (mPosEmv.EmvGetCvm()) {
            case PosEmvCoreManager.CVM_CERTIFICATE:
                cb.onConfirmCertInfo(hex(mPosEmv.EmvGetTlvData(0x9F62)), new String(mPosEmv.EmvGetTlvData(0x9F61)));
                return;
            case PosEmvCoreManager.CVM_ONLINE_PIN:
                // The PIN type stored in GlobalTransData depends on the CVM: 2 for online, 0 for
                // offline plain and 1 for offline enciphered.
                mApp.setPinVerifyType(2);
                cb.onRequestInputPIN(true, 0);
                return;
            case PosEmvCoreManager.CVM_OFFLINE_PLAIN_PIN:
                mApp.setPinVerifyType(0);
                // Offline PIN requests also report the card's remaining tries, while the online
                // request reports 0.
                cb.onRequestInputPIN(false, pinTriesLeft());
                return;
            case PosEmvCoreManager.CVM_OFFLINE_ENC_PIN:
                mApp.setPinVerifyType(1);
                // The challenge is fetched before asking for the PIN, so pinKey holds it when the
                // PIN is enciphered; a -1 result does not stop the request.
                EmvGetEncPinRandom();
                cb.onRequestInputPIN(false, pinTriesLeft());
                return;
            case PosEmvCoreManager.CVM_SIGNATURE:
                cb.onRequestSinature();
                return;
            default:
                handler.sendEmptyMessage(MSG_GO_ON);
        }
    }

    /** A card step: asked first with callBackLevel 0 (contact), else run at once. */
    private void before(int msg, Runnable ask) {
        // A contactless card is never asked, whatever callBackLevel is; the caller must answer ask
        // by posting this same msg.
        if (callBackLevel == 0 && !contactless()) {
            ask.run();
        } else {
            handler.sendEmptyMessage(msg);
        }
    }

    private void finish(int cid) {
        AppUtil.TransEnd();
        PbocCallbackHandler.getInstence().onTransactionResult(
                cid == PosEmvCoreManager.AC_TC ? RESULT_APPROVED : RESULT_DECLINED, cardData(true));
    }

    private void fail(int code) {
        AppUtil.TransEnd();
        Intent error = new Intent();
        // The error Intent carries state "emv" and the core's negative return as its code.
        error.putExtra("state", "emv");
        error.putExtra("code", code);
        PbocCallbackHandler.getInstence().onError(error);
    }

    /** Merchant and terminal identity the caller set (PBOCBinder.setMerchant*). */
    private void setTerminalData() {
        // Each merchant value is set only when it is not null, and its bytes use the platform
        // default charset.
        GlobalTransData.TermInfo term = mApp.mTerm;
        if (term.getMerchantName() != null) {
            put(0x9F4E, term.getMerchantName().getBytes());
        }
        if (term.getMerchantId() != null) {
            put(0x9F16, term.getMerchantId().getBytes());
        }
        if (term.getTermId() != null) {
            put(0x9F1C, term.getTermId().getBytes());
        }
    }

    /** Amount, other amount (n12) and transaction type of the current transaction. */
    private void setAmounts() {
        String other = mApp.mCurrTran.getOtherAmt();
        // Amounts are zero-filled to 12 digits and packed into 6 BCD bytes: "100" becomes
        // "000000000100", then 00 00 00 00 01 00.
        put(0x9F02, BCDHelper.StrToBCD(AppUtil.fillZeroLeft(mApp.mCurrTran.getAmt(), 12)));
        // A missing other amount is written as zero rather than left out.
        put(0x9F03, BCDHelper.StrToBCD(AppUtil.fillZeroLeft(other == null || other.isEmpty() ? "0" : other, 12)));
        // The transaction type is cut to its low byte.
        put(0x9C, new byte[]{(byte) mApp.mCurrTran.getType()});
    }

    private void put(int tag, byte[] value) {
        mPosEmv.EmvSetTlvData(tag, value, value.length);
    }

    private int pinTriesLeft() {
        // Tag 9F17 is read from the card through CardReader, not from the core; a missing value
        // gives 0, and a byte above 127 comes back negative.
        byte[] tries = new CardReader().EmvGetDataIcc(0x9F17);
        return tries == null || tries.length == 0 ? 0 : tries[0];
    }

    private String pan() {
        byte[] pan = mPosEmv.EmvGetTlvData(0x5A);
        // Hex of tag 5A with every F removed, which drops the F pad of an odd-length PAN; returns
        // null when the core holds no PAN.
        return pan == null ? null : hex(pan).replace("F", "");
    }

    /** Card data of the transaction; with the cryptogram and field 55 once an AC was generated. */
    private Intent cardData(boolean withAc) {
        OutputQPBOCResult out = new OutputQPBOCResult(new Intent());
        String pan = pan();
        out.setPAN(pan);
        out.setMaskedPAN(DoCardInfoHelper.formatCardNum(pan, true));
        byte[] track2 = mPosEmv.EmvGetTlvData(0x57);
        if (track2 != null) {
            // For track 2 equivalent data (57), the separator nibble D is shown as '=' and the F
            // pad is removed.
            out.setTrack(hex(track2).replace('D', '=').replace("F", ""));
        }
        byte[] expiry = mPosEmv.EmvGetTlvData(0x5F24);
        if (expiry != null) {
            // Keeps the first four of the six hex digits of 5F24, the year and the month.
            out.setExpiredDate(hex(expiry).substring(0, 4));
        }
        byte[] psn = mPosEmv.EmvGetTlvData(0x5F34);
        if (psn != null) {
            out.setCardSeqNum(hex(psn));
        }
        out.setDate(hex(mPosEmv.EmvGetTlvData(0x9A)));
        out.setTime(hex(mPosEmv.EmvGetTlvData(0x9F21)));
        if (withAc) {
            // Only with withAc: the cryptogram (9F26), the first byte of the CVM results (9F34)
            // and field 55.
            out.setTCData(hex(mPosEmv.EmvGetTlvData(0x9F26)));
            byte[] cvm = mPosEmv.EmvGetTlvData(0x9F34);
            if (cvm != null) {
                out.setCvmCode(cvm[0]);
            }
            out.set55Field(field55());
        }
        return out.getIntent();
    }

    private String field55() {
        // Uses a fixed 512-byte buffer; TLVAppend returns the new fill length, and only that many
        // bytes become hex.
        byte[] f55 = new byte[512];
        int len = 0;
        for (int tag : F55_TAGS) {
            byte[] v = mPosEmv.EmvGetTlvData(tag);
            // Tags the core does not hold are left out, and the order follows F55_TAGS.
            if (v != null) {
                len = AppUtil.TLVAppend((short) tag, v, 0, f55, len, v.length);
            }
        }
        return BCDHelper.bcdToString(f55, 0, len);
    }

    /** The value of tag inside a candidate entry (4F, 50, 87 TLVs). */
    private static byte[] tlv(byte[] entry, int tag) {
        // As used here, TLVParse_new gives the tag, value offset and value length; the scan jumps
        // past each value and stops at the end or when parsing fails.
        for (int i = 0; i < entry.length; ) {
            int[] info = AppUtil.TLVParse_new(entry, i);
            if (info == null) {
                break;
            }
            if (info[0] == tag) {
                return Arrays.copyOfRange(entry, info[1], info[1] + info[2]);
            }
            i = info[1] + info[2];
        }
        return new byte[0];
    }

    private static String hex(byte[] b) {
        // Maps null to "", so absent tags show as empty strings.
        return b == null ? "" : BCDHelper.bcdToString(b, 0, b.length);
    }
}
