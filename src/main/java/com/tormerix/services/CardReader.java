/*
 * Wraps the terminal's magnetic, contact, contactless and Mifare readers behind one object. It
 * opens the selected readers, polls them on a background thread and reports the first card found
 * to a PosEmvCoreManager.EventListener. The four flag fields, set by constructors or setters,
 * decide which readers detect, stopDetect and the stopX methods touch, so they should stay
 * unchanged between opening and closing. ifStop is the only volatile field; stopDetect and remove
 * set it to end the polling loop. Once a card is present, the APDU helpers exchange commands with
 * the contact or contactless reader, and the GET DATA helpers unwrap the reply.
 */
package com.tormerix.services;

import android.support.annotation.NonNull;

import com.tormerix.define.ApduResult;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.bw.jni.ContactlessLedDisplay;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

public class CardReader {
    /**
     * These flags choose the readers to use. If all are false, detect falls back to mag, ICC and
     * PICC and writes those defaults back into these fields.
     */
    private boolean ifMagCard = false;
    private boolean ifIccCard = false;
    private boolean ifPiccCard = false;
    private boolean ifM1Card = false;
    /**
     * Start of the current detect run in milliseconds, set just before the polling thread starts.
     */
    private long beginTime = 0;
    /**
     * Detection timeout in seconds, multiplied by 1000 before comparison. A value of 0 means no
     * limit in detect but an error after one empty pass in detect_new.
     */
    private int timeout=60;

    private PosMagCardReader magCardReader = null;
    private PosIccCardReader iccCardReader = null;
    private PosPiccCardReader piccCardReader = null;
    private PosMifareCardReader mifareCardReader=null;
    private PosEmvCoreManager.EventListener listener = null;
    /**
     * Written by stopDetect and remove on the caller's thread and read by the polling loop on
     * every pass; each detect call resets it to false.
     */
    private volatile boolean ifStop = false;

    /**
     * Leaves all four flags false, so a later detect uses the default set unless setters are
     * called first. Readers are fetched from PosCardReaderManager using the context held in
     * GlobalTransData at construction time.
     */
    public CardReader() {
        ifStop = false;
        magCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    public CardReader(boolean ifMagCard, boolean ifIccCard, boolean ifPiccCard, boolean ifM1Card) {
        this.ifMagCard = ifMagCard;
        this.ifIccCard = ifIccCard;
        this.ifPiccCard = ifPiccCard;
        this.ifM1Card = ifM1Card;
        ifStop = false;
        magCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    /**
     * timeout is in seconds, the same unit the timeout field uses.
     */
    public CardReader(boolean ifMagCard, boolean ifIccCard, boolean ifPiccCard, boolean ifM1Card, int timeout) {
        this.ifMagCard = ifMagCard;
        this.ifIccCard = ifIccCard;
        this.ifPiccCard = ifPiccCard;
        this.ifM1Card = ifM1Card;
        this.timeout=timeout;
        ifStop = false;
        magCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader=PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    /**
     * Returns false when timeout is 0, so 0 disables expiry. Otherwise it returns true once more
     * than timeout ms have passed since beginTime; for example, 60 s becomes 60000 and expires at
     * 60001 ms.
     */
    private boolean isTimeout(long beginTime, int timeout) {
        if(timeout == 0) {
            return false;
        }
        if((System.currentTimeMillis()-beginTime)>timeout)
            return true;
        return false;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Clears the flags only. Readers already open stay open, and the next detect falls back to the
     * mag/ICC/PICC default.
     */
    public void resetCards(){
        LogUtil.si(CardReader.class, "resetCards>>>");
        ifMagCard = false;
        ifIccCard = false;
        ifPiccCard = false;
        ifM1Card = false;
    }

    public void setMag(boolean ifMagCard) {
        LogUtil.si(CardReader.class, "设置支持磁条卡");
        LogUtil.si(CardReader.class, "Set up the support magnetic stripe card");
        this.ifMagCard = ifMagCard;
    }

    public void setIcc(boolean ifIccCard) {
        LogUtil.si(CardReader.class, "设置支持IC卡");
        LogUtil.si(CardReader.class, "Set up the support IC card");
        this.ifIccCard = ifIccCard;
    }

    public void setPicc(boolean ifPiccCard) {
        LogUtil.si(CardReader.class, "设置支持PICC卡");
        LogUtil.si(CardReader.class, "Set up support for PICC card");
        this.ifPiccCard = ifPiccCard;
    }

    public void setM1(boolean ifM1Card) {
        LogUtil.si(CardReader.class, "设置支持M1卡");
        LogUtil.si(CardReader.class, "Set up the M1 card");
        this.ifM1Card = ifM1Card;
    }

    //查找卡片
    public int detect(final @NonNull PosEmvCoreManager.EventListener listener) {
        // Kept in a field so the polling thread can reach it through CardReader.this.
        this.listener = listener;
        // With nothing selected, the default turns on mag, ICC and PICC but not M1. The change
        // persists on this instance, so later calls and stopDetect act on those readers too.
        if (!ifMagCard && !ifIccCard && !ifPiccCard && !ifM1Card) {
            LogUtil.si(CardReader.class, "没有需要寻的卡，使用默认选项");
            LogUtil.si(CardReader.class, "There is no need to find the card，using default options");
            ifMagCard = true;
            ifIccCard = true;
            ifPiccCard = true;
        }
        ifStop = false;
        beginTime = System.currentTimeMillis();

        if (ifMagCard) {
            LogUtil.si(CardReader.class, "打开mag");
            LogUtil.si(CardReader.class, "Open the mag");
            magCardReader.open();
        }
        if (ifIccCard) {
            LogUtil.si(CardReader.class, "打开icc");
            LogUtil.si(CardReader.class, "Open the ICC");
            iccCardReader.open();
        }
        if (ifPiccCard) {
            LogUtil.si(CardReader.class, "打开picc");
            LogUtil.si(CardReader.class, "Open the picc");
            // Signals the contactless LED ready state before the PICC reader opens. It pairs with
            // ContactlessLedDisplay.closeAll in the timeout branch.
            ContactlessLedDisplay.EventNameReadyRead();

            piccCardReader.open();
        }
        if(ifM1Card){
            LogUtil.si(CardReader.class, "打开m1");
            LogUtil.si(CardReader.class, "Open the m1");
            mifareCardReader.open();
        }
        // Each pass polls in a fixed priority: mag, ICC, PICC, then M1. The first reader whose
        // detect returns 0 wins, the other enabled readers are closed, and onCardDetected receives
        // null plus 4, 1, 2 or 8 for those branches in that order. The winning reader stays open
        // for later reads.
        Thread detect = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (ifMagCard && (magCardReader.detect() == 0)) {
                        LogUtil.si(getClass(), "检测到磁条卡");
                        LogUtil.si(getClass(), "Detect the magnetic stripe card");
                        stopIcc();
                        stopM1();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 4);
                        return;
                    } else if (ifIccCard && (iccCardReader.detect() == 0)) {
                        LogUtil.si(getClass(), "检测到ICC卡");
                        LogUtil.si(getClass(), "Detect the ICC card");
                        stopMag();
                        stopM1();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 1);
                        return;
                    } else if (ifPiccCard && (piccCardReader.detect() == 0)) {
                        LogUtil.si(getClass(), "检测到PICC卡");
                        LogUtil.si(getClass(), "The PICC card is detected");
                        stopMag();
                        stopIcc();
                        stopM1();
                        CardReader.this.listener.onCardDetected(null, 2);
                        return;
                    } else if (ifM1Card && (mifareCardReader.detect() == 0)) {
                        LogUtil.si(getClass(), "检测到M1卡");
                        LogUtil.si(getClass(), "The M1 card is detected");
                        stopMag();
                        stopIcc();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 8);
                        return;
                    } else if (isTimeout(beginTime, timeout*1000)) {
                        CardReader.this.listener.onError(null, 1, 1);
                        ContactlessLedDisplay.closeAll();
                        break;
                    }
                    // A stop ends the loop silently, with no listener callback.
                    if (ifStop) {
                        break;
                    }
                }
            }

        });
        detect.start();
        // Always returns 0; results arrive only through the listener.
        return 0;
    }
    //查找卡片
    public int detect_new(final @NonNull PosEmvCoreManager.EventListener listener) {
        this.listener = listener;
        if (!ifMagCard && !ifIccCard && !ifPiccCard && !ifM1Card) {
            LogUtil.si(CardReader.class, "没有需要寻的卡，使用默认选项");
            LogUtil.si(CardReader.class, "There is no need to find the card，using default options");
            ifMagCard = true;
            ifIccCard = true;
            ifPiccCard = true;
        }
        ifStop = false;
        beginTime = System.currentTimeMillis();

        if (ifMagCard) {
            LogUtil.si(CardReader.class, "打开mag");
            LogUtil.si(CardReader.class, "Open the mag");
            magCardReader.open();
        }
        if (ifIccCard) {
            LogUtil.si(CardReader.class, "打开icc");
            LogUtil.si(CardReader.class, "Open the ICC");
            iccCardReader.open();
        }
        if (ifPiccCard) {
            LogUtil.si(CardReader.class, "打开picc");
            LogUtil.si(CardReader.class, "Open the picc");
            ContactlessLedDisplay.EventNameReadyRead();

            piccCardReader.open();
        }
        if(ifM1Card){
            LogUtil.si(CardReader.class, "打开m1");
            LogUtil.si(CardReader.class, "Open the m1");
            mifareCardReader.open();
        }
        Thread detect = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (ifMagCard && (magCardReader.detect() == 0)) {
                        LogUtil.si(getClass(), "检测到磁条卡");
                        LogUtil.si(getClass(), "Detect the magnetic stripe card");
                        stopIcc();
                        stopM1();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 4);
                        return;
                    } else if (ifIccCard && (iccCardReader.detect() == 0)) {
                        LogUtil.si(getClass(), "检测到ICC卡");
                        LogUtil.si(getClass(), "Detect the ICC card");
                        stopMag();
                        stopM1();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 1);
                        return;
                    } else if (ifPiccCard && (piccCardReader.detect() == 0)) {
                        LogUtil.si(getClass(), "检测到PICC卡");
                        LogUtil.si(getClass(), "The PICC card is detected");
                        stopMag();
                        stopIcc();
                        stopM1();
                        CardReader.this.listener.onCardDetected(null, 2);
                        return;
                    } else if (ifM1Card && (mifareCardReader.detect() == 0)) {
                        LogUtil.si(getClass(), "检测到M1卡");
                        LogUtil.si(getClass(), "The M1 card is detected");
                        stopMag();
                        stopIcc();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 8);
                        return;
                    }
                    // Handles 0 before isTimeout, which would return false for it. Unlike the
                    // expiry branch below, this path does not call closeAll.
                    if(timeout == 0){
                        CardReader.this.listener.onError(null, 1,1);
                        break;
                    } else if (isTimeout(beginTime, timeout*1000)) {
                        CardReader.this.listener.onError(null, 1, 1);
                        ContactlessLedDisplay.closeAll();
                        break;
                    }
                    if (ifStop) {
                        break;
                    }
                }
            }

        });
        detect.start();
        return 0;
    }


    //关闭寻卡
    public void stopDetect() {
        // ifStop is set first so the polling thread leaves on its next pass. Then every reader
        // whose flag is set is closed, with PICC also getting removeCard before close.
        ifStop = true;
        if (ifMagCard) {
            LogUtil.si(CardReader.class, "关闭mag");
            LogUtil.si(CardReader.class, "Close the mag");
            magCardReader.close();
        }
        if (ifIccCard) {
            LogUtil.si(CardReader.class, "关闭icc");
            LogUtil.si(CardReader.class, "Close the icc");
            iccCardReader.close();
        }
        if (ifPiccCard) {
            LogUtil.si(CardReader.class, "关闭picc");
            LogUtil.si(CardReader.class, "Close the picc");
            piccCardReader.removeCard();
            piccCardReader.close();
        }
        if(ifM1Card){
            LogUtil.si(CardReader.class, "关闭m1");
            LogUtil.si(CardReader.class, "Close the m1");
            mifareCardReader.close();
        }

    }

    /**
     * Each stopX closes its reader only when its flag is set, so the flags must still match what
     * detect opened.
     */
    public void stopMag() {
        if (ifMagCard) {
            LogUtil.si(CardReader.class, "关闭mag");
            LogUtil.si(CardReader.class, "Close the mag");
            magCardReader.close();
        }
    }

    public void stopIcc() {
        if (ifIccCard) {
            LogUtil.si(CardReader.class, "关闭icc");
            LogUtil.si(CardReader.class, "Close the icc");
            iccCardReader.close();
        }
    }

    public void stopPicc() {
        if (ifPiccCard) {
            LogUtil.si(CardReader.class, "关闭picc");
            LogUtil.si(CardReader.class, "Close the picc");
            piccCardReader.removeCard();
            piccCardReader.close();
        }
    }
    public void stopM1() {
        if (ifM1Card) {
            LogUtil.si(CardReader.class, "关闭m1");
            LogUtil.si(CardReader.class, "Close the m1");
            mifareCardReader.close();
        }
    }

    /*
    * 通过APDU (GET DATA) 读取KERNEL数据
    * */
    public byte[] EmvGetDataIcc(int tag){
        // Builds the four-byte GET DATA command 80 CA P1 P2, where P1 and P2 are the high and low
        // bytes of tag. For example, tag 0x1234 gives 80 CA 12 34, and bits above the low 16 are
        // dropped.
        byte cmdbuf[]=new byte[4];
        cmdbuf[0]=(byte)0x80;
        cmdbuf[1]=(byte)0xCA;
        cmdbuf[2]=(byte)((tag >> 8) & 0xFF);
        cmdbuf[3]=(byte)((tag >> 0) & 0xFF);
        LogUtil.si(CardReader.class,"[EmvGetData]:cmdbuf "+ BCDHelper.hex2DebugHexString(cmdbuf,cmdbuf.length));
        ApduResult apduResult;
        if ((apduResult=transmitApduToIcc(cmdbuf))!= null) {
            // Null is returned for a failed transmit, a null buffer, a reply shorter than 3 bytes
            // or a length byte that does not fit.
            LogUtil.si(CardReader.class,"[EmvGetData]:apduResult "+BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            byte rep[]=apduResult.getRep().buffer;
            if (rep == null) {
                return null;
            }
            // repLen is capped at the buffer size, so a len field larger than the array cannot
            // push the copy past its end.
            int repLen=Math.min(apduResult.getRep().len, rep.length);
            if (repLen < 3) {
                return null;
            }
            // Byte 2 is read as the data length and the data is taken from offset 3. For example,
            // a 7-byte reply with byte 2 equal to 2 returns bytes 3 and 4. Because byte is signed,
            // a length of 0x80 or more reads as negative and gives null.
            int dataLen=rep[2];
            if (dataLen < 0 || dataLen > repLen - 3) {
                return null;
            }
            byte data[]=new byte[dataLen];
            System.arraycopy(rep,3,data,0,dataLen);
            return data;
        }
        return null;
    }

    /*
     * 通过APDU (GET DATA) 读取KERNEL数据
     * */
    public byte[] EmvGetDataPicc(int tag){
        // Same command layout and reply parsing as EmvGetDataIcc, but sent to the contactless
        // reader.
        byte cmdbuf[]=new byte[4];
        cmdbuf[0]=(byte)0x80;
        cmdbuf[1]=(byte)0xCA;
        cmdbuf[2]=(byte)((tag >> 8) & 0xFF);
        cmdbuf[3]=(byte)((tag >> 0) & 0xFF);
        LogUtil.si(CardReader.class,"[EmvGetData]:cmdbuf "+BCDHelper.hex2DebugHexString(cmdbuf,cmdbuf.length));
        ApduResult apduResult;
        if ((apduResult=transmitApduToPicc(cmdbuf))!= null) {
            LogUtil.si(CardReader.class,"[EmvGetData]:apduResult "+BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            byte rep[]=apduResult.getRep().buffer;
            if (rep == null) {
                return null;
            }
            int repLen=Math.min(apduResult.getRep().len, rep.length);
            if (repLen < 3) {
                return null;
            }
            int dataLen=rep[2];
            if (dataLen < 0 || dataLen > repLen - 3) {
                return null;
            }
            byte data[]=new byte[dataLen];
            System.arraycopy(rep,3,data,0,dataLen);
            return data;
        }
        return null;
    }

    /**
     * Returns null when transmitApdu gives a nonzero code. On 0 it wraps the response data and
     * info buffers in an ApduResult.
     */
    public ApduResult transmitApduToIcc(final @NonNull byte[] apdu) {
        PosByteArray rspData = new PosByteArray();
        PosByteArray rspInfo = new PosByteArray();
        int ret;
        ApduResult apduResult = null;
        ret =iccCardReader.transmitApdu(apdu,rspData,rspInfo);
        LogUtil.i(CardReader.class, "transmitApduToCard = " + ret);
        if(ret == 0) {
            apduResult = new ApduResult(rspData,rspInfo);
        }

        return apduResult;
    }

    /**
     * Same as transmitApduToIcc but through the contactless reader.
     */
    public ApduResult transmitApduToPicc(final @NonNull byte[] apdu) {
        PosByteArray rspData = new PosByteArray();
        PosByteArray rspInfo = new PosByteArray();
        int ret;
        ApduResult apduResult = null;
        ret =piccCardReader.transmitApdu(apdu,rspData,rspInfo);
        LogUtil.i(CardReader.class, "transmitApduToCard = " + ret);
        if(ret == 0) {
            apduResult = new ApduResult(rspData,rspInfo);
        }

        return apduResult;
    }


    /**
     * 读取磁条轨道数据
     * @param timeoutMs
     * @return 轨道数据
     */
    public byte[] getMagData(int timeoutMs) {
        // Delegates to the magnetic reader, passing timeoutMs straight through.
        return magCardReader.getTraceData(timeoutMs);
    }
    /**
     * 获取M1卡参数
     */
    public PosCardReaderInfo getM1cardinfo(){
        // Reads the info straight from the Mifare reader, with no check that it was opened.
        return mifareCardReader.getCardReaderInfo();
    }

    // 停止寻卡循环，不关闭读卡器
    public void remove(){
        // Only ends the polling loop. Unlike stopDetect, it leaves the readers opened by detect
        // open.
        ifStop = true;
    }


}
