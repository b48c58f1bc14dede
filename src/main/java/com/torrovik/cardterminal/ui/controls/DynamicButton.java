/*
 * Builds a clickable button from layout XML attributes and an optional Option entry.
 * configureFromXml hides the button when the option names a control type other than BUTTON or
 * STATIC. Otherwise it runs applyStyle and then applyAttributes on the same parser. Styling sets a
 * normal background, swaps to a selected one while the button is pressed, and loads a custom font.
 * Attributes set the text, height and text size, and a click listener that passes the button's
 * click code to the ActionCallback. Backgrounds and fonts are looked up by name in ResourceCache
 * and stored there after their first load.
 */
package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.ControlClassNames;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.LayoutDimensions;
import com.sdk.common.ui.ResourceCache;
import com.sdk.common.ui.ResourceLoader;
import com.sdk.common.ui.controls.ActionCallback;
import com.sdk.common.ui.controls.ActionTarget;
import com.sdk.common.ui.controls.ControlConfigurable;
import com.sdk.common.ui.resources.ResourcesManager;
import com.sdk.common.utils.FilesUtils;

import java.util.List;

public class DynamicButton extends androidx.appcompat.widget.AppCompatButton
        implements ControlConfigurable, ActionTarget {

    private static final String BUTTON_TYPE = "BUTTON";
    private static final String STATIC_TYPE = "STATIC";
    private static final String BUTTON_VECTOR_BG_ATTR = "button_external_vectorBG";
    private static final String BUTTON_SELECTED_VECTOR_BG_ATTR = "button_external_selected_vectorBG";
    private static final String BUTTON_CLICK_CODE_ATTR = "button_click_code";
    private static final String FORMATTED_TEXT_ATTR   = "formatted_text";
    private static final String TEXT_FONT_ATTR = "text_font_custom";
    protected String elementId;

    /**
     * Read at click time rather than when the listener is created, so it may be set before or
     * after configureFromXml; while it is null, clicks do nothing.
     */
    protected ActionCallback action;
    /**
     * Filled lazily by getDrawableResources and then reused for every background swap.
     */
    private Resources drawableResources = null;

    public DynamicButton(Context context) {
        super(context);
    }

    public DynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAction(ActionCallback action) {
        this.action = action;
    }

    @Override
    public void setId(String obj) {
        elementId = obj;
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option option) {

        // A null option counts as a button. INVISIBLE keeps the view's layout space, and the
        // hidden branch applies no style, text or listeners.
        if (option != null && !BUTTON_TYPE.equals(option.getControlType())
                && !STATIC_TYPE.equals(option.getControlType())) {
            this.setVisibility(View.INVISIBLE);
        } else {
            applyStyle(parser);
            applyAttributes(parser, option);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void applyStyle(XmlResourceParser parser){
        String decriptorAttribute;
        String descriptorSelectedAttribute;

        // A missing attribute gives null, which the String setBackground ignores, so a button
        // without a selected background keeps its normal one while pressed.
        decriptorAttribute = parser.getAttributeValue(ControlClassNames.sdkVersion, BUTTON_VECTOR_BG_ATTR);
        descriptorSelectedAttribute = parser.getAttributeValue(ControlClassNames.sdkVersion, BUTTON_SELECTED_VECTOR_BG_ATTR);

        setBackground(decriptorAttribute);

        // Returning false leaves the event unconsumed, so normal click handling and the
        // OnClickListener from applyAttributes still run; only DOWN, UP and CANCEL change the
        // background.
        this.setOnTouchListener((view, motionEvent) -> {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    setBackground(descriptorSelectedAttribute);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    setBackground(decriptorAttribute);
                    break;
                }
            }
            return false;
        });
        setFont(parser);
    }

    private void applyAttributes(XmlResourceParser parser, Option option) {
        String valueAttr;
        String formattedAttr;
        Option.Params ctrlValue = null;

        // Only the first param is used; a null option, a null list or an empty list all leave
        // ctrlValue null.
        List<Option.Params> params = option == null ? null : option.getParams();
        if(params != null && 0<params.size()) {
            ctrlValue = params.get(0);
        }

        // Text from the layout acts as a Translator key and is replaced by its translation.
        if(getText().length() != 0) {
            setText(Translator.getInstance().get(getText().toString()));
        }

        // A non-empty first param value replaces the translated text and is shown as given,
        // untranslated.
        if(ctrlValue != null && ctrlValue.getValue() != null && !ctrlValue.getValue().isEmpty()) {
            setText(ctrlValue.getValue());
        }

        valueAttr = parser.getAttributeValue(ControlClassNames.sdkVersion, BUTTON_CLICK_CODE_ATTR);

        // valueAttr is captured once here; without a click code attribute, the FormResult carries
        // null.
        setOnClickListener(v -> {
            if (action != null)
                action.onAction(new FormResult("", "", valueAttr));
        });
        formattedAttr = parser.getAttributeValue(ControlClassNames.sdkVersion, FORMATTED_TEXT_ATTR);

        // Formatted text comes last, so it overrides both earlier texts; it is translated, parsed
        // as HTML into spans, and shown with all-caps off so it keeps its own casing.
        if(formattedAttr != null && !formattedAttr.isEmpty()){
            setAllCaps(false);
            setText(Html.fromHtml(Translator.getInstance().get(formattedAttr)), TextView.BufferType.SPANNABLE);
        }

        LayoutDimensions.applyHeight(this, parser, getContext());
        LayoutDimensions.applyTextSize(this, parser, getContext());
    }

    private void setFont(XmlResourceParser parser){
        if(parser == null){
            return;
        }
        String textFont = parser.getAttributeValue(ControlClassNames.sdkVersion, TEXT_FONT_ATTR);
        if(textFont != null && !textFont.isEmpty()){

            // On a cache miss the named file is loaded through FilesUtils from "conffiles" and
            // cached before the null check; the current typeface style is kept in both branches.
            if(ResourceCache.getInstance().hasTypeface(textFont)){

                this.setTypeface(ResourceCache.getInstance().getTypeface(textFont), getTypeface().getStyle());
            }
            else {
                Typeface fontStyle = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", textFont));

                ResourceCache.getInstance().putTypeface(textFont, fontStyle);

                if (fontStyle != null) {
                    this.setTypeface(fontStyle, getTypeface().getStyle());
                }
            }
        }
    }

    /**
     * A null name leaves the background unchanged. Drawables are shared across views through
     * ResourceCache by name and loaded from package "com.torrovik.svg_res" only on a cache miss.
     */
    private void setBackground(String drawable) {
        if (drawable == null) {
            return;
        }
        Drawable selBack;
        if (ResourceCache.getInstance().hasDrawable(drawable)) {
            selBack = ResourceCache.getInstance().getDrawable(drawable);
        } else {
            selBack = ResourceLoader.loadDrawable(getDrawableResources(), drawable, "com.torrovik.svg_res");
            ResourceCache.getInstance().putDrawable(drawable, selBack);
        }

        // Resolves to View.setBackground(Drawable), not to this String overload.
        setBackground(selBack);
    }

    /**
     * Fetches the DRAWABLE resources from ResourcesManager on first use only.
     */
    private Resources getDrawableResources(){
        if(drawableResources == null){
            drawableResources = ResourcesManager.getInstance(getContext()).getResources(ResourcesManager.ResourceType.DRAWABLE);
        }
        return drawableResources;
    }
}
