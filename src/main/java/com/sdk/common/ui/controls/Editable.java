/*
 * Configurable input control that reports its entered data, whether that data is valid, and a set
 * of input modes.
 */
package com.sdk.common.ui.controls;

public interface Editable extends ControlConfigurable {

    enum InputMode{
        PIN, AMOUNT, AMOUNT_MANUAL_DOT, TEXT, NUM, PASSWORD
    }

    boolean isValid();

    String getData();
}
