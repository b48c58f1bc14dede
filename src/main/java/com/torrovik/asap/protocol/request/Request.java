package com.torrovik.asap.protocol.request;

/**
 * Represents a request message to be sent to the terminal
 */
public interface Request {
}
