/*
 * Copies the fields of a parsed ASAP message into a new object of a requested class. Each body
 * field is matched to a member by the code in that member's ASAPField annotation. deserialize
 * builds the object, fillFields finds the target member, and validateAndSet converts the text to
 * the member's type. Body fields with no matching code, and members of unhandled types, are
 * skipped without error.
 */
package com.torrovik.asap.protocol;

import androidx.annotation.NonNull;

import com.torrovik.asap.error.AsapException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldsDeserializer {
    /**
     * Scans only the object's own class and its direct superclass, so members declared higher up
     * are never filled. If two members carry the same code, the first one in the list wins because
     * of the break.
     */
    private <T> void fillFields(List<Body.Field> asapFields, T obj) throws IllegalAccessException {
        for (Body.Field asapField : asapFields) {
            ArrayList<java.lang.reflect.Field> fields = new ArrayList<>(Arrays.asList(obj.getClass().getDeclaredFields()));
            if (obj.getClass().getSuperclass() != null && obj.getClass().getSuperclass().getDeclaredFields() != null) {
                fields.addAll(Arrays.asList(obj.getClass().getSuperclass().getDeclaredFields()));
            }
            for (java.lang.reflect.Field field : fields) {
                // Lets private members be written; it runs on every member scanned, not only on
                // matches.
                field.setAccessible(true);
                if (field.isAnnotationPresent(ASAPField.class) &&
                        field.getAnnotation(ASAPField.class).fieldCode() == asapField.getCode()) {
                    validateAndSet(asapField, field, obj);
                    break;
                }
            }
        }
    }

    /**
     * A String member takes the data as is, even when it is null. Numeric members keep their prior
     * value when the data is null, empty or unparsable. For example, "1500" sets an int member to
     * 1500, while "12.5" throws NumberFormatException, which is caught and leaves the member
     * unchanged.
     */
    private <T> void validateAndSet(Body.Field asapField, java.lang.reflect.Field objField, T obj) throws IllegalAccessException {
        if (objField.getType() == String.class) {
            objField.set(obj, asapField.getData());
        } else if (objField.getType() == double.class) {
            try {
                if (asapField.getData() != null && !asapField.getData().isEmpty()) {
                    objField.set(obj, Double.parseDouble(asapField.getData()));
                }
            } catch (Exception e) {
                // unparsable values leave the field unchanged
            }
        } else if (objField.getType() == int.class || objField.getType() == Integer.class) {
            try {
                if (asapField.getData() != null && !asapField.getData().isEmpty()) {
                    objField.set(obj, Integer.parseInt(asapField.getData()));
                }
            } catch (Exception e) {
                // unparsable values leave the field unchanged
            }
        } else if (objField.getType() == long.class || objField.getType() == Long.class) {
            try {
                if (asapField.getData() != null && !asapField.getData().isEmpty()) {
                    objField.set(obj, Long.parseLong(asapField.getData()));
                }
            } catch (Exception e) {
                // unparsable values leave the field unchanged
            }
        }
    }

    @NonNull
    public <T> T deserialize(Wrapper wrapper, Class<T> clazz) throws AsapException {
        if (wrapper != null && wrapper.getBody() != null) {
            T obj;
            try {
                Constructor<T> declaredConstructor = clazz.getDeclaredConstructor();
                // Allows a private constructor to be used.
                declaredConstructor.setAccessible(true);
                obj = declaredConstructor.newInstance();
            } catch (Exception e) {
                throw new AsapException("Cannot create object " + clazz.getCanonicalName());
            }
            List<Body.Field> fields = wrapper.getBody().getFields();
            if (fields != null) {
                try {
                    fillFields(fields, obj);
                } catch (IllegalAccessException e) {
                    throw new AsapException("Cannot set value to field");
                }
                return  obj;
            } else {
                throw new AsapException("Wrapper body fields empty");
            }
        } else {
            throw new AsapException("Wrapper is null or body is null");
        }
    }
}
