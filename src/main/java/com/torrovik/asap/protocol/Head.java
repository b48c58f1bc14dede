/*
 * Holds the header of an ASAP message: protocol version, auth value, exchange stage and numeric
 * id, mapped to the VERSION, AUTH, TYPE and ID elements. The annotations on the private fields let
 * Jackson fill them through the empty constructor without setters.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class Head {
    @JacksonXmlProperty(localName = "VERSION")
    private String version;
    @JacksonXmlProperty(localName = "AUTH")
    private String auth;
    @JacksonXmlProperty(localName = "TYPE")
    private ExchangeState state;
    @JacksonXmlProperty(localName = "ID")
    private int id;

    public Head(){
    }

    public Head(String version, String auth, ExchangeState state, int id) {
        this.version = version;
        this.auth = auth;
        this.state = state;
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public String getAuth() {
        return auth;
    }

    public ExchangeState getState() {
        return state;
    }

    public int getId() {
        return id;
    }

}
