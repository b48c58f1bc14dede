package com.tormerix.aidl;

import android.content.Intent;

/**
 * Callbacks of a card search: the reader type that found a card (258 magnetic, 259 contact,
 * 260 contactless, 261 M1) with the card data, or the error.
 */
public interface OnCheckCardListener {
    void onFindingCard(int cardReaderType, Intent params);

    void onError(Intent params);
}
