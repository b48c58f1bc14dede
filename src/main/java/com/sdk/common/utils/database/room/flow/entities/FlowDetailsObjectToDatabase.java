/*
 * Holds one row of the Room table "flow", keyed by the pair of id and hash, which stores a whole
 * flow as a JSON string next to a main flag. The static factory builds a row from a FlowDetails by
 * copying its flow id and flow hash into the key columns. It then serializes the full FlowDetails
 * with Gson, keeping only fields marked @Expose and passing AbstractCommand values through the
 * custom command adapters. The other constructors and the accessors let Room and callers read or
 * set the four columns directly.
 */
package com.sdk.common.utils.database.room.flow.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.FlowDetails;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;

/**
 * The primary key is composite, so two rows may share an id as long as their hash differs, while
 * writing the same id and hash pair again targets the stored row.
 */
@Entity(tableName = "flow", primaryKeys = {"id", "hash"})
public class FlowDetailsObjectToDatabase {

    @Expose
    @SerializedName("id")
    @NonNull
    private String id;

    @Expose
    @SerializedName("hash")
    @NonNull
    private String hash;

    @Expose
    @SerializedName("main")
    private boolean isMain;
    @Expose
    @SerializedName("flow_json")
    private String flowJson;

    public FlowDetailsObjectToDatabase() {
    }

    // Copies all four fields one by one; flowJson is a String, which is immutable, so sharing the
    // reference cannot let either object change the other's JSON.
    public FlowDetailsObjectToDatabase(FlowDetailsObjectToDatabase flowDetailsObjectToDatabase) {
        this.id = flowDetailsObjectToDatabase.id;
        this.hash = flowDetailsObjectToDatabase.hash;
        this.isMain = flowDetailsObjectToDatabase.isMain;
        this.flowJson = flowDetailsObjectToDatabase.flowJson;
    }

    public FlowDetailsObjectToDatabase(@NonNull String id, @NonNull String hash, boolean isMain, String flowJson) {
        this.id = id;
        this.hash = hash;
        this.isMain = isMain;
        this.flowJson = flowJson;
    }

    // The isMain flag comes from the caller, not from flowDetails, so the same FlowDetails can be
    // stored as main or not. A new Gson instance is built on every call.
    public static FlowDetailsObjectToDatabase getFlowDetailsObjectToDatabase(
            FlowDetails flowDetails,
            boolean isMain) {
        FlowDetailsObjectToDatabase flowDetailsToDb = new FlowDetailsObjectToDatabase();
        flowDetailsToDb.setId(flowDetails.getFlowId());
        flowDetailsToDb.setHash(flowDetails.getFlowHash());
        flowDetailsToDb.setMain(isMain);
        Gson gson;
        // With excludeFieldsWithoutExposeAnnotation, any FlowDetails field lacking @Expose is left
        // out of the stored JSON. AbstractCommand-typed values are written by
        // CustomCommandSerializer instead of Gson's default reflection.
        gson = new GsonBuilder()
                .registerTypeAdapter(AbstractCommand.class, new CustomCommandSerializer())
                .registerTypeAdapter(AbstractCommand.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        // Passing FlowDetails.class makes Gson serialize by that declared type.
        String flowJson = gson.toJson(flowDetails, FlowDetails.class);
        flowDetailsToDb.setFlowJson(flowJson);

        return flowDetailsToDb;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getHash() {
        return hash;
    }

    public void setHash(@NonNull String hash) {
        this.hash = hash;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }

    public String getFlowJson() {
        return flowJson;
    }

    public void setFlowJson(String flowJson) {
        this.flowJson = flowJson;
    }
}
