package com.tormerix.packet8583.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one configuration level, by field number ("0" message type, "1" bitmap, "2".."128"),
 * in configuration order.
 */
public class IsoPackage implements Iterable<IsoField> {
    private final Map<String, IsoField> fields = new LinkedHashMap<String, IsoField>();

    public void addIsoField(IsoField isoField) {
        fields.put(isoField.getId(), isoField);
    }

    /** The field configured under this number, or null. */
    public IsoField getIsoField(String id) {
        return fields.get(id);
    }

    @Override
    public Iterator<IsoField> iterator() {
        return fields.values().iterator();
    }

    /** The fields that hold a value, as {id=value, ...}. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (IsoField field : fields.values()) {
            if (field.hasValue()) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(field);
            }
        }
        return sb.append('}').toString();
    }
}
