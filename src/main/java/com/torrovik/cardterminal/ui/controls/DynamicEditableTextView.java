/*
 * Implements a keypad-fed input field whose value is kept per input mode. appendInput, deleteLast
 * and clearInput change that value and redraw the shown text, while getData and isValid read it
 * back. configureFromXml must run first: it derives the mode, dot mode, limits and secure flag
 * from the option's edit mask, split on "_" with the first part naming the mode, and the amount
 * paths read limitLength without a null check. Amounts are held as a long of minor units or, with
 * a manual dot, as the typed string, and PIN characters are shown as asterisks. With secure set,
 * getData returns the value encrypted, padded and Base64 encoded through CryptoBuffer.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.sdk.common.CryptoBuffer;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.ControlClassNames;
import com.sdk.common.ui.LayoutDimensions;
import com.sdk.common.ui.ResourceCache;
import com.sdk.common.ui.ResourceLoader;
import com.sdk.common.ui.controls.Editable;
import com.sdk.common.ui.resources.ResourcesManager;
import com.sdk.common.utils.FilesUtils;

public class DynamicEditableTextView extends androidx.appcompat.widget.AppCompatTextView
        implements Editable {

    /**
     * SHOW_DOT places the decimal point at a fixed position, MANUAL_DOT lets the user type it, and
     * HIDE_DOT shows plain digits.
     */
    public enum DotMode {
        MANUAL_DOT,
        SHOW_DOT,
        HIDE_DOT
    }

    private static final String EDIT_CUSTOM_BG_ATTR   = "edit_external_customBG";
    private static final String EDIT_VECTOR_BG_ATTR   = "edit_external_vectorBG";
    private static final String TEXT_FONT_ATTR = "text_font_custom";
    private String className = DynamicEditableTextView.class.getCanonicalName();
    protected String elementId;

    /**
     * Defaults to AMOUNT, so with a null option the field acts as a two-decimal amount with the
     * dot shown.
     */
    private InputMode inputMode=InputMode.AMOUNT;

    /**
     * Amount in minor units: with 2 decimals, 1234 is shown as 12.34. Only the backing field of
     * the current inputMode is read or changed.
     */
    private long amountValue = 0L;
    private String pinValue = "";
    private String textValue = "";
    private String numValue = "";
    private String manualValue = "";

    private DotMode amountMode=DotMode.SHOW_DOT;
    private boolean secure=false;
    /**
     * In AMOUNT and AMOUNT_MANUAL_DOT it holds one entry, the number of decimals; in other modes
     * it holds the minimum and maximum length, or is null when the mask gives neither.
     */
    private int[] limitLength=null;

    public DynamicEditableTextView(Context context) {
        super(context);
    }

    public DynamicEditableTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicEditableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * With three or more parts, a zero second part or "N" third gives HIDE_DOT, "0" third gives
     * MANUAL_DOT, and any other value gives SHOW_DOT; "AMOUNT_2_1" gives SHOW_DOT. With two parts,
     * only a "0" second part gives HIDE_DOT, so "AMOUNT_2" and a bare "AMOUNT" both give
     * MANUAL_DOT.
     */
    private DotMode parseDotMode(String editMask) {
        String fourcePoint;
        String secLen = null;
        String[] parts = editMask.split("_");

        if(parts.length > 2){
            fourcePoint = parts[2];
            secLen = parts[1];
            if(Integer.parseInt(secLen)==0 || fourcePoint.equals("N"))
                return DotMode.HIDE_DOT;
            else
                return fourcePoint.equals("0")? DotMode.MANUAL_DOT : DotMode.SHOW_DOT;
        }
        return parts.length == 2 && parts[1].equals("0") ? DotMode.HIDE_DOT : DotMode.MANUAL_DOT;
    }

    private void setLimitLength(int[] parseLimits) {
        this.limitLength=parseLimits;
    }

    /**
     * Short values are zero-padded to one digit more than the decimals so an integer part remains:
     * with 2 decimals, 5 becomes "005" and shows as 0.05.
     */
    private void refreshAmountDisplay() {
        int amtDecimals = limitLength[0];
        String rawAmount = Long.toString(amountValue);
        if (amtDecimals > 0 && amountMode == DotMode.SHOW_DOT) {
            if (rawAmount.length() <= amtDecimals) {
                rawAmount = String.format("%0" + (amtDecimals + 1) + "d", amountValue);
            }
            String entero = rawAmount.substring(0, rawAmount.length() - amtDecimals);
            String decimales = rawAmount.substring(rawAmount.length() - amtDecimals);
            setText(entero + "." + decimales);
        } else {
            setText(rawAmount);
        }
    }

    /**
     * The view's text holds one asterisk per PIN character and never the characters themselves.
     */
    private void refreshPinDisplay() {
        StringBuilder pinDisplay = new StringBuilder();
        for (int i = 0; i < pinValue.length(); i++) {
            pinDisplay.append("*");
        }
        setText(pinDisplay.toString());
    }

    /**
     * Returns true if one more character can be appended given the current length.
     * For AMOUNT mode, hard cap is 12 digits; for other modes uses limitLength[1] when present.
     */
    private boolean canAppendDigit(int currentLength) {
        int maxLen;
        if (inputMode == InputMode.AMOUNT) {
            maxLen = 12;
        } else {
            maxLen = (limitLength != null && limitLength.length >= 2) ? limitLength[1] : Integer.MAX_VALUE - 1;
        }
        return currentLength + 1 <= maxLen;
    }

    /**
     * Reads inputMode, so setMode must run first. Amount modes give the decimals, "AMOUNT" → [2]
     * and "AMOUNT_3" → [3]; other modes give "PIN_4_6" → [4, 6], "PIN_4" → [4, MAX_VALUE - 1], and
     * null for any other part count.
     */
    private int[] parseLimits(String s) {
        String[] parts;
        parts = s.split("_");
        if (inputMode == InputMode.AMOUNT || inputMode == InputMode.AMOUNT_MANUAL_DOT) {
            if (parts.length >= 2) {
                return new int[]{Integer.parseInt(parts[1])};
            } else {
                return new int[]{2};
            }
        }
        if (parts.length == 2)
            return new int[]{Integer.parseInt(parts[1]),Integer.MAX_VALUE-1};
        else if (parts.length == 3)
            return new int[]{Integer.parseInt(parts[1]),Integer.parseInt(parts[2])};
        else
            return null;
    }

    /**
     * Only the text before the first "_" is matched against the InputMode names; an unknown name
     * falls back to AMOUNT.
     */
    private InputMode parseInputMode(String s) {
        String[] parts = s.split("_");
        for (InputMode m : InputMode.values()) {
            if (m.toString().equals(parts[0])) {
                return m;
            }
        }
        return InputMode.AMOUNT;
    }

    private boolean hasDecimalPoint() {
        return manualValue.contains(".");
    }
    /**
     * Loads a file background from the path ResourceLoader gives for the name, and caches it under
     * that name even when createFromPath returns null.
     */
    private void setBackground(String ctlBg) {
        Drawable d = null;
        if (ctlBg == null) {
            return;
        }

        if (ResourceCache.getInstance().hasDrawable(ctlBg)) {

            setBackground(ResourceCache.getInstance().getDrawable(ctlBg));
        }
        else{

            d = Drawable.createFromPath(ResourceLoader.getConfFilePath(getContext(), ctlBg));

            ResourceCache.getInstance().putDrawable(ctlBg, d);
            setBackground(d);
        }
    }

    /**
     * Loads from the DRAWABLE resources of package "com.torrovik.svg_res" and shares one cache
     * with setBackground, so a name used by both gets whichever drawable was loaded first.
     */
    private void setBackgroundXml(String ctlBg) {
        Drawable d = null;
        if (ctlBg == null) {
            return;
        }

        if (ResourceCache.getInstance().hasDrawable(ctlBg)) {

            setBackground(ResourceCache.getInstance().getDrawable(ctlBg));
        }
        else{

            d = ResourceLoader.loadDrawable(
                    ResourcesManager.getInstance(getContext()).getResources(ResourcesManager.ResourceType.DRAWABLE),
                    ctlBg, "com.torrovik.svg_res");

            ResourceCache.getInstance().putDrawable(ctlBg, d);
            setBackground(d);
        }
    }

    private void setFont(XmlResourceParser parser){
        if(parser == null){
            return;
        }
        String textFont = parser.getAttributeValue(ControlClassNames.sdkVersion, TEXT_FONT_ATTR);
        if(textFont != null && !textFont.isEmpty()){
            if(ResourceCache.getInstance().hasTypeface(textFont)){

                setTypeface(ResourceCache.getInstance().getTypeface(textFont), getTypeface().getStyle());
            }
            else {
                Typeface fontStyle = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", textFont));

                ResourceCache.getInstance().putTypeface(textFont, fontStyle);

                if (fontStyle != null) {
                    setTypeface(fontStyle, getTypeface().getStyle());
                }
            }
        }
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option option) {
        if(option != null){
            String editMask = option.getEditMask();

            // The mode must be set before parseLimits, which branches on it.
            setMode(parseInputMode(editMask));
            setAmountMode(parseDotMode(editMask));

            // An AMOUNT mask whose dot mode is MANUAL_DOT switches to AMOUNT_MANUAL_DOT, which
            // keeps the typed string instead of the long.
            if(getMode()== InputMode.AMOUNT){
                if (getAmountMode() == DotMode.MANUAL_DOT) {
                    setMode(InputMode.AMOUNT_MANUAL_DOT);
                }
            }

            setLimitLength(parseLimits(editMask));

            // Any non-null secure value turns encryption on; nothing here turns it off again.
            if(option.getSecure() != null){
                secure=true;
            }
        }

        if (getMode() == InputMode.AMOUNT) {
            String formatted;
            // Reached with a null option, where parseLimits("AMOUNT") yields [2].
            if (limitLength == null) {
                setLimitLength(parseLimits(getMode().toString()));
            }
            int amtDecimals = limitLength[0];
            if (amtDecimals > 0 && getAmountMode() == DotMode.SHOW_DOT) {
                // With 2 decimals this shows "0." + "00" = "0.00".
                formatted = "0." + String.format("%0" + amtDecimals + "d", 0);
            } else {
                formatted = "0";
            }
            setText(formatted);
        } else if (getMode() == InputMode.AMOUNT_MANUAL_DOT) {
            setText("0");
        }

        String custBackground;
        String vectorBackground;

        // parser must not be null here. The vector background is applied after the custom one, so
        // it wins when both are given.
        custBackground = parser.getAttributeValue(ControlClassNames.sdkVersion, EDIT_CUSTOM_BG_ATTR);
        vectorBackground = parser.getAttributeValue(ControlClassNames.sdkVersion, EDIT_VECTOR_BG_ATTR);

        setBackground(custBackground);
        setBackgroundXml(vectorBackground);

        setFont(parser);

        LayoutDimensions.applyHeight(this, parser, getContext());
        LayoutDimensions.applyWidth(this, parser, getContext());
        LayoutDimensions.applyTextSize(this, parser, getContext());
    }

    @Override
    public void setId(String obj) {
        elementId = obj;
    }

    @Override
    public boolean isValid() {
        int local_min_len=0;
        int local_max_len;

        if (inputMode != InputMode.AMOUNT) {
            // With secure set this runs the encryption; a failure returns "", which makes the
            // field invalid.
            String data = getData();
            if (data.isEmpty()) {
                return false;
            }
            // Only plain numbers are checked for zero: text, PIN digits and encrypted (Base64)
            // data are not amounts.
            boolean numeric = inputMode == InputMode.NUM || inputMode == InputMode.AMOUNT_MANUAL_DOT;
            if (numeric && !secure && data.matches("0+")) {
                return false;
            }
            // The minimum stays 0 unless limitLength has two entries, so AMOUNT_MANUAL_DOT, whose
            // array holds only decimals, has no length bounds here.
            local_max_len = Integer.MAX_VALUE-1; // Integer max value -1
            if (limitLength != null && limitLength.length >= 2) {
                local_min_len = limitLength[0];
                local_max_len = limitLength[1];
            }
        }
        else {
            if (amountValue == 0L) {
                return false;
            }
            local_max_len = 12;
        }
        // Outside AMOUNT the length comes from the shown text, so asterisks count for PIN and a
        // typed dot counts for AMOUNT_MANUAL_DOT.
        int actualLength = inputMode == InputMode.AMOUNT
                ? String.valueOf(amountValue).length()
                : getText().length();
        return actualLength >= local_min_len && actualLength <= local_max_len;
    }

    @Override
    public String getData() {
        String raw;
        if (inputMode == InputMode.AMOUNT) {
            // A zero amount yields "", which is then neither encrypted nor valid.
            raw = (amountValue != 0L) ? String.valueOf(amountValue) : "";
        } else if (inputMode == InputMode.AMOUNT_MANUAL_DOT) {
            // The dot is removed and the fraction right-padded to the set decimals: with 2
            // decimals, "12.3" gives "1230" and "12." gives "1200".
            if (hasDecimalPoint()) {
                String digitsAfterDot = manualValue.split("\\.", 2)[1];
                String digitsBeforeDot = manualValue.split("\\.", 2)[0];
                raw = digitsBeforeDot + digitsAfterDot;
                if (digitsAfterDot.length() < limitLength[0]) {
                    int fillAfterDot = limitLength[0] - digitsAfterDot.length();
                    int newLen = raw.length() + fillAfterDot;
                    while (raw.length() < newLen) {
                        raw = raw + "0";
                    }
                }
            } else {
                // Without a dot, all digits are whole units: "12" gives "1200", and an empty value
                // gives "00", which isValid rejects when not secure.
                int currentLen = manualValue.length();
                int targetLen = currentLen + limitLength[0];
                raw = manualValue;
                while (raw.length() < targetLen) {
                    raw = raw + "0";
                }
            }
        } else if (inputMode == InputMode.PIN) {
            raw = pinValue;
        } else if (inputMode == InputMode.TEXT) {
            raw = textValue;
        } else if (inputMode == InputMode.NUM) {
            raw = numValue;
        } else {
            raw = "";
        }
        CryptoBuffer cryptoBuffer = new CryptoBuffer(raw);
        if (secure && !cryptoBuffer.isEmpty()) {
            try {
                cryptoBuffer.encrypt().padToBlock().base64Encode();
            } catch (CryptoDeviceException e) {
                e.printStackTrace();
                return "";
            }
        }
        // The bytes are decoded with the platform default charset.
        return new String(cryptoBuffer.getData());
    }

    public DotMode getAmountMode() {
        return amountMode;
    }

    public void setAmountMode(DotMode amountMode) {
        this.amountMode = amountMode;
    }

    public void appendInput(String digit) {
        if (inputMode == InputMode.AMOUNT) {
            // A non-numeric digit string makes parseInt throw NumberFormatException.
            int digitValue = Integer.parseInt(digit);
            // A zero amount counts as length 1, and a typed 0 keeps the amount at 0.
            int currentLength = String.valueOf(amountValue).length();
            if (!canAppendDigit(currentLength)) {
                return;
            }
            long next = amountValue * 10 + digitValue;
            // Caps the amount at twelve nines, the largest 12-digit value.
            if (next > 999999999999L) {
                return;
            }
            amountValue = next;
            refreshAmountDisplay();
        } else if (inputMode == InputMode.AMOUNT_MANUAL_DOT) {
            boolean hasDot = hasDecimalPoint();
            if (digit.equals(".") && hasDot) {
                return;
            }
            String projected = manualValue + digit;
            // The decimal length is only counted once a dot was already present. The dot counts
            // toward the 13-character cap, so digits stay within 12.
            int projectedDecimalLen = hasDot ? projected.split("\\.", 2)[1].length() : 0;
            if ((!hasDot && projected.length() > 12) || (hasDot && projected.length() > 12 + 1)) {
                return;
            }
            // With 2 decimals, "12.34" plus "5" is refused; with 0 decimals the fraction is not
            // limited here.
            if (limitLength[0] > 0 && projectedDecimalLen > limitLength[0]) {
                return;
            }
            manualValue = manualValue + digit;
            setText(manualValue);
        } else if (inputMode == InputMode.PIN) {
            if (!canAppendDigit(pinValue.length())) {
                return;
            }
            pinValue = pinValue + digit;
            refreshPinDisplay();
        } else if (inputMode == InputMode.TEXT) {
            if (!canAppendDigit(textValue.length())) {
                return;
            }
            textValue = textValue + digit;
            setText(textValue);
        } else if (inputMode == InputMode.NUM) {
            if (!canAppendDigit(numValue.length())) {
                return;
            }
            numValue = numValue + digit;
            setText(numValue);
        }
    }

    public void deleteLast() {
        if (inputMode == InputMode.AMOUNT) {
            // Integer division drops the last digit: 1234 becomes 123, shown as 1.23 with 2
            // decimals, and 0 stays 0.
            amountValue /= 10;
            refreshAmountDisplay();
        } else if (inputMode == InputMode.AMOUNT_MANUAL_DOT) {
            if (manualValue.length() > 0) {
                manualValue = manualValue.substring(0, manualValue.length() - 1);
                setText(manualValue);
            }
        } else if (inputMode == InputMode.PIN) {
            if (pinValue.length() > 0) {
                pinValue = pinValue.substring(0, pinValue.length() - 1);
            }
            // Redrawn even when nothing was removed.
            refreshPinDisplay();
        } else if (inputMode == InputMode.TEXT) {
            if (textValue.length() > 0) {
                textValue = textValue.substring(0, textValue.length() - 1);
                setText(textValue);
            }
        } else if (inputMode == InputMode.NUM) {
            if (numValue.length() > 0) {
                numValue = numValue.substring(0, numValue.length() - 1);
                setText(numValue);
            }
        }
    }

    public void clearInput() {
        if (inputMode == InputMode.AMOUNT) {
            amountValue = 0;
            refreshAmountDisplay();
        } else if (inputMode == InputMode.TEXT) {
            return;
        } else if (inputMode == InputMode.AMOUNT_MANUAL_DOT) {
            manualValue = "";
            setText(manualValue);
        } else if (inputMode == InputMode.PIN) {
            pinValue = "";
            refreshPinDisplay();
        } else if (inputMode == InputMode.NUM) {
            numValue = "";
            setText(numValue);
        }
    }

    /**
     * Switching mode neither clears other modes' values nor redraws the text.
     */
    public void setMode(InputMode img) {
        this.inputMode = img;
    }

    public InputMode getMode() {
        return inputMode;
    }
}
