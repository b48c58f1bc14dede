/*
 * A View subclass with no fields, drawing or behaviour of its own. Its four constructors each hand
 * their arguments unchanged to the matching View constructor, so it works the same whether created
 * in code or inflated from a layout.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class SpacerView extends View {

    public SpacerView(Context context) {
        super(context);
    }

    public SpacerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SpacerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpacerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
