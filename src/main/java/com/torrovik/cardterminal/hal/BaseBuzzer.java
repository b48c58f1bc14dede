/*
 * Buzzer with one error beep and one success beep.
 */
package com.torrovik.cardterminal.hal;

public interface BaseBuzzer {

    void beepError();

    void beepSuccess();
}
