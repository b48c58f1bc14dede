/*
 * Reads optional height, width and text-size attributes from a layout XML element and applies them
 * to views in pixels. readDimension returns -1 when the attribute is absent, and the apply methods
 * then leave the view unchanged.
 */
package com.sdk.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.sdk.common.ui.resources.ResourcesManager;

/**
 * Helper class que lee información sobre dimensiones de los drawables
 *
 */

public class LayoutDimensions {
    //dimessions atributes

    public enum DimensionAttribute {HEIGHT("dimen_heights"),
        WIDTH("dimen_width"),
        TEXT_SIZE("dimen_textSize");

        /**
         * Local XML attribute name read for this dimension; for example, TEXT_SIZE reads
         * dimen_textSize.
         */
        private final String value;

        DimensionAttribute(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public static float readDimension(DimensionAttribute attr, XmlResourceParser parser,
                                      Resources resources) {
        String dimName;
        float dimValue = -1;
        // The attribute holds a dimen resource name, not a number. If the name is unknown,
        // getIdentifier returns 0 and getDimension throws Resources.NotFoundException instead of
        // returning -1.
        if ( null != (dimName = parser.getAttributeValue(ControlClassNames.sdkVersion, attr.value()))) {
            int id = resources.getIdentifier(dimName, "dimen", ControlClassNames.svgResourcePackage);
            dimValue = resources.getDimension(id);
        }
        return dimValue;
    }

    public static float readDimension(DimensionAttribute attr, XmlResourceParser parser, Context context) {
        // Uses ResourcesManager's DRAWABLE resources, so the dimen must be defined there.
        Resources resources = ResourcesManager.getInstance(context).getResources(ResourcesManager.ResourceType.DRAWABLE);
        return readDimension(attr, parser, resources);
    }

    public static void applyTextSize(TextView textView, XmlResourceParser parser, Context context) {
        float textSize;
        if ( (textSize = readDimension(DimensionAttribute.TEXT_SIZE, parser, context)) >= 0) {
            // getDimension already converts to pixels, hence COMPLEX_UNIT_PX. A value of 0 still
            // passes the >= 0 test and is applied.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    public static void applyHeight(View view, XmlResourceParser parser, Context context) {
        float height;
        if ( (height = readDimension(DimensionAttribute.HEIGHT, parser, context)) >= 0) {
            // Rounds to whole pixels, so 47.6 becomes 48. The view must already have layout params
            // here.
            view.getLayoutParams().height = Math.round(height);
        }
    }

    public static void applyWidth(View view, XmlResourceParser parser, Context context) {
        float width;
        if ( (width = readDimension(DimensionAttribute.WIDTH, parser, context)) >= 0) {
            view.getLayoutParams().width = Math.round(width);
        }
    }

}
