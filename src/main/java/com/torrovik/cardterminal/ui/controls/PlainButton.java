/*
 * An AppCompatButton subclass with no added state or behaviour; its three constructors pass their
 * arguments unchanged to the AppCompatButton constructors.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class PlainButton extends AppCompatButton {

    public PlainButton(Context context) {
        super(context);
    }

    public PlainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlainButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
