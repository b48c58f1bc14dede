/*
 * Controls that LayoutFragment names through setId and then configures from the layout XML parser
 * plus a possibly null Option.
 */
package com.sdk.common.ui.controls;

import android.content.res.XmlResourceParser;

import com.sdk.common.entities.Option;

public interface ControlConfigurable {

    void configureFromXml(XmlResourceParser parser, Option option);

    void setId(final String id);
}
