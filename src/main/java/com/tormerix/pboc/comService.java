/*
 * Runs the card search of a PBOC transaction and routes the first card found, or the first search
 * error, to the PBOC callbacks. SendMagCardInitCmd builds a CardReader from the card devices the
 * transaction allows and registers a listener. Each detection or error must first pass claim,
 * which lets through only the first report and none after isStop is set. found maps the reader's
 * card type to 258 magnetic, 259 contact, 260 contactless or 261 M1, stores it in GlobalTransData
 * and reports it with onFindingCard. For 259 and 260 it then starts the EMV flow through
 * beginEmvProcess; releaseDev stops the detection.
 */
package com.tormerix.pboc;

import android.content.Intent;

import com.tormerix.define.ConstParam;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.log.LogUtil;
import com.tormerix.services.CardReader;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.emvcore.PosEmvCoreManager;

/**
 * Card search of a PBOC transaction (PBOCBinder.startTransfer) and dispatch of the card found: a
 * magnetic card is reported with its tracks, a contact card goes on to PbocAppActivity, a
 * contactless one to QPbocActivity.
 */
public class comService {
    /** Set once the search reported a card or an error: later reports of that search are dropped. */
    public static boolean ListenerLock = false;
    /** Set by stopTransfer: the search and the running flow stop. */
    public static boolean isStop = false;

    private static comService instance = null;

    /**
     * Shared transaction state read and written here: the current transaction's card devices,
     * media and card number, the detected card type, qPBOC support and the search timeout.
     */
    private final GlobalTransData mApp = GlobalTransData.getInstance();
    /**
     * Kept after detect so found can read the magnetic tracks and the M1 serial number from the
     * same reader, and releaseDev can stop it.
     */
    private CardReader reader = null;

    public static synchronized comService getInstance() {
        if (instance == null) {
            instance = new comService();
        }
        return instance;
    }

    /**
     * Searches for a card on the readers the transaction's input allows (contactless only with
     * qPBOC support), for SearchCardTimeout seconds, and reports it with onFindingCard.
     */
    public void SendMagCardInitCmd() {
        // Clears a stop left by an earlier stopTransfer, so claim accepts this search's reports.
        isStop = false;
        InputPBOCInitData device = mApp.mCurrTran.getCardDevice();
        // The fifth argument is the search timeout.
        reader = new CardReader(device.isMagCardUsed(), device.isICCardUsed(),
                device.isRFCardUsed() && mApp.ifQSupport, device.isM1CardUsed(), mApp.SearchCardTimeout);
        reader.detect(new PosEmvCoreManager.EventListener() {
            @Override
            public void onCardDetected(PosEmvCoreManager manager, int cardType) {
                if (claim()) {
                    found(cardType);
                }
            }

            @Override
            public void onError(PosEmvCoreManager manager, int errorCode, int infoCode) {
                // An error after a card was already reported, or after a stop, is dropped, so the
                // caller sees only one outcome per search.
                if (!claim()) {
                    return;
                }
                // 257 is the card type recorded when the search fails.
                mApp.CardType = 257;
                Intent error = new Intent();
                error.putExtra("state", "card_search");
                // Reader error code 1 is reported as -8; every other error code is reported as
                // 170.
                error.putExtra("code", errorCode == 1 ? -8 : 170);
                PbocCallbackHandler.getInstence().onError(error);
            }

            @Override
            public void onInfo(PosEmvCoreManager manager, int infoCode, int errorCode) {
                LogUtil.si(comService.class, "onInfo");
            }
        });
    }

    /**
     * Synchronized and static, so two callbacks arriving together cannot both pass: the first
     * caller sets ListenerLock and gets true, and every later caller gets false while the flag
     * stays set.
     */
    private static synchronized boolean claim() {
        if (ListenerLock || isStop) {
            return false;
        }
        ListenerLock = true;
        return true;
    }

    private void found(int cardType) {
        PbocCallbackHandler cb = PbocCallbackHandler.getInstence();
        switch (cardType) {
            case 4: {
                DataVerify.getInstance().verifyMag();
                mApp.CardType = 258;
                OutputMagCardInfo info = new OutputMagCardInfo(new Intent());
                String[] tracks = new String[3];
                boolean[] hasTracks = new boolean[3];
                // Tracks 1 to 3 are read into indexes 0 to 2; a track the reader returns as null
                // leaves its slot null and its flag false.
                for (int i = 0; i < 3; i++) {
                    byte[] data = reader.getMagData(i + 1);
                    if (data != null) {
                        tracks[i] = new String(data);
                        hasTracks[i] = true;
                    }
                }
                // PAN, service code and expiry are all derived from track 2 (index 1); without it,
                // the transaction's card number is left unchanged.
                if (hasTracks[1]) {
                    byte[] track2 = tracks[1].getBytes();
                    String pan = DoCardInfoHelper.GetCardNumber(track2, track2.length);
                    info.setTrack2HexString(tracks[1]);
                    info.setServiceCode(DoCardInfoHelper.getMagCardServerCode(track2));
                    info.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(track2));
                    info.setPAN(pan);
                    info.setMaskedPAN(DoCardInfoHelper.formatCardNum(pan, true));
                    mApp.mCurrTran.setCardNumber(pan);
                }
                if (hasTracks[2]) {
                    info.setTrack3HexString(tracks[2]);
                }
                info.setHasTracks(hasTracks);
                info.setTracks(tracks);
                cb.onFindingCard(258, info.getIntent());
                break;
            }
            // Contact card: the media is set to ICC before the EMV flow starts, and onFindingCard
            // is sent without extras (a null Intent).
            case 1:
                DataVerify.getInstance().verifyIcc();
                mApp.CardType = 259;
                mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
                cb.onFindingCard(259, null);
                beginEmvProcess(259);
                break;
            case 2: {
                DataVerify.getInstance().verifyPicc();
                mApp.CardType = 260;
                mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
                OutputRFCardPassInfo info = new OutputRFCardPassInfo(new Intent());
                info.setRFCardType(260);
                cb.onFindingCard(260, info.getIntent());
                beginEmvProcess(260);
                break;
            }
            // M1 cards get no EMV flow; only the serial number read from the reader is reported.
            case 8: {
                mApp.CardType = 261;
                OutputRFCardPassInfo info = new OutputRFCardPassInfo(new Intent());
                info.setRFCardType(261);
                info.setSERIALNO(reader.getM1cardinfo().mSerialNum);
                cb.onFindingCard(261, info.getIntent());
                break;
            }
            // An unknown type is only logged; because claim has already set ListenerLock, no other
            // report of this search reaches the caller.
            default:
                LogUtil.se(comService.class, "unknown card type " + cardType);
        }
    }

    /** Runs the EMV flow on the card found: 259 contact, 260 contactless. */
    public void beginEmvProcess(int cardType) {
        // isStop is cleared here as well, so the EMV flow also starts unstopped when this public
        // method is called directly rather than from found.
        isStop = false;
        if (cardType == 259) {
            PbocAppActivity.getInstance().start(PosEmvCoreManager.SLOT_ICC);
        } else if (cardType == 260) {
            QPbocActivity.getInstance().start();
        } else {
            LogUtil.se(comService.class, "no EMV flow for card type " + cardType);
        }
    }

    /** Stops the search and closes the readers. */
    public void releaseDev() {
        // reader is null before the first search; after that, this stops only the most recently
        // built reader.
        if (reader != null) {
            reader.stopDetect();
        }
    }
}
