/*
 * Contract for controls that accept an ActionCallback; LayoutFragment passes its sendResult
 * handler.
 */
package com.sdk.common.ui.controls;

public interface ActionTarget {

    void setAction(final ActionCallback action);
}
