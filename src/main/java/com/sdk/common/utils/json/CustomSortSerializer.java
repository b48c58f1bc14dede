/*
 * Writes a map as a JSON object with its keys in ascending natural order, serializing each value
 * through the context so registered adapters still apply; every key must be a String.
 */
package com.sdk.common.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.TreeSet;

public class CustomSortSerializer implements JsonSerializer<LinkedTreeMap> {
    @Override
    public JsonElement serialize(LinkedTreeMap src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        // Copying the keys into a TreeSet sorts them, so keys b, a come out as a, b.
        TreeSet treeSet = new TreeSet(src.keySet());

        Iterator iterator = treeSet.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            jsonObject.add(key, context.serialize(src.get(key)));
        }


        return jsonObject;
    }
}
