package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.ControlClassNames;
import com.sdk.common.ui.ResourceLoader;
import com.sdk.common.ui.controls.ControlConfigurable;
import com.sdk.common.ui.resources.ResourcesManager;

/**
 * A custom progress indicator view that displays a rotating animation using either
 * a custom image or a vector drawable defined through XML attributes.
 * <p>
 * This view fades in smoothly, applies a continuous rotation animation,
 * and supports dynamic resource loading from external configuration or vector assets.
 * </p>
 *
 * <p>Main features:</p>
 * <ul>
 *     <li>Supports both bitmap and vector-based progress indicators</li>
 *     <li>Smooth alpha fade-in transition</li>
 *     <li>Continuous rotation animation</li>
 *     <li>Dynamic resource loading via configuration attributes</li>
 * </ul>
 *
 * <p>Implements:</p>
 * <ul>
 *     <li>{@link ControlConfigurable} — for XML-based configuration</li>
 * </ul>
 *
 * @see AppCompatImageView
 * @see ControlConfigurable
 * @see ResourceLoader
 */
public class DynamicProgressBar extends AppCompatImageView implements ControlConfigurable {

    /** XML attribute key for custom progress image */
    private static final String CUSTOM_PROGRESS_ATTR = "image_external_customProgress";

    /** XML attribute key for vector progress drawable */
    private static final String VECTOR_PROGRESS_ATTR = "image_external_vectorProgress";

    /** Control identifier */
    protected String controlId;

    // --------------------------
    // Constructors
    // --------------------------

    public DynamicProgressBar(Context context) {
        super(context);
    }

    public DynamicProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        this.controlId = id;
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option option) {
        // Alpha is zeroed first so that the fade-in below starts fully transparent and then rises
        // to 1 over 250 ms.
        setAlpha(0f);
        String customProgress;
        String vectorProgress;
        Bitmap bitmapProgress;
        Drawable vectorDrawableProgress;

        Animation rotate;

        // Retrieve configuration attributes from XML
        customProgress = parser.getAttributeValue(ControlClassNames.sdkVersion, CUSTOM_PROGRESS_ATTR);
        vectorProgress = parser.getAttributeValue(ControlClassNames.sdkVersion, VECTOR_PROGRESS_ATTR);

        // Load custom image if specified
        if (customProgress != null) {
            // decodeFile returns null for a missing or undecodable file, and setting a null bitmap
            // leaves the view with no image.
            bitmapProgress = BitmapFactory.decodeFile(ResourceLoader.getConfFilePath(getContext(),customProgress));
            setImageBitmap(bitmapProgress);
        }

        // Load vector progress drawable if specified
        if (vectorProgress != null) {
                // The vector is applied after the bitmap, so when both attributes are present the
                // vector replaces it.
                vectorDrawableProgress = ResourceLoader.loadDrawable(ResourcesManager.getInstance(getContext()).getResources(ResourcesManager.ResourceType.DRAWABLE), vectorProgress, "com.torrovik.svg_res");
                setImageDrawable(vectorDrawableProgress);
        }

        // Smooth fade-in animation
        animate()
                .alpha(1f)
                .setDuration(250)
                .start();

        // Setup continuous rotation animation
        rotate = new RotateAnimation(
                0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        // A linear interpolator keeps the speed constant, with no easing at the 360-to-0 wrap. The
        // pivot is the view's center at 0.5/0.5.
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        // Each turn takes 800 ms, which is 75 turns per minute, repeating until the animation is
        // cleared.
        rotate.setDuration(800);

        // The rotation starts even when no image was loaded.
        startAnimation(rotate);
    }
}
