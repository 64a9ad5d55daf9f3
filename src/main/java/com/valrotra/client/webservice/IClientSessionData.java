package com.valrotra.client.webservice;

import com.google.gson.JsonElement;

import java.util.Map;

/**
 * The session parameters of the client, e.g. ${user} and ${role}. Session parameters travel with
 * every service call; client parameters stay on the client.
 */
public interface IClientSessionData {

    void reset();

    void removeSessionParameter(String name);

    /**
     * Two forms of the same setter: one takes a JSON value, the other a plain string.
     */
    boolean setSessionParameter(String name, JsonElement value);

    boolean setSessionParameter(String name, String value);

    void setSessionParameter(Map<String, JsonElement> sessionParameter);

    boolean setClientParameter(String name, Object value);

    boolean hasSessionParameter(String name);

    /**
     * Gives the value as an Object; getStringSessionParameter gives it as text.
     */
    Object getSessionParameter(String name, Object defaultValue);

    String getStringSessionParameter(String name);
}
