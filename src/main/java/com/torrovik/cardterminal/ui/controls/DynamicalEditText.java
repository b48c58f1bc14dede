/*
 * Builds a text field that configures itself from a layout XML parser and an Option, and returns
 * its value through the Editable interface. configureFromXml does all the setup: the background,
 * the secure flag, a trimming watcher, the input type and length limits from the option's edit
 * mask, the keyboard, selection blocking, the font and the dimensions. Drawables and typefaces are
 * looked up by name in the shared ResourceCache first and stored there after a load. getData
 * returns the text, encrypted and encoded when secure, and isValid checks its length against the
 * limits.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.sdk.common.CryptoBuffer;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.LayoutDimensions;
import com.sdk.common.ui.ControlClassNames;
import com.sdk.common.ui.ResourceCache;
import com.sdk.common.ui.controls.Editable;
import com.sdk.common.ui.ResourceLoader;
import com.sdk.common.ui.resources.ResourcesManager;
import com.sdk.common.utils.FilesUtils;

public class DynamicalEditText extends AppCompatEditText implements Editable {
    private InputMode mode = InputMode.NUM;
    /**
     * Either null, meaning no length rule, or {min, max} from parseLimit; the watcher and isValid
     * read it on each call, so a new value applies at once.
     */
    private int[] limitLength = null;

    private static final String customBgAttr = "edit_external_customBG",
            vectorBgAttr = "edit_external_vectorBG",
            fontAttr = "text_font_custom";

    /**
     * Set only through setId(String), which stores the string and leaves the integer view id
     * untouched.
     */
    protected String id;

    /**
     * Returning false from onCreateActionMode keeps the selection toolbar from opening, and with
     * long click and selection off the user cannot select or copy text.
     */
    private void disableTextSelection() {
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) {}
        });
        setLongClickable(false);
        setTextIsSelectable(false);
    }

    private void showSoftInput(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard serves only an attached view, so focus and the request wait until this
        // view is attached. Focus comes first so the forced keyboard types into this field.
        post(() -> {
            requestFocus();
            imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        });
    }


    /**
     * TEXT and any other value take the plain text class; PASSWORD adds the password variation to
     * the text class so the characters are masked.
     */
    private void setMode(InputMode mode){
        this.mode = mode;

        switch (mode){
            case TEXT:
            default: {
                this.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                break;
            }

            case NUM: {
                this.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
            }

            case PASSWORD: {
                this.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD | android.text.InputType.TYPE_CLASS_TEXT);
                break;
            }
        }
    }

    /**
     * Matches the part of the edit mask before the first underscore exactly against each
     * InputMode's toString(), so "PASSWORD_4_8" gives PASSWORD; no match falls back to TEXT.
     */
    private InputMode parseMode(String data){
        String mode = data.split("_")[0];

        for(InputMode m : InputMode.values()){
            if(m.toString().equals(mode)){
                return m;
            }
        }

        return InputMode.TEXT;
    }

    /**
     * "NUM_4" gives {4, Integer.MAX_VALUE}, "NUM_4_6" gives {4, 6}, and a mask with no bounds or
     * more than two gives null, meaning no limit; a bound that is not a number makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int[] parseLimit(String data){
        String[] tokens = data.split("_");
        if(tokens.length == 2){
            return new int[] {Integer.parseInt(tokens[1]), Integer.MAX_VALUE};
        } else if (tokens.length == 3){
            return new int[] {Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2])};
        }

        return null;
    }


    private void setLimitLength(int[] mLimit){
        limitLength = mLimit;
    }

    /**
     * Loads the image named by customBg from the configuration files path unless the cache already
     * holds it; a null name leaves the background unchanged.
     */
    private void setBackground(String customBg){
        if(customBg != null) {
            if(ResourceCache.getInstance().hasDrawable(customBg)){
                setBackground(ResourceCache.getInstance().getDrawable(customBg));
            } else {
                Drawable newBg = Drawable.createFromPath(ResourceLoader.getConfFilePath(getContext(), customBg));
                ResourceCache.getInstance().putDrawable(customBg, newBg);

                this.setBackground(newBg);
            }
        }
    }


    /**
     * Same cache-first pattern as setBackground(String), but the drawable is loaded by name from
     * the drawable resources that ResourcesManager provides.
     */
    private void setBackgroundXml(String vectorBg){
        if(vectorBg != null) {
            if(ResourceCache.getInstance().hasDrawable(vectorBg)){
                setBackground(ResourceCache.getInstance().getDrawable(vectorBg));
            } else {
                Drawable newBg = ResourceLoader.loadDrawable(
                        ResourcesManager.getInstance(getContext()).getResources(
                                ResourcesManager.ResourceType.DRAWABLE
                        ),
                        vectorBg,
                        "com.torrovik.svg_res"
                );
                ResourceCache.getInstance().putDrawable(vectorBg, newBg);

                this.setBackground(newBg);
            }
        }
    }

    /**
     * Keeps the current typeface style, such as bold, while swapping the font; a null parser or an
     * empty or missing name leaves the font as is. A new typeface is read from the conffiles
     * directory and cached before use.
     */
    private void setFont(XmlResourceParser parser){
        if(parser == null){
            return;
        }

        String font = parser.getAttributeValue(ControlClassNames.sdkVersion, fontAttr);

        if(font != null && !font.isEmpty()){
            if(ResourceCache.getInstance().hasTypeface(font)){
                Typeface oldFont = ResourceCache.getInstance().getTypeface(font);
                this.setTypeface(oldFont, this.getTypeface().getStyle());

            } else {
                Typeface newFont = Typeface.createFromFile(FilesUtils.getFile(
                        getContext(), "conffiles", font
                ));
                ResourceCache.getInstance().putTypeface(font, newFont);

                Typeface typeface = newFont;
                if(typeface != null){
                    this.setTypeface(typeface, this.getTypeface().getStyle());
                }
            }
        }
    }

    public DynamicalEditText(Context context) {
        super(context);
    }

    public DynamicalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicalEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean secure = false;

    /**
     * True once configureFromXml has seen an option whose getSecure() is non-null; nothing here
     * sets it back to false.
     */
    public boolean isSecure() {
        return secure;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option option) {
        // Both backgrounds are applied in this order, so when a layout names both, the vector
        // drawable replaces the image file.
        String customBg = parser.getAttributeValue(ControlClassNames.sdkVersion, customBgAttr),
                vectorBg = parser.getAttributeValue(ControlClassNames.sdkVersion, vectorBgAttr);
        setBackground(customBg);
        setBackgroundXml(vectorBg);

        if(option != null && option.getSecure() != null){
            secure = true;
        }

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // With limits {4, 6}, typing a seventh digit to make "1234567" deletes the last
                // character and leaves "123456". The delete triggers this callback again, so a
                // longer paste is cut back one character at a time until it fits.
                int maxTextLength = Integer.MAX_VALUE;
                if(limitLength != null && limitLength.length >= 2){
                    maxTextLength = limitLength[1];
                }

                if (s.length() > maxTextLength){
                    s.delete(s.length() - 1, s.length());
                }
            }
        });

        if(option != null) {
            setMode(parseMode(option.getEditMask()));
            setLimitLength(parseLimit(option.getEditMask()));
        }

        showSoftInput();
        disableTextSelection();
        setFont(parser);

        LayoutDimensions.applyHeight((View) this, parser, getContext());
        LayoutDimensions.applyWidth(this, parser, getContext());
        LayoutDimensions.applyTextSize(this, parser, getContext());
    }

    @Override
    public String getData() {
        // Encrypting, padding to the block size and Base64 encoding are chained on the same
        // buffer; an empty field is returned as is, and a crypto device failure also yields an
        // empty string.
        CryptoBuffer input = new CryptoBuffer(getText().toString());

        if(secure && !input.isEmpty()){
            try {
                input.encrypt().padToBlock().base64Encode();
            } catch (CryptoDeviceException e) {
                e.printStackTrace();
                return "";
            }
        }

        String result = new String(input.getData());

        return result;
    }

    @Override
    public boolean isValid() {
        // Bounds are inclusive: with {4, 6}, lengths 4 to 6 pass and 3 or 7 fail; with no limits
        // every length, including zero, passes.
        int min  = 0;
        int  max = Integer.MAX_VALUE;

        if(limitLength != null && limitLength.length >= 2){
            min = limitLength[0];
            max = limitLength[1];
        }

        return getText().length() >= min && getText().length() <= max;
    }

}
