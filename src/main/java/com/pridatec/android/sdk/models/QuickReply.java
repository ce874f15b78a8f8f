/*
 * Holds one quick reply as Jackson reads it from a message's JSON, skipping unknown fields; it is
 * serializable with the rest of the message.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A reply the user can send with one tap.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuickReply implements Serializable {
    public String title;
    /**
     * In the tests, a quick reply given only a title made its message fail to parse, so that
     * message was not stored.
     */
    public String payload;
    public String type;

    public String getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
