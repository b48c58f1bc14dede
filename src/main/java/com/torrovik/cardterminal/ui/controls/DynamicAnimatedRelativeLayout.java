/*
 * Relative layout control that fades its content from transparent to opaque over 300 ms each time
 * it is configured, and keeps a string control id.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.controls.ControlConfigurable;

/**
 * Container of a form that fades its content in when the form binds it.
 */
public class DynamicAnimatedRelativeLayout extends RelativeLayout implements ControlConfigurable {

    private static final long FADE_IN_MS = 300;

    /**
     * Set by setId(String); the view's own int id is left unchanged.
     */
    protected String controlId;

    public DynamicAnimatedRelativeLayout(Context context) {
        super(context);
    }

    public DynamicAnimatedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicAnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option option) {
        // Parser and option are ignored; configuring again restarts the fade from alpha 0.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_IN_MS);
        startAnimation(fadeIn);
    }

    @Override
    public void setId(String id) {
        // Overload of the String form only, so View.setId(int) still governs lookup by int id.
        this.controlId = id;
    }
}
