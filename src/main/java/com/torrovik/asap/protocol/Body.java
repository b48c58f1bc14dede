/*
 * Models the body of an ASAP message as a flat list of fields for Jackson XML mapping. Wrapping is
 * turned off, so each Field becomes its own FLD element directly inside the body. Each FLD carries
 * code, fmt, name and desc as attributes and the value as CDATA text. FieldsSerializer builds
 * these lists and FieldsDeserializer reads them back into annotated objects.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class Body {
    @JacksonXmlProperty(localName = "FLD")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Field> fields;

    /**
     * Jackson needs this constructor when reading XML. It leaves fields null, which
     * FieldsDeserializer reports as an error.
     */
    public Body() {
    }

    public Body(List<Field> fields) {
        this.fields = fields;
    }

    public List<Field> getFields() {
        return fields;
    }

    public static class Field {
        @JacksonXmlProperty(isAttribute = true, localName = "code")
        private int code;
        @JacksonXmlProperty(isAttribute = true, localName = "fmt")
        private Format format;
        @JacksonXmlProperty(isAttribute = true, localName = "name")
        private String name;
        @JacksonXmlProperty(isAttribute = true, localName = "desc")
        private String description;
        /**
         * Holds every value as text, whatever the fmt attribute says; FieldsDeserializer does the
         * numeric parsing later.
         */
        @JacksonXmlCData
        private String data;

        public Field() {
        }

        public Field(int code, Format format, String name, String description, String data) {
            this.code = code;
            this.format = format;
            this.name = name;
            this.description = description;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        public Format getFormat() {
            return format;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getData() {
            return data;
        }
    }
}
