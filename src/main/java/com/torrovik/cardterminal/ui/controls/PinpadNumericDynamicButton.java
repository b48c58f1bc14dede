/*
 * A text pinpad button that, once configured from XML, sends its own label to the callback through
 * onInput on each click. The text is read at click time, so changing the label later changes what
 * is sent; a click while no callback is set does nothing.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadNumericDynamicButton extends PinpadBaseButton {

    public PinpadNumericDynamicButton(Context context) {
        super(context);
    }

    public PinpadNumericDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadNumericDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option opt) {
        super.configureFromXml(parser, opt);
        setOnClickListener(v -> {
            if(super.callback != null){
                super.callback.onInput(getText().toString());
            }
        });
    }
}
