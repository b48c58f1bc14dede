package com.torrovik.asap.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Java field as an ASAP body field (FLD). FieldsSerializer and FieldsDeserializer read it
 * at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASAPField {
    int fieldCode();

    Format format();

    boolean isMandatory() default true;
}
