/*
 * A receipt detail with a receipt text, a template name, a copy count kept as a string and a map
 * of named fields. Only the receipt text can change after creation. getSafeFields filters the
 * field map through ShieldHelper.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.HashMap;
import java.util.Map;

public class ReceiptDetail extends BaseDetails {
    @SerializedName("RECEIPT")
    @Expose
    private String receipt;
    @SerializedName("TEMPLATE")
    @Expose
    private final String template;
    @SerializedName("FIELDS")
    @Expose
    private final Map<String, String> fields;
    @SerializedName("COPIES")
    @Expose
    private final String copies;

    public ReceiptDetail(ReceiptDetail other) {
        super(other);
        copies = other.copies;
        receipt = other.receipt;
        // The map is shared by reference with other, not copied, so a change made through either
        // instance's getFields shows in both.
        fields = other.fields;
        template = other.template;
    }

    public String getCopies() {
        return copies;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String s) {
        receipt = s;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    // Returns the fields whose values hold neither a %NAME% nor a #NAME# wrapper.
    public Map<String, String> getSafeFields() {
        // An absent map gives null rather than an empty map, so callers must check for null.
        if (fields == null) {
            return null;
        }
        // A new HashMap is built on each call, so edits to the result leave fields untouched. For
        // example, {A=1, B=%X%} gives {A=1}.
        Map<String, String> safeFields = new HashMap<>();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (!ShieldHelper.havePercents(entry.getValue()) && !ShieldHelper.haveSharp(entry.getValue()))
                safeFields.put(entry.getKey(), entry.getValue());
        }
        return safeFields;
    }

    public String getTemplate() {
        return template;
    }

    @Override
    public BaseDetails copy() {
        return new ReceiptDetail(this);
    }
}
