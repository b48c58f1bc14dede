package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.printer.PrintException;

public interface BaseCheckPrinter {

    void print(Context context, String data) throws PrintException;

    boolean printInProgress();

    /**
     * Returns true if paper is not detected.
     *
     * @return true if paper is not detected and false otherwise
     */
    boolean isPaperMissing();

    /**
     * Open and close declare no exceptions, so this interface gives no way to report failures from
     * them.
     */
    void open();

    void close();
}
