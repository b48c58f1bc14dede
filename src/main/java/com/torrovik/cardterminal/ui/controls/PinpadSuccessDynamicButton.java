/*
 * A pinpad image button that, once configured from XML, reports each click to its callback as
 * onOkPressed. The base configuration runs first and the click listener is installed afterwards; a
 * click while no callback has been set, or after it was cleared to null, does nothing.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadSuccessDynamicButton extends PinpadBaseImageButton {

    public PinpadSuccessDynamicButton(Context context) {
        super(context);
    }

    public PinpadSuccessDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadSuccessDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option opt) {
        super.configureFromXml(parser, opt);

        setOnClickListener(view -> {
            if(super.callback != null){
                super.callback.onOkPressed();
            }
        });
    }
}
