package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.sdk.common.entities.Option;
import com.torrovik.cardterminal.hal.AbstractTerminal;

/**
 * Text of a form's bottom bar showing the terminal's serial number; configured like any dynamic
 * text view (font, size), its text is the serial number.
 */
public class BottomBarSerialNumberTextView extends DynamicTextView {

    public BottomBarSerialNumberTextView(Context context) {
        super(context);
    }

    public BottomBarSerialNumberTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarSerialNumberTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option option) {
        setText(AbstractTerminal.getInstance().getSN());
        super.configureFromXml(parser, null);
    }
}
