/*
 * Immutable holder for an item's code plus an optional sequence, type and key. Each overloaded
 * constructor fills more of these fields than the previous one.
 */
package com.sdk.common.messages.aria.commands;

public class ItemParams {

    /**
     * Boxed so they stay null when a shorter constructor leaves them unset. The key is likewise
     * null unless the four-argument constructor sets it.
     */
    private Long sequence;
    private Integer type;
    private int code;
    private String key;

    public ItemParams(int code){
        this.code = code;
    }

    public ItemParams(int type, int code){
        this.type = type;
        this.code = code;
    }

    public ItemParams(long sequence, int type, int code){
        this.sequence = sequence;
        this.type = type;
        this.code = code;
    }

    public ItemParams(long sequence, int type, String key, int code){
        this.sequence = sequence;
        this.type = type;
        this.code = code;
        this.key = key;
    }

    public Long getSequence() {
        return sequence;
    }

    public Integer getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getKey() { return key; }
}
