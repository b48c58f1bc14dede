package com.torrovik.asap.protocol;

/**
 * Data format of a body field, written as the fmt attribute of FLD.
 */
public enum Format {
    INT,
    STR,
    BIN
}
