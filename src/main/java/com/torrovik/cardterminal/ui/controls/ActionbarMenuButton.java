package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Menu button of a form's action bar. It looks like any dynamic image button; LayoutFragment gives
 * it its click: the form is cancelled and the application reset.
 */
public class ActionbarMenuButton extends DynamicImageButton {

    public ActionbarMenuButton(Context context) {
        super(context);
    }

    public ActionbarMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionbarMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
