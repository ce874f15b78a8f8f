/*
 * Holds one menu entry of a bot as Jackson reads it from JSON: a title, a type, and a URL or a
 * payload. Unknown JSON fields are skipped, and the entry is serializable so it can travel inside
 * a bot in an Intent.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One entry of a bot's menu: a postback payload or a URL to open.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Menu implements Serializable {
    public String title;
    /**
     * The tests use "postback", which sends the payload, and "web_url", which opens the URL.
     */
    public String type;
    public String url;
    public String payload;

    public String getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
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

    public void setUrl(String url) {
        this.url = url;
    }
}
