/*
 * Exposes the card-payment terminal service as JavaScript-callable methods that load application
 * and public-key parameters, search for magnetic, contact, contactless and M1 cards, and drive the
 * chip-card transaction step by step. The card search in checkCards records the detected kind in
 * the shared GlobalTransData singleton as CardType (258 magnetic, 259 contact IC, 260 contactless,
 * 261 M1, 257 after an error), and most later step methods refuse to run unless that code is 259
 * or 260. Step methods mostly post numeric messages to the PbocAppActivity handler, so the order
 * in which a caller invokes them follows the handler's flow. startTransfer and startEmvProcess
 * also set the NeedGoTo flag, which decides whether a later setAmount call posts a message of its
 * own. TLV reads, balance reads and parameter deletion choose between the PosEmvCoreManager core
 * and the KernelApp/LoadParam kernel, depending on the card type and the overseas-card property.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnCheckCardListener;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.ConstParam;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PaymentApplication;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.pboc.comService;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;
import com.tormerix.verify.DataVerify;
import com.bw.jni.ContactlessLedDisplay;
import com.bw.jni.KernelApp;
import com.bw.jni.KernelFun;
import com.bw.jni.LoadParam;
import com.bw.jni.PiccParam;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.util.List;

/**
 * 支付终端（智能终端）用来读取IC接触/非接触卡、磁条卡信息的模块方法封装类
 */
public class PBOCBinder extends BaseService {

    /**
     * Shared singleton whose handler receives the numeric step messages posted by
     * selectApplication, the confirm methods, setAmount and the start methods; its static fields
     * and mPosEmv object are also written directly.
     */
    private PbocAppActivity pboc = PbocAppActivity.getInstance();
    private QPbocActivity qpboc = QPbocActivity.getInstance();
    /**
     * Shared singleton that starts the card search in startTransfer, releases devices in
     * stopTransfer and begins the chip process in startEmvProcess.
     */
    private comService com = comService.getInstance();
    private int cardtype;
    /**
     * Shared transaction state: CardType is written by the check-card callbacks and read by nearly
     * every step method, and mCurrTran collects the amount, type and card number of the current
     * transaction.
     */
    private GlobalTransData mApp = GlobalTransData.getInstance();
    /**
     * Set to true by startTransfer or startEmvProcess when the amount is missing, empty or not
     * above zero; while it stays true, each setAmount call also posts message 21.
     */
    private boolean NeedGoTo = false;
    /**
     * Starts at -1 and changes only through setLastErrCode; getLastErrorCode returns it unchanged.
     */
    public int lastErrCode = -1;
    /**
     * Created lazily on the first checkCards call and then reused with new flags and timeout; both
     * StopCheckCards overloads do nothing while it is still null.
     */
    private CardReader reader = null;
    /**
     * The detection callback reads this field when each event arrives, not when detection starts,
     * so a later checkCards call also redirects events from an earlier detection that is still
     * pending.
     */
    private OnCheckCardListener listener = null;

    /**
     * The constructor only stores the context in the inherited androidContext; the singletons
     * above are fetched during field initialisation, before this body runs.
     */
    public PBOCBinder(@NonNull Context context) {
        LogUtil.si(PBOCBinder.class, "获取一次PBOC_SERVICE！！！");
        LogUtil.si(PBOCBinder.class, "Get a PBOC_SERVICE!!!");
        androidContext = context;
    }

    @SuppressWarnings("unused")
    private boolean writeAid(int index, @NonNull String aidStr, byte[] pin, byte[] managePin) {
        LogUtil.si(PBOCBinder.class, "writeAid() >> ");
        LoadParamManage loadParamManage = LoadParamManage.getInstance();
        int result = 0;
        // Rounds the hex digit count up to whole bytes: a 14-character AID string gives 7 bytes,
        // and a 15-character string gives 8.
        int len = aidStr.length() / 2 + aidStr.length() % 2;
        byte[] Aid = new byte[len];
        // Packs two ASCII hex characters into each byte of Aid, reading aidStr.length() characters
        // from offset 0.
        BCDASCII.fromASCIIToBCD(aidStr.getBytes(), 0, aidStr.length(), Aid, 0, false);
        LogUtil.si(PBOCBinder.class, "AID[" + result + "]" + BCDASCII.bytesToHexString(Aid, len));
        // LoadParamManage reports success as 0, and any other code becomes false.
        result = loadParamManage.LoadAIDParam(Aid, len, pin, pin, managePin);
        if (result == 0)
            return true;
        else
            return false;
    }

    @SuppressWarnings("unused")
    private boolean writeContactlessAid(int index, @NonNull String aidStr, byte[] pin) {
        LogUtil.si(PBOCBinder.class, "writeAid() >> ");
        LoadParamManage loadParamManage = LoadParamManage.getInstance();
        int result = 0;
        // Uses the same byte-length rule as writeAid: an odd number of hex digits takes one extra
        // byte.
        int len = aidStr.length() / 2 + aidStr.length() % 2;
        byte[] Aid = new byte[len];
        BCDASCII.fromASCIIToBCD(aidStr.getBytes(), 0, aidStr.length(), Aid, 0, false);
        LogUtil.si(PBOCBinder.class, "AID[" + result + "]" + BCDASCII.bytesToHexString(Aid, len));
        // Result 0 is success; any other code from the contactless loader is returned as false.
        result = loadParamManage.LoadContactlessAIDParam(Aid, len, pin);
        if (result == 0)
            return true;
        else
            return false;
    }

    /**
     * Loads an AID into the contact parameter set only, passing the two arrays through in order;
     * updateContactAID with two arguments supplies null for both.
     */
    private boolean writeContactAid(int index, @NonNull String aidStr, byte[] pin, byte[] managePin) {
        LogUtil.si(PBOCBinder.class, "writeAid() >> ");
        LoadParamManage loadParamManage = LoadParamManage.getInstance();
        int result = 0;
        int len = aidStr.length() / 2 + aidStr.length() % 2;
        byte[] Aid = new byte[len];
        BCDASCII.fromASCIIToBCD(aidStr.getBytes(), 0, aidStr.length(), Aid, 0, false);
        LogUtil.si(PBOCBinder.class, "AID[" + result + "]" + BCDASCII.bytesToHexString(Aid, len));
        // Result 0 maps to true and any other code to false, as in the other writers.
        result = loadParamManage.LoadContactAIDParam(Aid, len, pin, managePin);
        if (result == 0)
            return true;
        else
            return false;
    }

    /**
     * Five-array overload: unlike the four-argument writeAid, it passes pin, managePin and
     * ContactlessLimit to LoadAIDParam unchanged and in that order.
     */
    private boolean writeAid(int index, @NonNull String aidStr, byte[] pin, byte[] managePin,
                             byte[] ContactlessLimit) {
        LogUtil.si(PBOCBinder.class, "writeAid() >> ");
        LoadParamManage loadParamManage = LoadParamManage.getInstance();
        int result = 0;
        int len = aidStr.length() / 2 + aidStr.length() % 2;
        byte[] Aid = new byte[len];
        BCDASCII.fromASCIIToBCD(aidStr.getBytes(), 0, aidStr.length(), Aid, 0, false);
        LogUtil.si(PBOCBinder.class, "AID[" + result + "]" + BCDASCII.bytesToHexString(Aid, len));
        result = loadParamManage.LoadAIDParam(Aid, len, pin, managePin, ContactlessLimit);
        if (result == 0)
            return true;
        else
            return false;
    }

    /**
     * Converts a hex CAPK record to bytes and hands the whole record to LoadCAPKParam; it is
     * reached through updateRID(int, String).
     */
    private boolean writeCapk(int index, @NonNull String capkStr) {
        LogUtil.si(PBOCBinder.class, "writeCapk() >> ");
        LoadParamManage loadParamManage = LoadParamManage.getInstance();
        int result = 0;
        // An n-character hex string needs ceil(n/2) bytes, so 9 characters give 5 bytes.
        int len = capkStr.length() / 2 + capkStr.length() % 2;
        byte[] capk = new byte[len];
        BCDASCII.fromASCIIToBCD(capkStr.getBytes(), 0, capkStr.length(), capk, 0, false);
        LogUtil.si(PBOCBinder.class, "CAPK[" + result + "]" + BCDASCII.bytesToHexString(capk, len));
        result = loadParamManage.LoadCAPKParam(capk, len);
        if (result == 0)
            return true;
        else
            return false;
    }

    /**
     * Same hex-to-bytes conversion as writeCapk, but the bytes go to LoadSm4CAPKParam instead of
     * LoadCAPKParam.
     */
    private boolean writeSmCapk(int index, @NonNull String capkStr) {
        LogUtil.si(PBOCBinder.class, "writeCapk() >> ");
        LoadParamManage loadParamManage = LoadParamManage.getInstance();
        int result = 0;
        int len = capkStr.length() / 2 + capkStr.length() % 2;
        byte[] capk = new byte[len];
        BCDASCII.fromASCIIToBCD(capkStr.getBytes(), 0, capkStr.length(), capk, 0, false);
        LogUtil.si(PBOCBinder.class, "CAPK[" + result + "]" + BCDASCII.bytesToHexString(capk, len));
        result = loadParamManage.LoadSm4CAPKParam(capk, len);
        if (result == 0)
            return true;
        else
            return false;
    }

    /**
     * 传入一个值发起交易
     *
     * @param type         交易类型
     * @param input        必要参数
     * @param pbocListener 回调接口
     * @throws Exception
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void startTransfer(int type, @NonNull Intent input, @NonNull OnPBOCListener pbocListener) throws Exception {
        // Both arguments are checked before any shared state changes, so a rejected call leaves
        // the previous transaction settings untouched.
        validateNull(input, "intent");
        validateNull(pbocListener, "listener");
        AppUtil.TransStart();
        LogUtil.clearIcData();
        // Stops any contactless kernel transaction still running before the new transaction
        // settings are written.
        KernelFun.stopContactlessTrans();
        InputPBOCInitData initData = new InputPBOCInitData(input);
        LogUtil.si(PBOCBinder.class, ">>PBOC开始金额为 " + initData.getAmount());
        LogUtil.si(PBOCBinder.class, ">>The PBOC started the amount is " + initData.getAmount());
        LogUtil.si(PBOCBinder.class, ">>pbocType:" + type);
        // These flags live in the shared GlobalTransData singleton, so the card search and kernel
        // code started below read them from there rather than from initData.
        GlobalTransData.getInstance().SearchCardTimeout = initData.getTimeout();
        GlobalTransData.getInstance().ifQSupport = initData.isQPBOCSupport();
        GlobalTransData.getInstance().ifEMV_LOAD_SPEC = initData.isEMV_LOAD_SPEC();
        GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = initData.isEMV_LOAD_UNSPEC();
        LogUtil.si(PBOCBinder.class, ">>寻卡超时时间为 " + GlobalTransData.getInstance().SearchCardTimeout);
        LogUtil.si(PBOCBinder.class, ">>The finder time timeout is " + GlobalTransData.getInstance().SearchCardTimeout);
        LogUtil.si(PBOCBinder.class, ">>是否支持QPBOC为 " + GlobalTransData.getInstance().ifQSupport);
        LogUtil.si(PBOCBinder.class, ">>Whether or not the QPBOC is supported " + GlobalTransData.getInstance().ifQSupport);
        LogUtil.si(PBOCBinder.class, ">>是否为指定账户圈存交易 " + GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
        LogUtil.si(PBOCBinder.class, ">>Whether to trade for the specified account ring " + GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
        LogUtil.si(PBOCBinder.class, ">>是否为非指定账户圈存交易 " + GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
        LogUtil.si(PBOCBinder.class, ">>Whether to store transactions for non-specified accounts " + GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
        // Registers the listener that receives this transaction's callbacks; refreshListener can
        // later swap it without restarting.
        PbocCallbackHandler.getInstence().initCallBack(pbocListener);
        // Amounts are stored as decimal strings, and the NeedGoTo check below parses them back.
        mApp.mCurrTran.setType(type);
        mApp.mCurrTran.setAmt(String.valueOf(initData.getAmount()));
        mApp.mCurrTran.setOtherAmt(String.valueOf(initData.getOtherAmount()));
        mApp.mCurrTran.setCardDevice(initData);
        mApp.mCurrTran.setbSupportEc(initData.isECSupport());
        mApp.mCurrTran.setbEcBusiness(initData.isECSupport());
        mApp.mCurrTran.setbForceOnline(initData.isPBOCForceOnline());
        LogUtil.si(PBOCBinder.class, ">>setbForceOnline " + initData.isPBOCForceOnline());
        // The force-online choice is copied into PiccParam, and synchronParams is called after it
        // so the contactless side picks up the new value.
        PiccParam.getInstance().setM_Force_Online(initData.isPBOCForceOnline());
        PiccParam.getInstance().synchronParams();
        LogUtil.si(PBOCBinder.class, ">>是否支持EC交易 " + initData.isECSupport());
        LogUtil.si(PBOCBinder.class, ">>Whether to support EC transaction " + initData.isECSupport());
        LogUtil.si(PBOCBinder.class, "PBOC开始金额为 " + mApp.mCurrTran.getAmt());
        LogUtil.si(PBOCBinder.class, "PBOC开始其他金额为 " + mApp.mCurrTran.getOtherAmt());
        LogUtil.si(PBOCBinder.class, "The PBOC started the amount " + mApp.mCurrTran.getAmt());
        // Example: an amount of "0" sets NeedGoTo to true, so a later setAmount posts message 21;
        // an amount of "1500" sets it to false.
        if (mApp.mCurrTran.getAmt() == null || mApp.mCurrTran.getAmt().isEmpty() || Long.parseLong(mApp.mCurrTran.getAmt()) <= 0) {
            NeedGoTo = true;
        } else
            NeedGoTo = false;
        // Clears the listener lock and closes the card manager before the LED reset and
        // SendMagCardInitCmd start the new card search, which is the last step of this method.
        comService.ListenerLock = false;
        PosCardManager.getDefault().close();
        ContactlessLedDisplay.EventNameNoReady();
        com.SendMagCardInitCmd();
    }

    /**
     * 刷新回调
     *
     * @param pbocListener 回调接口
     */
    @JavascriptInterface
    public void refreshListener(@NonNull OnPBOCListener pbocListener) {
        // Replaces only the callback target; the transaction state and handler flow are left as
        // they are.
        PbocCallbackHandler.getInstence().initCallBack(pbocListener);
    }

    /**
     * 停止当前流程
     *
     * @throws Exception
     */
    @JavascriptInterface
    public void stopTransfer() throws Exception {
        // Closes the card manager, sets the static stop flag, releases the devices, ends the
        // transaction, stops the contactless kernel and turns off all LEDs, in that order.
        LogUtil.si(PBOCBinder.class, "stopTransfer");
        PosCardManager.getDefault().close();
        comService.isStop = true;
        com.releaseDev();
        AppUtil.TransEnd();
        KernelFun.stopContactlessTrans();
        ContactlessLedDisplay.closeAll();
    }

    /**
     * 询卡方法
     *
     * @param mag      是否进行磁条
     * @param icc      是否进行接触式IC
     * @param picc     是否进行非接式IC
     * @param m1       是否进行M1
     * @param timeout  超时时间
     * @param listener 回调接口
     * @throws Exception
     */
    @JavascriptInterface
    public void checkCards(boolean mag, boolean icc, boolean picc, boolean m1, int timeout, @NonNull final OnCheckCardListener listener) throws Exception {
        // The timeout is rejected when below 0 and the listener when null, before the reader or
        // the stored listener change.
        validateMinNumber(timeout, "timeout", 0);
        validateNull(listener, "callback");
        // The first call builds the reader, and later calls only update its four card-kind flags
        // and its timeout.
        if (reader == null)
            reader = new CardReader(mag, icc, picc, m1, timeout);
        else {
            reader.setMag(mag);
            reader.setIcc(icc);
            reader.setPicc(picc);
            reader.setM1(m1);
            reader.setTimeout(timeout);
        }
        // Stored before detection starts so the callback below can reach it through
        // PBOCBinder.this.listener.
        this.listener = listener;
        reader.detect_new(new PosEmvCoreManager.EventListener() {
            @Override
            public void onCardDetected(PosEmvCoreManager manager, int cardType) {
                LogUtil.si(getClass(), "onCardDetected = " + cardType);
                switch (cardType) {
                    // The contact case reports with a null intent and returns at once, so it skips
                    // the final log line that the other cases reach.
                    case 1: {
                        // 接触式IC
                        DataVerify.getInstance().verifyIcc();
                        mApp.CardType = 259;
                        mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
                        LogUtil.si(getClass(), "icc");
                        PBOCBinder.this.listener.onFindingCard(259, null);
                        return;
                    }
                    case 4: {
                        // 磁条卡
                        LogUtil.si(getClass(), "检测到磁条卡");
                        LogUtil.si(getClass(), "Detect the magnetic stripe card");
                        DataVerify.getInstance().verifyMag();
                        mApp.CardType = 258;
                        // One slot per track: index 0 is track 1, 1 is track 2 and 2 is track 3,
                        // and each flag is true only when that track returned data.
                        boolean[] hasTracks = new boolean[3];
                        Intent intent = new Intent();
                        OutputMagCardInfo info = new OutputMagCardInfo(intent);
                        String[] tracks = new String[3];
                        hasTracks[0] = false;
                        hasTracks[1] = false;
                        hasTracks[2] = false;
                        byte[] data;
                        LogUtil.si(getClass(), "处理一磁道数据");
                        LogUtil.si(getClass(), "Processing track1 data");
                        // Track 1 data is recorded only in the tracks array and its flag; none of
                        // the info setters use it.
                        if ((data = reader.getMagData(1)) != null) {
                            tracks[0] = new String(data);
                            hasTracks[0] = true;
                            LogUtil.si(getClass(), "一磁道数据为：" + BCDHelper.hex2DebugHexString(data, data.length));
                            LogUtil.si(getClass(), "Track1 data is：" + BCDHelper.hex2DebugHexString(data, data.length));
                        }
                        // 二磁道
                        LogUtil.si(getClass(), "处理二磁道数据");
                        LogUtil.si(getClass(), "Processing track2 data");
                        // Track 2 is the only source of the service code, expiry date, PAN and
                        // masked PAN, so a card without track 2 is reported with none of them set.
                        if ((data = reader.getMagData(2)) != null) {
                            tracks[1] = new String(data);
                            LogUtil.si(getClass(), "获取的二磁道数据为:" + new String(data) + " 磁道数据长度为:" + data.length);
                            LogUtil.si(getClass(), "The obtained magnetic track2 data is:" + new String(data) + " Magnetic track data length is:" + data.length);
                            info.setTrack2HexString(new String(data));
                            info.setServiceCode(DoCardInfoHelper.getMagCardServerCode(data));
                            info.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(data));
                            hasTracks[1] = true;
                            LogUtil.si(getClass(), "Comservice::track2value = " + BCDHelper.hex2DebugHexString(data, data.length));
                            info.setPAN(DoCardInfoHelper.GetCardNumber(data, data.length));
                            LogUtil.si(getClass(), "磁条卡cardno = " + DoCardInfoHelper.GetCardNumber(data, data.length));
                            LogUtil.si(getClass(), "Magnetic stripe card cardno = " + DoCardInfoHelper.GetCardNumber(data, data.length));
                            LogUtil.si(getClass(), "磁条卡maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(data, data.length), true));
                            LogUtil.si(getClass(), "Magnetic stripe card maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(data, data.length), true));
                            // formatCardNum is called with true to produce the masked number,
                            // while setPAN above receives the full number.
                            info.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(data, data.length), true));
                            // The full card number is also copied into the current transaction for
                            // the later steps.
                            mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(data, data.length));
                        } else {
                            hasTracks[1] = false;
                        }
                        if ((data = reader.getMagData(3)) != null) {
                            info.setTrack3HexString(new String(data));
                            hasTracks[2] = true;
                            tracks[2] = new String(data);
                        } else {
                            hasTracks[2] = false;
                        }
                        info.setHasTracks(hasTracks);
                        info.setTracks(tracks);
                        // Beeps with the configured frequency and duration before the result is
                        // handed to the listener.
                        PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
                        PBOCBinder.this.listener.onFindingCard(258, info.getIntent());
                        break;
                    }
                    case 2: {
                        // Picc
                        DataVerify.getInstance().verifyPicc();
                        mApp.CardType = 260;
                        mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
                        LogUtil.si(getClass(), "已检测到 PICC ");
                        LogUtil.si(getClass(), "PICC has been detected ");
                        // Contactless detection only reports the card kind, 260; reading the card
                        // happens later through startEmvProcess.
                        OutputRFCardPassInfo RFinfo = new OutputRFCardPassInfo(new Intent());

                        RFinfo.setRFCardType(260);
                        PBOCBinder.this.listener.onFindingCard(260, RFinfo.getIntent());
                        break;
                    }
                    case 8: {
                        // M1卡
                        mApp.CardType = 261;
                        LogUtil.si(getClass(), "已检测到 M1 ");
                        LogUtil.si(getClass(), "M1 has been detected ");
                        // The M1 report carries the card kind and the serial number taken from the
                        // reader's M1 card info.
                        OutputRFCardPassInfo info = new OutputRFCardPassInfo(new Intent());
                        info.setRFCardType(261);
                        info.setSERIALNO(reader.getM1cardinfo().mSerialNum);
                        PBOCBinder.this.listener.onFindingCard(261, info.getIntent());
                        break;
                    }
                    // Unrecognised detection codes fall through to the log line without calling
                    // the listener or changing CardType.
                    default:
                        break;
                }
                LogUtil.si(getClass(), "unregisterListener");
            }

            @Override
            public void onError(PosEmvCoreManager manager, int errorCode, int infoCode) {
                LogUtil.se(getClass(), "onError = " + errorCode);
                Intent errorIntent = new Intent();
                switch (errorCode) {
                    case 1: {
                        mApp.CardType = 257;
                        errorIntent.putExtra("state", "card_search");
                        errorIntent.putExtra("code", -8);
                        LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                        break;
                    }
                    default: {
                        mApp.CardType = 257;
                        errorIntent.putExtra("state", "card_search");
                        errorIntent.putExtra("code", 170);
                        LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                    }
                }
                PBOCBinder.this.listener.onError(errorIntent);
            }

            // Info events are only logged and never reach the listener.
            public void onInfo(PosEmvCoreManager manager, int infoCode, int errorCode) {
                LogUtil.si(getClass(), "onInfo");
            }
        });
    }

    /**
     * 无需传参
     * 中断查找卡片
     *
     * @throws Exception
     */
    @JavascriptInterface
    public void StopCheckCards() throws Exception {
        // Stops every card kind at once; the overload below stops only one.
        if (reader != null) {
            reader.stopDetect();
        }
    }

    /**
     * 需传入一个参数
     * 停止指定类型的卡片查找
     *
     * @param CardType 卡片类型
     * @throws Exception
     */
    @JavascriptInterface
    public void StopCheckCards(int CardType) throws Exception {
        // The accepted codes are the same CardType values the detection callback reports, and any
        // other value is silently ignored.
        if (reader != null) {
            switch (CardType) {
                case 258:
                    reader.stopMag();
                    break;
                case 259:
                    reader.stopIcc();
                    break;
                case 260:
                    reader.stopPicc();
                    break;
                case 261:
                    reader.stopM1();
                    break;
            }
        }
    }

    /**
     * 开始DSP流程
     *
     * @param pbocType 交易类型
     * @param input    必要参数
     * @param listener 回调接口
     * @throws Exception
     */
    @JavascriptInterface
    public void startEmvProcess(int pbocType, @NonNull Intent input, @NonNull OnPBOCListener listener) throws Exception {
        // Accepts only a detected contact (259) or contactless (260) card, so checkCards must have
        // found a chip card first.
        validateInclude(mApp.CardType, "cardType", new int[]{259, 260});
        LogUtil.clearIcData();
        InputPBOCInitData mpbocParam = new InputPBOCInitData(input);
        LogUtil.si(PBOCBinder.class, ">>PBOC开始金额为 " + mpbocParam.getAmount());
        LogUtil.si(PBOCBinder.class, ">>The PBOC started the amount is " + mpbocParam.getAmount());
        // Unlike startTransfer, this path leaves the search timeout and PiccParam force-online
        // setting unchanged and does not stop the contactless kernel.
        GlobalTransData.getInstance().ifQSupport = mpbocParam.isQPBOCSupport();
        GlobalTransData.getInstance().ifEMV_LOAD_SPEC = mpbocParam.isEMV_LOAD_SPEC();
        GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = mpbocParam.isEMV_LOAD_UNSPEC();
        LogUtil.si(PBOCBinder.class, ">>是否支持QPBOC为 " + GlobalTransData.getInstance().ifQSupport);
        LogUtil.si(PBOCBinder.class, ">>Whether or not the QPBOC is supported " + GlobalTransData.getInstance().ifQSupport);
        LogUtil.si(PBOCBinder.class, ">>是否为指定账户圈存交易 " + GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
        LogUtil.si(PBOCBinder.class, ">>Whether to trade for the specified account ring " + GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
        LogUtil.si(PBOCBinder.class, ">>是否为非指定账户圈存交易 " + GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
        LogUtil.si(PBOCBinder.class, ">>Whether to store transactions for non-specified accounts " + GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
        PbocCallbackHandler.getInstence().initCallBack(listener);
        mApp.mCurrTran.setType(pbocType);
        mApp.mCurrTran.setAmt(String.valueOf(mpbocParam.getAmount()));
        mApp.mCurrTran.setOtherAmt(String.valueOf(mpbocParam.getOtherAmount()));
        mApp.mCurrTran.setCardDevice(mpbocParam);
        mApp.mCurrTran.setbSupportEc(mpbocParam.isECSupport());
        mApp.mCurrTran.setbEcBusiness(mpbocParam.isECSupport());
        mApp.mCurrTran.setbForceOnline(mpbocParam.isPBOCForceOnline());
        LogUtil.si(PBOCBinder.class, ">>是否支持EC交易 " + mpbocParam.isECSupport());
        LogUtil.si(PBOCBinder.class, ">>Whether to support EC transaction " + mpbocParam.isECSupport());
        LogUtil.si(PBOCBinder.class, "PBOC开始金额为 " + mApp.mCurrTran.getAmt());
        LogUtil.si(PBOCBinder.class, "PBOC开始其他金额为 " + mApp.mCurrTran.getOtherAmt());
        LogUtil.si(PBOCBinder.class, "The PBOC started the amount " + mApp.mCurrTran.getAmt());
        // Same rule as in startTransfer: a missing or non-positive amount makes setAmount post
        // message 21 later.
        if (mApp.mCurrTran.getAmt() == null || mApp.mCurrTran.getAmt().isEmpty() || Long.parseLong(mApp.mCurrTran.getAmt()) <= 0) {
            NeedGoTo = true;
        } else
            NeedGoTo = false;
        // Starts the chip process for whichever card kind was detected, using the CardType already
        // stored.
        com.beginEmvProcess(mApp.CardType);
    }

    /**
     * 发送已选应用信息，并要求进行下一步处理
     *
     * @throws Exception
     */
    @JavascriptInterface
    public void selectApplication(int select) throws Exception {
        // Magnetic cards go straight online, so only they are rejected here; other card types
        // continue.
        if (mApp.CardType == 258)
            throw new Exception("The magnetic stripe card process does not need to take the selectApplication interface directly，please go online");
        LogUtil.si(PBOCBinder.class, "selectApplication " + select);
        // The caller's choice is 1-based and the handler expects 0-based: a select of 1 stores
        // index 0 before message 2 is posted.
        pboc.setIUserSel(select - 1);
        pboc.getHandler().sendEmptyMessage(2);
    }

    /**
     * 取消密码
     * 已使用其他方法代替
     *
     * @throws Exception
     */
    @JavascriptInterface
    public void cancelPinpad() throws Exception {
        // Always throws; PIN entry is handled by the pinpad module instead.
        throw new Exception("This interface is not supported,please use the pinpad module method");
    }

    /**
     * 需要传入一个参数
     * 进入下一步交易步骤
     *
     * @param data 必要参数
     * @throws Exception
     */
    @JavascriptInterface
    public void comfirmPinpad(byte[] data) throws Exception {
        LogUtil.si(PBOCBinder.class, "进入comfirmPinpad");
        LogUtil.si(PBOCBinder.class, "Enter the comfirmPinpad");
        if (mApp.CardType != 259 && mApp.CardType != 260)
            throw new Exception("Non-chip card can not go to comfirmPinpad interface");
        // Posts message 11 after 100 ms, the same message comfirmSinature and confirmCerInfo post.
        pboc.getHandler().sendEmptyMessageDelayed(11, 100);
    }

    /**
     * 进入下一步交易步骤
     *
     * @throws Exception
     */
    @JavascriptInterface
    public void comfirmSinature() throws Exception {
        LogUtil.si(PBOCBinder.class, "Enter the comfirmSinature");
        // Only contact and contactless chip cards pass; the exception text is shared with
        // comfirmPinpad.
        if (mApp.CardType != 259 && mApp.CardType != 260)
            throw new Exception("Non-chip card can not go to comfirmPinpad interface");
        pboc.getHandler().sendEmptyMessageDelayed(11, 100);
    }

    /**
     * 确认卡号
     *
     * @throws Exception
     */
    @JavascriptInterface
    public void confirmCardInfo() throws Exception {
        LogUtil.si(PBOCBinder.class, "confirmCardInfo");
        if (mApp.CardType != 259 && mApp.CardType != 260)
            throw new Exception("The non-chip card cannot walk the confirmCardInfo interface");
        // Posts message 5 at once, with no delay.
        pboc.getHandler().sendEmptyMessage(5);
    }

    /**
     * 确认公钥（RID）数据
     *
     * @throws Exception
     */
    @JavascriptInterface
    public void confirmCerInfo() throws Exception {
        if (mApp.CardType != 259 && mApp.CardType != 260)
            throw new Exception("Non-chip card cannot walk the confirmCerInfo interface");
        // The certificate verify result is set to 0 before message 11 is posted, so the handler
        // finds it when it resumes.
        PbocAppActivity.mPosEmv.EmvSetCertVerifyResult(0);
        pboc.getHandler().sendEmptyMessage(11);
    }

    /**
     * 需传入一个参数
     * 与服务进行交互后获得的返回码及41域、55域内的参数
     *
     * @param data 必要参数
     * @throws Exception
     */
    @JavascriptInterface
    public void inputOnlineProcessResult(@NonNull Intent data) throws Exception {
        LogUtil.si(PBOCBinder.class, "inputOnlineProcessResult");
        if (mApp.CardType != 259 && mApp.CardType != 260)
            throw new Exception("The non-chip card cannot go to the inputOnlineProcessResult interface");
        // The response is stored before message 24 is posted, so the handler can read it when it
        // processes the message.
        pboc.setRespData(data);
        pboc.getHandler().sendEmptyMessage(24);
    }

    /**
     * 设置需要设置非接交易的返回结果
     *
     * @param data 必要参数
     * @throws Exception
     */
    @JavascriptInterface
    public void inputContactlessOnlineProcessResult(@NonNull Intent data) throws Exception {
        LogUtil.si(PBOCBinder.class, "inputContactlessOnlineProcessResult");
        // Contactless only, and the result goes straight to the kernel rather than through the
        // pboc handler.
        if (mApp.CardType != 260)
            throw new Exception("The no contactless card cannot go to the inputContactlessOnlineProcessResult interface");
        KernelFun.setContactlessOnlineResult(data);
    }

    /**
     * 设置需要非接交易二次寻卡的时间
     *
     * @param timeout 二次寻卡超时时间
     */
    public void setRupayContactlessSecondTapTimeout(int timeout) {
        // Zero or a negative value becomes 60; the timeout then reaches the kernel as a decimal
        // string, so 0 becomes "60" and 30 becomes "30".
        if (timeout <= 0)
            timeout = 60;
        KernelFun.setSecondTapCardTimeOut(Integer.toString(timeout));
    }
    @JavascriptInterface
    public boolean updateAID(int index, @NonNull String aid) throws Exception {
        // Loads through the four-argument writeAid with both arrays null.
        return writeAid(index, aid, null, null);
    }
    @JavascriptInterface
    public boolean updateAID(int index, @NonNull String aid, byte[] ValiCancel) throws Exception {
        // ValiCancel becomes both of the first two arrays inside writeAid, and the third array is
        // null.
        return writeAid(index, aid, ValiCancel, null);
    }

    public boolean updateAID(int index, @NonNull String aid, byte[] ValiCancel, byte[] MangeCancel) throws Exception {
        // Uses the five-array writer with the contactless limit set to null.
        return writeAid(index, aid, ValiCancel, MangeCancel, null);
    }

    public boolean updateAIDWithCapability(int index, @NonNull String aid, byte[] ValiCancel, byte[] ManageCancel) throws Exception {
        // ValiCancel fills the first two arrays and ManageCancel the third.
        return writeAid(index, aid, ValiCancel, ValiCancel, ManageCancel);
    }

    public boolean updateAIDWithCapability(int index, @NonNull String aid, byte[] ValiCancel, byte[] MangeCancel, byte[] capack) throws Exception {
        // All three arrays pass through in order to the five-array writer.
        return writeAid(index, aid, ValiCancel, MangeCancel, capack);
    }
    @JavascriptInterface
    public boolean updateAID(@NonNull PosEmvAppList posEmvAppList) throws Exception {
        LoadParamManage loadParamManage = LoadParamManage.getInstance();
        // Loads a structured application entry directly, without hex conversion; 0 means success.
        int result = loadParamManage.LoadAIDParam(posEmvAppList);
        if(result == 0)
            return true;
        else
            return false;
    }
    @JavascriptInterface
    public boolean updateContactlessAID(int index, @NonNull String aid, byte[] ContactlessAmtLimit) throws Exception {
        // Loads into the contactless set only, with the given amount-limit bytes.
        return writeContactlessAid(index, aid, ContactlessAmtLimit);
    }
    @JavascriptInterface
    public boolean updateContactAID(int index, @NonNull String aid, byte[] ValiCancel, byte[] MangeCancel) throws Exception {
        // Loads into the contact set only, with both arrays passed through.
        return writeContactAid(index, aid, ValiCancel, MangeCancel);
    }
    @JavascriptInterface
    public boolean updateContactlessAID(int index, @NonNull String aid) throws Exception {
        // Contactless-only load with no amount limit.
        return writeContactlessAid(index, aid, null);
    }
    @JavascriptInterface
    public boolean updateContactAID(int index, @NonNull String aid) throws Exception {
        // Contact-only load with both arrays null.
        return writeContactAid(index, aid, null, null);
    }
    @JavascriptInterface
    public boolean updateRID(int index, @NonNull String capk) throws Exception {
        // Hex-string form; the text is converted to bytes by writeCapk.
        return writeCapk(index, capk);
    }
    @JavascriptInterface
    public boolean updateRID(@NonNull PosEmvCapk capk) throws Exception {
        LoadParamManage loadParamManage = LoadParamManage.getInstance();
        // Structured key object form; result 0 maps to true.
        int result = loadParamManage.LoadCAPKParam(capk);
        if(result == 0)
            return true;
        else
            return false;
    }
    @JavascriptInterface
    public void setAmount(int amount) throws Exception {
        // The amount is stored as a plain decimal string; NeedGoTo is not cleared here, so every
        // later call while it stays true posts message 21 again.
        String strAmt = String.format("%d", amount);
        LogUtil.si(PBOCBinder.class, "设置进入的金额为 " + strAmt);
        LogUtil.si(PBOCBinder.class, "Set the amount to enter " + strAmt);
        mApp.mCurrTran.setAmt(strAmt);
        if (NeedGoTo)
            pboc.getHandler().sendEmptyMessage(21);
    }
    @JavascriptInterface
    public void setAmount(long amount) throws Exception {
        // Long overload with the same formatting and the same message 21 rule.
        String strAmt = String.format("%d", amount);
        LogUtil.si(PBOCBinder.class, "设置进入的金额为 " + strAmt);
        LogUtil.si(PBOCBinder.class, "Set the amount to enter " + strAmt);
        mApp.mCurrTran.setAmt(strAmt);
        if (NeedGoTo)
            pboc.getHandler().sendEmptyMessage(21);
    }
    @JavascriptInterface
    public void setMerchantName(@NonNull String merchantName) throws Exception {
        // Stored on the shared terminal record in mApp.mTerm.
        mApp.mTerm.setMerchantName(merchantName);
    }
    @JavascriptInterface
    public void setMerchantId(@NonNull String merchantId) throws Exception {
        mApp.mTerm.setMerchantId(merchantId);
    }
    @JavascriptInterface
    public void setTerminalId(@NonNull String terminalId) throws Exception {
        mApp.mTerm.setTermId(terminalId);
    }
    @JavascriptInterface
    public byte[] getEmvTlvData(int tag) throws Exception {
        // The int tag is turned into bytes only for the log line; both data sources below take the
        // int tag itself.
        byte[] tag_byte = BCDHelper.intToBytes2(tag);
        LogUtil.si(PBOCBinder.class, "tag:" + BCDHelper.bcdToString(tag_byte, 0, tag_byte.length));
        byte[] value = null;
        LogUtil.si(PBOCBinder.class, "mApp.CardType:" + mApp.CardType);
        // Contact cards, and every card when overseas cards are not supported, read from the EMV
        // core; otherwise the kernel supplies the value, which may be null.
        if (mApp.CardType == 259 || !Property.getInstance().isIfSupportOverseaCards()) {
            value = PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
        } else {
            value = KernelApp.getKernelApp().getTlvDataByte(tag);
        }
        if (value == null) {
            LogUtil.si(PBOCBinder.class, "getEmvTlvData null");
        } else {
            LogUtil.si(PBOCBinder.class, "getEmvTlvData :" + BCDHelper.bcdToString(value, 0, value.length));
        }
        return value;
    }

    /**
     * 读取电子现金余额
     *
     * @return
     * @throws Exception
     */
    @JavascriptInterface
    public int readEcBalance() throws Exception {
        int balance = 0;
        // The core path returns the balance directly; the kernel path reads tag 0x9F79 as a string
        // and parses it as a decimal int, so a null or non-numeric value throws.
        if (mApp.CardType == 259 || !Property.getInstance().isIfSupportOverseaCards()) {
            balance = PosEmvCoreManager.getDefault().EmvReadEcBalance();
        } else {
            String value = KernelApp.getKernelApp().getTlvData(0x9F79);
            balance = Integer.parseInt(value);
        }
        LogUtil.si(PBOCBinder.class, "读取电子现金余额:" + balance);
        LogUtil.si(PBOCBinder.class, "Reading electronic cash balance:" + balance);
        return balance;
    }

    /**
     * 获取脚本执行结果
     *
     * @return
     * @throws Exception
     */
    @JavascriptInterface
    public byte[] getScriptResult() throws Exception {
        // Passes the core's script result straight through.
        return PosEmvCoreManager.getDefault().EmvGetScriptResult();
    }

    @JavascriptInterface
    public PosTermInfo getPosTermInfo() throws Exception {
        // Reads terminal info from the EMV core unchanged.
        return PosEmvCoreManager.getDefault().EmvGetTermInfo();
    }
    @JavascriptInterface
    public void setPosTermInfo(@NonNull PosTermInfo posTermInfo) throws Exception {
        PosEmvCoreManager.getDefault().EmvSetTermInfo(posTermInfo);
    }
    @JavascriptInterface
    public PosEmvParam getPosTermPara() throws Exception {
        return PosEmvCoreManager.getDefault().EmvGetTermPara();
    }
    @JavascriptInterface
    public void setPosTermPara(@NonNull PosEmvParam posEmvparam) throws Exception {
        LogUtil.si(PBOCBinder.class, "setPosTermPara = " + posEmvparam.toString());
        // The parameters always go to the EMV core; the contactless side also receives them, but
        // only when overseas cards are supported.
        PosEmvCoreManager.getDefault().EmvSetTermPara(posEmvparam);

        if (Property.getInstance().isIfSupportOverseaCards()) {
            PiccParam.getInstance().PiccEmvParamHandle(posEmvparam);
        }
    }
    @JavascriptInterface
    public void DelAid() throws Exception {
        // Clears the core's application list and, when overseas cards are supported, the kernel's
        // application parameters as well.
        PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
        if (Property.getInstance().isIfSupportOverseaCards()) {
            LogUtil.si(PBOCBinder.class, "DelAid>>>");
            LoadParam loadParam = LoadParam.getInstance();
            loadParam.DeleteAidLoadParam();
        }
    }

    public void DelContactAid() throws Exception {
        // Clears only the EMV core list and leaves the kernel parameters in place.
        PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
    }

    public void DelContactlessAid() throws Exception {
        // Clears only the kernel parameters, and only when overseas cards are supported; otherwise
        // the call does nothing.
        if (Property.getInstance().isIfSupportOverseaCards()) {
            LogUtil.si(PBOCBinder.class, "DelAid>>>");
            LoadParam loadParam = LoadParam.getInstance();
            loadParam.DeleteAidLoadParam();
        }
    }
    @JavascriptInterface
    public void DelCapk() throws Exception {
        // Deletes the core keys first, then the kernel keys when overseas cards are supported.
        PosEmvCoreManager.getDefault().EmvDelAllCapk();
        if (Property.getInstance().isIfSupportOverseaCards()) {
            LogUtil.si(PBOCBinder.class, "DelCapk>>>");
            LoadParam loadParam = LoadParam.getInstance();
            loadParam.DeleteCapkLoadParam();
        }
    }
    @JavascriptInterface
    public int getLastErrorCode() {
        return lastErrCode;
    }
    @JavascriptInterface
    public void setLastErrCode(int lastErrCode) {
        this.lastErrCode = lastErrCode;
    }

    /**
     * 用来进行图片压缩的接口
     *
     * @param src  原图片路径
     * @param dest 目标图片路径
     * @return
     */
    @JavascriptInterface
    public int compressJpg(@NonNull String src, @NonNull String dest) {
        // Returns the core's result code as-is.
        return PosEmvCoreManager.getDefault().EmvCompressToJbg(src, dest);
    }
    @JavascriptInterface
    public void setGM_Support(boolean Gm_support) {
        // Forwards the flag to the EMV core.
        PosEmvCoreManager.getDefault().EmvSetGmSupport(Gm_support);
    }

    @JavascriptInterface
    public void setEmvParamSetBySdk(boolean emvParamIsSet) {
        // Stored on the shared Property singleton for other code to read.
        Property.getInstance().ifEmvParamSetBySdk = emvParamIsSet;
    }

    public void setIfSupportSetContactlessAmtNULL(boolean setContactlessAmtNULL) {
        Property.getInstance().ifSupportSetContactlessAmtNULL = setContactlessAmtNULL;
    }

    @JavascriptInterface
    public void setMasterTMRD(@NonNull String trmd) {
        // The hex text is converted with StrToBCD before it is passed to PiccParam.
        if (trmd != null)
            PiccParam.getInstance().UpdateTRMD_Master(BCDHelper.StrToBCD(trmd));
    }

    @JavascriptInterface
    public void setCardtype(int cardtype) {
        // Writes the static field on PbocAppActivity, not mApp.CardType, so the card-type checks
        // in this class are unaffected.
        PbocAppActivity.cardType = cardtype;
    }

    @JavascriptInterface
    public List<PaymentApplication> getPaymentApplication() {
        // Returns the list held by the PbocAppActivity singleton.
        return PbocAppActivity.getInstance().getPaymentApplication();
    }

    public String getF55Filed(int Tag55[]) throws Exception {
        // Collects TLV entries in a fixed 512-byte buffer; len is the write offset that TLVAppend
        // returns after each entry.
        byte[] f55 = new byte[512];
        int len = 0;
        String hexf55 = null;
        // A null or empty tag array gives null without touching the EMV data.
        if (Tag55 == null || Tag55.length == 0) {
            return null;
        }
        for (int i = 0; i < Tag55.length; i++) {
            // Each tag is read through getEmvTlvData, so the same contact-or-kernel source choice
            // applies, and tags with no data are skipped.
            byte[] tagdata = getEmvTlvData(Tag55[i]);
            LogUtil.si(PBOCBinder.class, "tag:" + Integer.toHexString(Tag55[i]));
            if (tagdata != null) {

                LogUtil.si(PBOCBinder.class, "DataOut:" + BCDHelper.bcdToString(tagdata, 0, tagdata.length));
                // The cast to short passes only the low 16 bits of each tag to TLVAppend.
                len = AppUtil.TLVAppend((short) Tag55[i], tagdata, 0,
                        f55, len, tagdata.length);
            }
        }
        // When no tag produced data, len stays 0 and the method returns null.
        if (len > 0) {
            // Only the filled part of the buffer is copied and then converted to the returned hex
            // string.
            byte[] f55_tmp = new byte[len];
            System.arraycopy(f55, 0, f55_tmp, 0, len);
            LogUtil.si(PBOCBinder.class, "Field55: " + BCDHelper.hex2DebugHexString(f55_tmp, len));
            hexf55 = BCDHelper.bcdToString(f55_tmp, 0, len);
            return hexf55;
        }
        return null;
    }

    public void startGPO() throws Exception {
        LogUtil.si(PBOCBinder.class, "startGPO");
        // Runs for a contact card, or for any card type when callBackLevel is 0; otherwise it
        // throws. It posts message 3.
        if (mApp.CardType == 259 || PbocAppActivity.callBackLevel == 0)
            pboc.getHandler().sendEmptyMessage(3);
        else
            throw new Exception("Not Rupay contact card");
    }

    public void startReadRecord() throws Exception {
        LogUtil.si(PBOCBinder.class, "startReadRecord");
        // Same gate as startGPO, posting message 51.
        if (mApp.CardType == 259 || PbocAppActivity.callBackLevel == 0)
            pboc.getHandler().sendEmptyMessage(51);
        else
            throw new Exception("Not Rupay contact card");
    }

    public void startGAC1() throws Exception {
        LogUtil.si(PBOCBinder.class, "startGAC1");
        // Same gate, posting message 12.
        if (mApp.CardType == 259 || PbocAppActivity.callBackLevel == 0)
            pboc.getHandler().sendEmptyMessage(12);
        else
            throw new Exception("Not Rupay contact card");
    }

    public void startGAC2() throws Exception {
        LogUtil.si(PBOCBinder.class, "startGAC2");
        // Same gate, posting message 9000.
        if (mApp.CardType == 259 || PbocAppActivity.callBackLevel == 0)
            pboc.getHandler().sendEmptyMessage(9000);
        else
            throw new Exception("Not Rupay contact card");
    }

    public void setEmvTlvData(int tag, byte[] value, int vlen) throws Exception {
        // Requires a contact card and a non-null value; vlen bytes are then logged and written.
        if (mApp.CardType != 259 || value == null) {
            throw new Exception("Card type error or not support this function");
        }

        // Even after the card check passes, the property must allow TLV writes, or the same
        // exception is thrown.
        if (Property.getInstance().ifSupportSetEmvTlv()) {
            LogUtil.si(PBOCBinder.class, "setEmvTlvData tag:" + tag);
            LogUtil.si(PBOCBinder.class, "setEmvTlvData len:" + vlen);
            LogUtil.si(PBOCBinder.class, "setEmvTlvData data:" + BCDHelper.bcdToString(value, 0, vlen));
            PosEmvCoreManager.getDefault().EmvSetTlvData(tag, value, vlen);
        } else {
            throw new Exception("Card type error or not support this function");
        }
    }

    public void setEmvForceCDA() throws Exception {
        // Both the contact-card check and the TLV-write property must pass before CDA is forced on
        // in the core.
        if (mApp.CardType != 259 || !Property.getInstance().ifSupportSetEmvTlv()) {
            throw new Exception("Card type error or not support this function");
        }

        LogUtil.si(PBOCBinder.class, "EmvSetForceCDA");
        PosEmvCoreManager.getDefault().EmvSetForceCDA(true);
    }

    public void setEmvCallBackLevel(int level) {
        // The static level gates the four start methods above: 0 lets them run for any card type.
        PbocAppActivity.callBackLevel = level;
    }
}
