/*
 * Collects the fully qualified names of the custom control classes, plus namespace, package and
 * file-name strings, that layout parsing code matches against. OptionsAdapter compares XML tag
 * names with these class names and reads the id attribute under platformName. LayoutDimensions
 * reads its dimension attributes under sdkVersion and resolves them in svgResourcePackage. Every
 * value is computed once, when the class is first used, so the ResourceConfig calls run at that
 * moment.
 */
package com.sdk.common.ui;

import com.torrovik.cardterminal.ui.controls.ActionbarMenuButton;
import com.torrovik.cardterminal.ui.controls.BottomBarSerialNumberTextView;
import com.torrovik.cardterminal.ui.controls.DynamicAnimatedRelativeLayout;
import com.torrovik.cardterminal.ui.controls.DynamicButton;
import com.torrovik.cardterminal.ui.controls.DynamicEditableTextView;
import com.torrovik.cardterminal.ui.controls.DynamicImageButton;
import com.torrovik.cardterminal.ui.controls.DynamicImageView;
import com.torrovik.cardterminal.ui.controls.DynamicListView;
import com.torrovik.cardterminal.ui.controls.DynamicProgressBar;
import com.torrovik.cardterminal.ui.controls.DynamicTextView;
import com.torrovik.cardterminal.ui.controls.DynamicalEditText;
import com.torrovik.cardterminal.ui.controls.PinpadBackDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadCancelDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadNumericDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadSuccessDynamicButton;
import com.sdk.common.ResourceConfig;

import java.util.HashSet;

/**
 *
 * Clase para validar identificadores de clase de los controles que requieren binding.
 *
 */

public class ControlClassNames {

    /**
     * Namespace that OptionsAdapter passes to getAttributeValue when it reads a control's id
     * attribute.
     */
    public static final String platformName = ResourceConfig.getAndroidNamespace();
    /**
     * Holds ResourceConfig's app namespace, which LayoutDimensions passes as the namespace when it
     * reads dimen_* attributes.
     */
    public static final String sdkVersion = ResourceConfig.getAppNamespace();
    /**
     * The resource name followed by ":id/", so a resource name of "res" gives "res:id/".
     */
    public static final String idResourcePrefix = ResourceConfig.getResourceName() + ":id/";

    /**
     * getCanonicalName returns the dotted, fully qualified name. Layout XML must therefore use
     * that full name as the element tag for the string comparisons in OptionsAdapter to match.
     */
    public static final String dynamicButtonClassName = DynamicButton.class.getCanonicalName();
    public static final String dynamicImageButtonClassName = DynamicImageButton.class.getCanonicalName();
    public static final String pinpadBackButtonClassName = PinpadBackDynamicButton.class.getCanonicalName();
    public static final String pinpadCancelButtonClassName = PinpadCancelDynamicButton.class.getCanonicalName();
    public static final String pinpadSuccessButtonClassName = PinpadSuccessDynamicButton.class.getCanonicalName();
    public static final String pinpadNumericButtonClassName = PinpadNumericDynamicButton.class.getCanonicalName();

    public static final String bottomBarSerialNumberClassName = BottomBarSerialNumberTextView.class.getCanonicalName();
    public static final String actionbarMenuButtonClassName = ActionbarMenuButton.class.getCanonicalName();
    public static final String dynamicProgressBarClassName = DynamicProgressBar.class.getCanonicalName();
    public static final String dynamicAnimatedLayoutClassName = DynamicAnimatedRelativeLayout.class.getCanonicalName();

    public static final String dynamicTextViewClassName = DynamicTextView.class.getCanonicalName();
    public static final String dynamicEditTextClassName = DynamicalEditText.class.getCanonicalName();
    public static final String dynamicImageViewClassName = DynamicImageView.class.getCanonicalName();
    public static final String dynamicEditableTextViewClassName = DynamicEditableTextView.class.getCanonicalName();
    public static final String dynamicListViewClassName = DynamicListView.class.getCanonicalName();
    /**
     * Package in which OptionsAdapter looks up its row layout; it is the same value that starts
     * idResourcePrefix.
     */
    public static final String resourcePackage = ResourceConfig.getResourceName();
    /**
     * Package that LayoutDimensions.readDimension searches when it resolves dimen names.
     */
    public static final String svgResourcePackage = "com.torrovik.svg_res";
    public static final String layoutsApkName = "layouts.apk";
    public static final String drawablesApkName = "drawables.apk";

    /**
     * Set of canonical names meant for contains checks. It holds 15 names, including the progress
     * bar and animated layout classes, so membership is not limited to buttons.
     */
    public static HashSet<String> clickableControlClasses = new HashSet<>();

    static {
        // Static initializers run in textual order, so this block sees the constants above already
        // assigned. Placed above them, it would add nulls instead.
        clickableControlClasses.add(dynamicButtonClassName);
        clickableControlClasses.add(dynamicImageButtonClassName);
        clickableControlClasses.add(pinpadNumericButtonClassName);
        clickableControlClasses.add(pinpadBackButtonClassName);
        clickableControlClasses.add(pinpadCancelButtonClassName);
        clickableControlClasses.add(pinpadSuccessButtonClassName);
        clickableControlClasses.add(dynamicTextViewClassName);
        clickableControlClasses.add(dynamicEditTextClassName);
        clickableControlClasses.add(dynamicImageViewClassName);
        clickableControlClasses.add(dynamicEditableTextViewClassName);
        clickableControlClasses.add(dynamicListViewClassName);
        clickableControlClasses.add(bottomBarSerialNumberClassName);
        clickableControlClasses.add(actionbarMenuButtonClassName);
        clickableControlClasses.add(dynamicProgressBarClassName);
        clickableControlClasses.add(dynamicAnimatedLayoutClassName);
    }

}
