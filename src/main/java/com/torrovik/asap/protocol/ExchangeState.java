/*
 * Names the exchange stage sent in the head's TYPE element: INIT, AUTH or XCHG.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ExchangeState {
    @JsonProperty("INIT")INIT,
    @JsonProperty("AUTH")AUTH,
    @JsonProperty("XCHG")XCHG
}
