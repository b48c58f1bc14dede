/*
 * Declares the callbacks that a card transaction flow reports through, from card search and
 * application choice to confirmation prompts, PIN and amount requests, online processing, final
 * result, and hooks before contact-card steps. An implementation reacts to each call in turn, and
 * any of them may throw Exception back to the caller. Most details travel as extras inside an
 * Intent rather than as typed arguments.
 */
package com.tormerix.aidl;

import android.content.Intent;

import java.util.List;

public interface OnPBOCListener {
    public void onError(Intent params) throws Exception;
    public void onFindingCard(int cardReaderType, Intent params) throws Exception;
    public void onContactlessCardType(int cardType) throws Exception;
    public void onStartPBOC() throws Exception;
    /**
     * The list holds the candidate application names that are offered for selection.
     */
    public void onSelectApplication(List<String> list) throws Exception;
    public void onConfirmCertInfo(String certType, String certinfo) throws Exception;
    public void onConfirmCardInfo(Intent bundle) throws Exception;
    /**
     * The flag tells whether PIN entry is online, and the count goes along for offline entry.
     */
    public void onRequestInputPIN(boolean isOnlinePin, int offlinePinTimes) throws Exception;
    public void onAARequestOnlineProcess(Intent bundle) throws Exception;
    public void onTransactionResult(int result, Intent bundle) throws Exception;
    public void onRequestAmount() throws Exception;
    public void onReadECBalance(Intent bundle) throws Exception;
    public void onReadCardOfflineRecord(Intent bundle) throws Exception;
    public void onRequestSinature() throws Exception;
    public void onFindSelectAid(String aid) throws Exception;
    public void onRupayContactlessSecondTapCard() throws Exception;
    /**
     * These four no-argument hooks are named for points in a contact-card transaction.
     */
    public void onContactBeforeGPO() throws Exception;
    public void onContactBeforeReadRecord() throws Exception;
    public void onContactBeforeGAC1() throws Exception;
    public void onContactBeforeGAC2() throws Exception;
}
