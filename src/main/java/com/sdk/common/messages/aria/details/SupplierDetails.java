/*
 * Pairs a SUPPLIER string with a LISTS list of UpdateRecord entries, both settable. The copy
 * constructor, used by copy(), takes the list by reference, so the copy and its source share it
 * until one calls setLists.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.UpdateRecord;

import java.util.List;

public class SupplierDetails extends BaseDetails{

    @SerializedName("SUPPLIER")
    @Expose
    private String supplier;

    @SerializedName("LISTS")
    @Expose
    private List<UpdateRecord> lists;

    /**
     * Leaves supplier, lists and the base fields null.
     */
    public SupplierDetails(){}

    public SupplierDetails(SupplierDetails other){
        super(other);
        this.supplier = other.supplier;
        this.lists = other.lists;
    }

    @Override
    public BaseDetails copy() {
        return new SupplierDetails(this);
    }

    public String getSupplier() {
        return supplier;
    }

    public List<UpdateRecord> getLists() {
        return lists;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public void setLists(List<UpdateRecord> lists) {
        this.lists = lists;
    }
}
