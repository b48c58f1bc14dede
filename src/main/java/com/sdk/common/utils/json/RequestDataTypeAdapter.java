/*
 * Makes Gson write null entries for maps and array lists even when the Gson instance otherwise
 * drops nulls. FACTORY wraps the adapter Gson would have used for a matching type; the wrapper
 * forces null output while writing and only delegates when reading.
 */
package com.sdk.common.utils.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class RequestDataTypeAdapter<T> extends TypeAdapter<T> {
    public static TypeAdapterFactory FACTORY = new CommandsTypeAdapterFactory();

    private TypeAdapter<T> delegate;

    public RequestDataTypeAdapter(TypeAdapter<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        boolean oldSerializeNulls = out.getSerializeNulls();
        // Null output is switched on only while this value is written, and finally restores the
        // caller's setting even if delegate.write throws.
        out.setSerializeNulls(true);
        try {
            delegate.write(out, value);
        } finally {
            out.setSerializeNulls(oldSerializeNulls);
        }
    }

    @Override
    public T read(JsonReader in) throws IOException {
        return delegate.read(in);
    }

    public static class CommandsTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson,
                                         TypeToken<T> type) {

            // Only these exact raw types match; a HashMap or LinkedList gets null back here and
            // keeps Gson's usual adapter.
            if (type.getRawType() != Map.class
                    && type.getRawType() != TreeMap.class
                    && type.getRawType() != LinkedTreeMap.class
                    && type.getRawType() != ArrayList.class) {
                return null;
            }
            // getDelegateAdapter skips this factory, so the wrapped adapter is not another
            // RequestDataTypeAdapter.
            TypeAdapter<T> delegate = (TypeAdapter<T>) gson.getDelegateAdapter(this, type);
            return new RequestDataTypeAdapter<T>(delegate);
        }
    }
}
