/*
 * A pinpad image button that, once configured from XML, reports each click to its callback as
 * onBackPressed. The base configuration runs first and the click listener is installed afterwards;
 * a click while no callback has been set, or after it was cleared to null, does nothing.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadBackDynamicButton extends PinpadBaseImageButton {

    public PinpadBackDynamicButton(Context context) {
        super(context);
    }

    public PinpadBackDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBackDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option opt) {
        super.configureFromXml(parser, opt);

        setOnClickListener(v -> {
            if(super.callback != null){
                super.callback.onBackPressed();
            }
        });
    }
}
