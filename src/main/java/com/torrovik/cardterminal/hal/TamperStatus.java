/*
 * Single-method interface through which an implementation reports its tamper message.
 */
package com.torrovik.cardterminal.hal;

public interface TamperStatus {

    String getTamperMessage();
}
