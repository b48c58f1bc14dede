package com.sdk.common.ui.controls;

import com.sdk.common.ui.FormResult;

/**
 * What a control calls when the user acts on it: a button click or a list pick hands its
 * FormResult to the form.
 */
public interface ActionCallback {

    void onAction(FormResult result);
}
