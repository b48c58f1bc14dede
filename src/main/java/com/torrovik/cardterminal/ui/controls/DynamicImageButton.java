package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.ControlClassNames;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.ResourceCache;
import com.sdk.common.ui.ResourceLoader;
import com.sdk.common.ui.controls.ActionTarget;
import com.sdk.common.ui.controls.ActionCallback;
import com.sdk.common.ui.controls.ControlConfigurable;
import com.sdk.common.ui.resources.ResourcesManager;

/**
 * A custom ImageButton that dynamically configures itself from XML attributes.
 * <p>
 * This button supports external background and icon resources that can be
 * defined directly from the XML configuration file. It also automatically
 * changes images on touch events (pressed and released states) and supports
 * click actions with a result code read from XML.
 * </p>
 *
 * <p>Main features:</p>
 * <ul>
 *     <li>Dynamic background and icon loading from drawable resources</li>
 *     <li>Touch feedback with pressed state changes</li>
 *     <li>Click handling via {@link ActionCallback}</li>
 *     <li>Optional height adjustment using XML attributes</li>
 * </ul>
 *
 * <p>Implements:</p>
 * <ul>
 *     <li>{@link ControlConfigurable} — for configuration from XML</li>
 *     <li>{@link ActionTarget} — for handling actions</li>
 * </ul>
 *
 * @see AppCompatImageButton
 * @see ControlConfigurable
 * @see ActionTarget
 */
public class DynamicImageButton extends AppCompatImageButton implements ControlConfigurable, ActionTarget {

    /** Supported button types: BUTTON or STATIC */
    private static final String BUTTON_TYPE = "BUTTON";
    private static final String STATIC_TYPE = "STATIC";

    /** Attribute identifiers for external drawable resources */
    private static final String VECTOR_BG_ATTR = "button_external_vectorBG";
    private static final String SELECTED_VECTOR_BG_ATTR = "button_external_selected_vectorBG";
    private static final String VECTOR_ICON_ATTR = "button_external_vectorIcon";
    private static final String SELECTED_VECTOR_ICON_ATTR = "button_external_selected_vectorIcon";
    private static final String CLICK_CODE_ATTR = "button_click_code";

    /** Identifier of the control assigned during configuration */
    protected String controlId;

    /** Action associated with this button */
    protected ActionCallback action;

    /** Cached drawable resources used for loading icons */
    private Resources drawableResources = null;

    /** Constructors */
    public DynamicImageButton(Context context) {
        super(context);
    }

    public DynamicImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // --------------------------
    // UI and click configuration
    // --------------------------

    /**
     * Applies click listener and optional height configuration using XML attributes.
     *
     * @param parser XML resource parser containing attribute data.
     */
    private void applyClickAndSize(XmlResourceParser parser) {
        float height;
        // The click code is read once here and captured by the listener, so later changes to the
        // parser do not affect it. It is null when the attribute is absent, and it is passed as
        // the third FormResult field after two empty strings.
        String click_code = parser.getAttributeValue(
                ControlClassNames.sdkVersion,
                CLICK_CODE_ATTR
        );

        setOnClickListener(v -> {
            // The action field is read at click time, so a setAction call made after configuration
            // still takes effect. With no action set, a click does nothing.
            if (action != null) {
                action.onAction(new FormResult("", "", click_code));
            }
        });

        // Configure height if specified
        if ((height = getDimenAttr("dimen_heights", parser)) >= 0) {
            // getDimenAttr returns -1 when the attribute is absent, so 0 is still applied as a
            // real height. The value is rounded to whole pixels, for example 47.6f becomes 48.
            // This relies on layout params already being assigned when configuration runs.
            getLayoutParams().height = Math.round(height);
        }
    }

    // --------------------------
    // Button background and icon
    // --------------------------

    /**
     * Loads and sets the button background from a drawable resource name.
     *
     * @param backgroud Drawable resource name.
     */
    private void setBackground(String backgroud) {
        // A null name means the attribute was absent, and the current background is kept.
        if (backgroud == null) {
            return;
        }
        setBackground(loadDrawable(backgroud));
    }

    /**
     * Loads and sets the image icon from a drawable resource name.
     *
     * @param icon Drawable resource name.
     */
    private void setIcon(String icon) {
        if (icon == null) {
            return;
        }
        setImageDrawable(loadDrawable(icon));
    }

    /**
     * Loads a drawable from the resources cache or from the configuration resource manager
     * using the provided resource name.
     *
     * @param name Name of the drawable resource.
     * @return Loaded {@link Drawable} object.
     */
    private Drawable loadDrawable(String name){
        Drawable drawable;
        // The cache is shared and keyed by resource name. The first button to load a name stores
        // the result, and later controls using the same name get their own copy of it back.
        if (ResourceCache.getInstance().hasDrawable(name)){
            drawable = ResourceCache.getInstance().getDrawable(name);
        } else {
            drawable = ResourceLoader.loadDrawable(getDrawableResources(), name, "com.torrovik.svg_res");
            ResourceCache.getInstance().putDrawable(name, drawable);
        }
        return drawable;
    }

    // --------------------------
    // Resource helpers
    // --------------------------

    /**
     * Retrieves a dimension value from an XML attribute.
     *
     * @param attr   Attribute name pointing to a resource dimension.
     * @param parser XML parser providing attribute values.
     * @return Resolved dimension in pixels, or -1 if not found.
     */
    private float getDimenAttr(String attr, XmlResourceParser parser) {
        float dimen;
        String dimenRes;
        // The attribute holds a resource name, not an id. It is resolved by getIdentifier against
        // the com.torrovik.svg_res package of the drawable Resources.
        if ((dimenRes = parser.getAttributeValue(ControlClassNames.sdkVersion, attr)) != null) {
            Resources res = getDrawableResources();
            dimen = res.getDimension(res.getIdentifier(dimenRes, "dimen", "com.torrovik.svg_res"));
            return dimen;
        }
        return -1;
    }

    /**
     * Retrieves cached drawable resources or initializes them from the active resource manager.
     *
     * @return {@link Resources} instance containing drawable assets.
     */
    private Resources getDrawableResources() {
        // This is resolved lazily on first use and reused for every later lookup from this button.
        if (drawableResources == null) {
            drawableResources = ResourcesManager.getInstance(getContext()).getResources(ResourcesManager.ResourceType.DRAWABLE);
        }
        return drawableResources;
    }

    // --------------------------
    // ControlConfigurable interface
    // --------------------------

    @Override
    public void setAction(ActionCallback action) {
        this.action = action;
    }

    @Override
    public void setId(String id) {
        this.controlId = id;
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option option) {
        /* Hide for not used types  */
        if (option == null || BUTTON_TYPE.equals(option.getControlType()) || STATIC_TYPE.equals(option.getControlType())){
            applyExternalIcons(parser);
            applyClickAndSize(parser);
        } else {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Configures the button icons and background using external drawable resources
     * defined in XML attributes. Also adds a touch listener to handle pressed and released states.
     *
     * @param parser XML parser providing attribute values.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void applyExternalIcons(XmlResourceParser parser) {
        String vectorIcon;
        String vectorSelectedIcon;
        String vectorBG;
        String vectorSelectedBG;

        // Read external resource references from XML
        vectorIcon = parser.getAttributeValue(ControlClassNames.sdkVersion, VECTOR_ICON_ATTR);
        vectorSelectedIcon = parser.getAttributeValue(ControlClassNames.sdkVersion, SELECTED_VECTOR_ICON_ATTR);

        vectorBG = parser.getAttributeValue(ControlClassNames.sdkVersion, VECTOR_BG_ATTR);
        vectorSelectedBG = parser.getAttributeValue(ControlClassNames.sdkVersion, SELECTED_VECTOR_BG_ATTR);

        // Set initial state
        setBackground(vectorBG);
        setIcon(vectorIcon);

        // Apply touch behavior for pressed and released states
        setOnTouchListener((view, event) -> {
            // Only DOWN, UP and CANCEL are handled; MOVE and other actions leave the current images as
            // they are. If a selected attribute is absent, the null guard in setBackground/setIcon
            // keeps the normal image while pressed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setBackground(vectorSelectedBG);
                    setIcon(vectorSelectedIcon);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setBackground(vectorBG);
                    setIcon(vectorIcon);
                    break;
            }
            // Returning false leaves the event unconsumed, so the default handling still runs and
            // the click listener still fires.
            return false;
        });
    }
}
