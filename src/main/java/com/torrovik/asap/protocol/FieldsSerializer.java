/*
 * Turns an object into a list of ASAP body fields by reading each ASAPField-annotated member of
 * the object's class and its direct superclass. Each annotation's format is checked against the
 * table in ASAPFieldConstants. Null values are dropped and the rest are written as text.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.ChainedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldsSerializer {
    /**
     * Throws ChainedException when the declared format differs from the registered one. This
     * includes a code with no entry, since the table then returns null.
     */
    private void validateFormat(int fieldCode, Format format) throws AsapException {
        if (format != ASAPFieldConstants.getFormat(fieldCode)) {
            throw new ChainedException(String.format("Incorrect format (%s) for field %d", format.toString(), fieldCode));
        }
    }

    private void validateValue(int fieldCode, Format format, Object value) throws AsapException {

    }

    public List<Body.Field> serialize(Object obj) throws AsapException {
        Class<?> moduleClass = obj.getClass();
        List<Body.Field> asapFields = new ArrayList<>();

        try {
            ArrayList<java.lang.reflect.Field> fields = new ArrayList<>(Arrays.asList(moduleClass.getDeclaredFields()));
            if (moduleClass.getSuperclass() != null && moduleClass.getSuperclass().getDeclaredFields() != null) {
                fields.addAll(Arrays.asList(moduleClass.getSuperclass().getDeclaredFields()));
            }
            for (java.lang.reflect.Field field : fields) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(ASAPField.class)) {
                    int fieldCode = field.getAnnotation(ASAPField.class).fieldCode();
                    Format format = field.getAnnotation(ASAPField.class).format();
                    boolean isMandatory = field.getAnnotation(ASAPField.class).isMandatory();

                    // This check runs before the null check, so a wrong format fails serialization
                    // even when the member's value is null.
                    validateFormat(fieldCode, format);

                    Object value = field.get(obj);
                    if (value != null) {
                        if (isMandatory) {
                            validateValue(fieldCode, format, value);
                        }
                    } else {
                        continue;
                    }

                    // Converts the value to text with String.valueOf. For example, an int 643
                    // under code 4 with format INT gives data "643". The Java member name is sent
                    // as the name attribute, with no description.
                    String data = String.valueOf(value);

                    asapFields.add(new Body.Field(fieldCode, format, field.getName(), null, data));
                }
            }
        } catch (IllegalAccessException e) {
            throw new ChainedException("Cannot access to field");
        }

        return asapFields;
    }
}
