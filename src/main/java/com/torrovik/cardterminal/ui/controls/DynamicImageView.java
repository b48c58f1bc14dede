package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.ControlClassNames;
import com.sdk.common.ui.ResourceCache;
import com.sdk.common.ui.ResourceLoader;
import com.sdk.common.ui.controls.ControlConfigurable;
import com.sdk.common.ui.resources.ResourcesManager;

import java.util.List;

import org.bouncycastle.util.encoders.Base64;

/**
 * A custom ImageView that supports dynamic configuration through XML attributes.
 * <p>
 * This view can load images or vector backgrounds from external resources or
 * custom paths, including:
 * <ul>
 *   <li>File-based images</li>
 *   <li>Base64-encoded PNG images</li>
 *   <li>Vector drawables defined via external resource names</li>
 * </ul>
 *
 * <p>Implements {@link ControlConfigurable} to allow configuration from XML layouts.</p>
 *
 * @see AppCompatImageView
 * @see ControlConfigurable
 */
public class DynamicImageView extends AppCompatImageView implements ControlConfigurable {

    /** Control identifier */
    protected String controlId;

    // --------------------------
    // Attribute identifiers used in XML configuration
    // --------------------------

    /** XML flag identifying PNG-based control type */
    private static final String PNG_TYPE = "PNG";

    /** XML flag identifying file-based control type */
    private static final String FILE_TYPE = "FILE";

    /** XML attribute key for a custom image file path */
    private static final String CUSTOM_IMAGE_ATTR = "image_external_customImage";

    /** XML attribute key for a vector drawable reference */
    private static final String VECTOR_IMAGE_ATTR = "image_external_vectorImage";

    // --------------------------
    // Constructors
    // --------------------------

    public DynamicImageView(Context context) {
        super(context);
    }

    public DynamicImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // --------------------------
    // Image and background loading
    // --------------------------

    /**
     * Loads an image from a configuration file, using the bitmap cache when possible.
     *
     * @param filename The name of the image file.
     * @return {@code true} if the image was successfully loaded; {@code false} otherwise.
     */
    private boolean loadFileImage(String filename){
        Bitmap customImage;
        if (filename == null){
            return false;
        }
        // Bitmaps are cached by file name, so each file is decoded once and then shared between
        // views.
        if (ResourceCache.getInstance().hasBitmap(filename)){
            setImageBitmap(ResourceCache.getInstance().getBitmap(filename));
            return true;
        } else {
            // decodeFile returns null for a missing or undecodable file. In that case nothing is
            // cached, false is returned, and a later call tries the file again.
            if ((customImage = BitmapFactory.decodeFile(ResourceLoader.getConfFilePath(getContext(), filename))) != null) {
                setImageBitmap(customImage);
                ResourceCache.getInstance().putBitmap(filename, customImage);
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a vector drawable as the view background from an external resource.
     *
     * @param vectorBackground The name of the vector drawable resource.
     * @return {@code true} if the background was successfully set; {@code false} otherwise.
     */
    private boolean setVectorBackground(String vectorBackground) {
        if (vectorBackground == null) {
            return false;
        }
        if (vectorBackground == null){
            return false;
        }
        Drawable drawable;
        // This uses the same name-keyed drawable cache as DynamicImageButton, so both controls
        // share loaded drawables.
        if (ResourceCache.getInstance().hasDrawable(vectorBackground)){
            drawable = ResourceCache.getInstance().getDrawable(vectorBackground);
            setBackground(drawable);
        } else {
            drawable = ResourceLoader.loadDrawable(ResourcesManager.getInstance(getContext()).getResources(ResourcesManager.ResourceType.DRAWABLE), vectorBackground, "com.torrovik.svg_res");
            ResourceCache.getInstance().putDrawable(vectorBackground, drawable);
            setBackground(drawable);
        }
        return true;
    }

    /**
     * Decodes and sets a PNG image from a Base64-encoded string.
     *
     * @param base64 The Base64-encoded string representing a PNG image.
     * @return {@code true} if the image was successfully loaded; {@code false} otherwise.
     */
    private boolean loadBase64Image(String base64){
        if (base64 == null) {
            return false;
        }
        Bitmap bitmap;
        byte[] decodedBytes = null;
        try {
            // Malformed input makes the decoder throw. The exception is swallowed, and the null
            // check below turns it into a false return. Empty input decodes to zero bytes and also
            // fails.
            decodedBytes = Base64.decode(base64);
        } catch (Exception e) {/* Do nothing */}
        if (decodedBytes == null || decodedBytes.length == 0){
            return false;
        }
        // Unlike file images, decoded Base64 bitmaps are not cached and are decoded again on every
        // configuration.
        if ((bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length)) != null){
            setImageBitmap(bitmap);
            return true;
        }
        return false;
    }

    // --------------------------
    // ControlConfigurable interface
    // --------------------------

    @Override
    public void setId(String id) {
        this.controlId = id;
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option option) {
        String controlType;
        String base64;
        List<Option.Params> params = option != null ? option.getParams() : null;

        // Only the first param is consulted. Its id selects the source, and its value is either
        // Base64 data or a file name.
        if ((params != null) && (!params.isEmpty())){
            Option.Params param = params.get(0);
            if (param != null){
                controlType = param.getParamId();
                base64 = param.getValue();
                // Try to load a base64-encoded PNG or a file image based on control type
                if (PNG_TYPE.equals(controlType)){
                    if (loadBase64Image(base64)){
                        // Returning on success skips the XML attributes. A failed load, or any
                        // other param id, falls through to the XML sources.
                        return;
                    }
                } else if (FILE_TYPE.equals(controlType)){
                    if (loadFileImage(base64)){
                        return;
                    }
                }
            }
        }
        // The two XML sources are applied independently: the custom file sets the image and the
        // vector sets the background, so both can show at once.
        String customImage = parser.getAttributeValue(ControlClassNames.sdkVersion, CUSTOM_IMAGE_ATTR);
        String vectorImage = parser.getAttributeValue(ControlClassNames.sdkVersion, VECTOR_IMAGE_ATTR);

        /* Reads image from config file */
        loadFileImage(customImage);

        /* Reads vector image from xml settings */
        setVectorBackground(vectorImage);
    }
}
