package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.ControlClassNames;
import com.sdk.common.ui.LayoutDimensions;
import com.sdk.common.ui.ResourceCache;
import com.sdk.common.ui.controls.ControlConfigurable;
import com.sdk.common.utils.FilesUtils;

import java.util.List;

/**
 * A custom TextView that dynamically updates its text, font, and spans based on
 * translation and XML configuration options.
 * <p>
 * Supports:
 * <ul>
 *     <li>Placeholder replacement with {@link Option.Params}</li>
 *     <li>Spannable text with bold lines</li>
 *     <li>Dynamic font loading from configuration files</li>
 *     <li>Translation integration</li>
 * </ul>
 * </p>
 *
 * <p>Implements {@link ControlConfigurable} to allow configuration via XML attributes and dynamic option parameters.</p>
 *
 * @see com.torrovik.cardterminal.ui.controls.DynamicTextView.LineStyle
 */
public class DynamicTextView extends AppCompatTextView implements ControlConfigurable {

    /** Control identifier */
    protected String controlId;

    /** XML attribute naming a custom font file in the configuration files */
    private static final String CUSTOM_FONT_ATTR = "text_font_custom";

    /**
     * Enum defining the supported line styles for spannable text.
     */
    enum LineStyle {
        NORMAL, BOLD, IMAGE, IMAGE_BASE64
    }

    public DynamicTextView(Context context) {
        super(context);
    }

    public DynamicTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the font of the TextView from a configured file.
     *
     * @param parser XML parser to read the font attribute.
     */
    private void setFont(XmlResourceParser parser){
        String fontPath;
        Typeface typeface;
        if (parser == null){
            return;
        }
        if (((fontPath = parser.getAttributeValue(ControlClassNames.sdkVersion, CUSTOM_FONT_ATTR)) != null) &&
                (!fontPath.isEmpty())){
            if (ResourceCache.getInstance().hasTypeface(fontPath)){
                // The current typeface's style is kept, so a bold or italic view stays bold or
                // italic with the new font family.
                setTypeface(ResourceCache.getInstance().getTypeface(fontPath), getTypeface().getStyle());
            } else {
                // The font name is resolved inside the "conffiles" directory of the configuration
                // files.
                typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", fontPath));
                ResourceCache.getInstance().putTypeface(fontPath, typeface);
                if (typeface != null) {
                    setTypeface(typeface, getTypeface().getStyle());
                }
            }
        }
    }

    /**
     * Builds a {@link Spannable} from plain text with support for inline styles.
     * <p>
     * Lines starting with specific characters are handled differently:
     * <ul>
     *     <li>'#', '!', '&' → bold</li>
     *     <li>'~', '$' → image lines; only the line break is added</li>
     * </ul>
     * Empty lines are skipped.
     * </p>
     *
     * @param text The input text to convert.
     * @return Spannable with applied styles.
     */
    private Spannable buildStyledText(String text) {
        final String LS = "\r\n";

        // Split text into lines
        String[] lines = text.split(LS, -1);
        SpannableStringBuilder spannable = new SpannableStringBuilder();

        for (String line : lines) {
            // start is captured before appending so that the bold span covers only this line's
            // text.
            int start = spannable.length();

            // Skipped lines get no line break either, so runs of blank lines collapse completely.
            if (line.isEmpty()) continue; // Skip empty lines

            LineStyle type = parseLineStyle(line);

            switch (type) {
                case BOLD:
                    // The marker character is dropped; for example, "#Total" becomes a bold
                    // "Total".
                    line = line.substring(1); // Remove style character
                    spannable.append(line);
                    spannable.setSpan(
                            new StyleSpan(Typeface.BOLD),
                            start,
                            start + line.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case NORMAL:
                    spannable.append(line);
                    break;
                // IMAGE and IMAGE_BASE64 lines contribute no text, only the line break appended
                // below.
                default:
                    break;
            }
            // Every kept line, including the last, ends with CRLF.
            spannable.append(LS); // Add line break
        }

        return spannable;
    }

    /**
     * Determines the {@link LineStyle} based on the first character of the line.
     *
     * @param line Line text to parse.
     * @return Corresponding LineStyle.
     */
    private LineStyle parseLineStyle(String line) {
        // The caller must pass a non-empty line; buildStyledText skips empty ones before this
        // call.
        switch (line.charAt(0)) {
            case '!':
            case '#':
            case '&':
                return LineStyle.BOLD;
            case '~':
                return LineStyle.IMAGE;
            case '$':
                return LineStyle.IMAGE_BASE64;
            default:
                return LineStyle.NORMAL;
        }
    }

    @Override
    public void setId(String id) {
        this.controlId = id;
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option option) {
        String text;
        String newText;
        List<Option.Params> params;
        boolean useSpannable = false;

        // The view's current text is used as the translation key.
        text = Translator.getInstance().get(getText().toString());

        // Retrieve configuration params if available
        params = (option != null) ? option.getParams() : null;

        if ((params != null) && (!params.isEmpty()) && (text.length() != 0) && (text.contains("%"))) {
            for (Option.Params param : params){
                if ((param.getParamId() != null) && (param.getValue() != null)){
                    // Each "%ID" placeholder is replaced with its value; for example, "Sum %AMT"
                    // with AMT=12.50 gives "Sum 12.50". The flag is set once a CHECK_VALUE param
                    // with both an id and a value is met.
                    useSpannable |= param.getParamId().equals("CHECK_VALUE");
                    text = text.replace("%" + param.getParamId(), param.getValue());
                }
            }
        }
        // Empty text hides the view with GONE and skips the font, but the text size is still
        // applied. Below, "50%% off" becomes "50% off", and text left with an unresolved "%NAME"
        // and no "%%" is cleared to "".
        if (text.isEmpty()){
            setVisibility(GONE);
        } else {
            // Clear text with unresolved placeholders, otherwise unescape "%%" to "%"
            newText = (text.contains("%") && !text.contains("%%")) ? "" : text.replace("%%", "%");
            // Apply spannable if the CHECK_VALUE parameter was applied
            if (useSpannable) {
                setText(buildStyledText(newText));
            } else {
                setText(newText);
            }
            setFont(parser);
        }
        // Apply text size from layout dimensions
        LayoutDimensions.applyTextSize(this, parser, getContext());
    }
}
