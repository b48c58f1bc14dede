/*
 * Abstract base for text pinpad buttons that holds a single Callback, which subclasses call from
 * their click handlers. The callback can be replaced or cleared at any time through setCallback,
 * so subclasses check it for null on every click before calling it.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PinpadBaseButton extends DynamicButton {

    /**
     * A separate type from PinpadBaseImageButton.Callback even though the methods match, so a
     * listener serving both kinds of button must implement each interface.
     */
    public interface Callback {
        void onInput(String value);
        void onBackPressed();
        void onClearPressed();
        void onOkPressed();
        void onCancelPressed();
    }

    protected Callback callback;

    public PinpadBaseButton(Context context) {
        super(context);
    }

    public PinpadBaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBaseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
