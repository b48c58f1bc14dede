/*
 * Abstract base for image pinpad buttons that holds a single Callback, which subclasses call from
 * their click handlers. setCallback can replace or clear it at any moment, so each subclass checks
 * it for null on every click before making a call.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PinpadBaseImageButton extends DynamicImageButton {

    public interface Callback{
        void onInput(String value);
        void onBackPressed();
        void onClearPressed();
        void onOkPressed();
        void onCancelPressed();
    }

    protected Callback callback;

    public PinpadBaseImageButton(Context context) {
        super(context);
    }

    public PinpadBaseImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBaseImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(Callback callback){
        this.callback = callback;
    }
}
