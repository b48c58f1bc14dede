/*
 * Forwards each step of the PBOC flow, from card finding through PIN entry, online processing and
 * the result, to one OnPBOCListener held in a process-wide singleton. Each public event method
 * wraps its listener call in a lambda and passes it, with a log name, to post. post logs the name,
 * reads the current listener once, drops the event when there is none, and otherwise invokes it,
 * logging any exception the listener throws. initCallBack must run before events arrive, or they
 * are only logged.
 */
package com.tormerix.pboc;

import android.content.Intent;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;

import java.util.List;

/**
 * Hands the PBOC flow's events to the listener the caller registered last. A failure inside the
 * listener is logged and does not stop the flow; with no listener the event is dropped.
 */
public class PbocCallbackHandler {
    /**
     * Created lazily by getInstence, so every caller shares this one handler and the listener it
     * holds.
     */
    private static PbocCallbackHandler instance = null;
    /**
     * Each initCallBack replaces the previous listener; while it is null, events are logged and
     * dropped.
     */
    private OnPBOCListener listener = null;

    /**
     * One listener call captured as a lambda, so post can apply the same null check and exception
     * handling to every event; declaring throws Exception lets the lambdas call listener methods
     * that throw checked exceptions without wrapping them.
     */
    private interface Event {
        void send(OnPBOCListener l) throws Exception;
    }

    public static synchronized PbocCallbackHandler getInstence() {
        if (instance == null) {
            instance = new PbocCallbackHandler();
        }
        return instance;
    }

    public void initCallBack(OnPBOCListener pbocListener) {
        listener = pbocListener;
    }

    private void post(String name, Event event) {
        // Reading the field into a local once means the null check and the call use the same
        // listener, even if initCallBack swaps it in between.
        OnPBOCListener l = listener;
        LogUtil.si(PbocCallbackHandler.class, name);
        if (l == null) {
            LogUtil.se(PbocCallbackHandler.class, name + ": no listener");
            return;
        }
        // Catching here keeps a failing listener from propagating into the code that raised the
        // event.
        try {
            event.send(l);
        } catch (Exception e) {
            LogUtil.se(PbocCallbackHandler.class, e);
        }
    }

    public void onError(Intent params) {
        post("onError", l -> l.onError(params));
    }

    public void onFindingCard(int cardReaderType, Intent params) {
        // The reader type goes into the log name, so the log shows which card was found, e.g.
        // "onFindingCard 259".
        post("onFindingCard " + cardReaderType, l -> l.onFindingCard(cardReaderType, params));
    }

    public void onStartPBOC() {
        post("onStartPBOC", l -> l.onStartPBOC());
    }

    public void onSelectApplication(List<String> list) {
        post("onSelectApplication", l -> l.onSelectApplication(list));
    }

    public void onConfirmCertInfo(String certType, String certinfo) {
        post("onConfirmCertInfo", l -> l.onConfirmCertInfo(certType, certinfo));
    }

    public void onConfirmCardInfo(Intent bundle) {
        post("onConfirmCardInfo", l -> l.onConfirmCardInfo(bundle));
    }

    public void onRequestInputPIN(boolean isOnlinePin, int offlinePinTimes) {
        post("onRequestInputPIN", l -> l.onRequestInputPIN(isOnlinePin, offlinePinTimes));
    }

    public void onAARequestOnlineProcess(Intent bundle) {
        post("onAARequestOnlineProcess", l -> l.onAARequestOnlineProcess(bundle));
    }

    public void onTransactionResult(int result, Intent bundle) {
        post("onTransactionResult " + result, l -> l.onTransactionResult(result, bundle));
    }

    public void onRequestAmount() {
        post("onRequestAmount", l -> l.onRequestAmount());
    }

    public void onRequestSinature() {
        post("onRequestSinature", l -> l.onRequestSinature());
    }

    public void onFindSelectAid(String aid) {
        post("onFindSelectAid", l -> l.onFindSelectAid(aid));
    }

    public void onContactBeforeGPO() {
        post("onContactBeforeGPO", l -> l.onContactBeforeGPO());
    }

    public void onContactBeforeReadRecord() {
        post("onContactBeforeReadRecord", l -> l.onContactBeforeReadRecord());
    }

    public void onContactBeforeGAC1() {
        post("onContactBeforeGAC1", l -> l.onContactBeforeGAC1());
    }

    public void onContactBeforeGAC2() {
        post("onContactBeforeGAC2", l -> l.onContactBeforeGAC2());
    }
}
