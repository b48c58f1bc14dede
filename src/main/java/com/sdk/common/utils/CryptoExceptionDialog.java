/*
 * Builds, but does not show, a cancelable alert for a crypto device error; its text is the
 * exception message passed through the Translator. The OK button just cancels the dialog, and the
 * caller must call show.
 */
package com.sdk.common.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.sdk.common.Translator;

public class CryptoExceptionDialog {

    public static AlertDialog createErrorDialog(final Context context,
                                                CryptoDeviceException e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("CardReaderException")
                .setMessage(Translator.getInstance().get(e.getMessage()))
                .setNegativeButton("OK", (dialog, which) -> dialog.cancel()).setCancelable(true);
        return builder.create();
    }
}
