/*
 * Bot profile read from JSON by Jackson, which ignores unknown fields and uses renamed keys for
 * image_url and composer_disabled. It is stored in Nitrite as a Document through read and write.
 * write always stores the scalar fields, adds keywords, menu and config only when they are
 * non-null, and always stores composer_disabled. read sets displayName and token unconditionally.
 * Every other field changes only when its key is present, except unread, which falls back to 0.
 * The Document keys "unread" and "menu" differ from the field names.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Bot implements Serializable, Mappable {

    public String token;

    public String displayName;

    public String name;

    public String url;

    @JsonProperty("image_url")
    public String imageUrl;

    public List<String> keywords;

    public List<Menu> menuOptions;

    public long createdAt;

    public int status;

    /**
     * Reset to 0 by read whenever the stored document has no "unread" key.
     */
    public int numberOfUnreadMessages = 0;

    public String description;

    @JsonProperty("composer_disabled")
    public boolean composerDisabled = false;

    public Config config;

    public Config getConfig() {
        return config;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<Menu> getMenuOptions() {
        return menuOptions;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfUnreadMessages() {
        return numberOfUnreadMessages;
    }

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public boolean isComposerDisabled() {
        return composerDisabled;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {
        if (document != null) {
            setDisplayName((String) document.get("displayName"));
            setToken((String) document.get("token"));

            if( document.containsKey("name")) {
                setName((String) document.get("name"));
            }

            if( document.containsKey("url")) {
                setUrl((String) document.get("url"));
            }

            if( document.containsKey("image_url")) {
                setImageUrl((String) document.get("image_url"));
            }

            if( document.containsKey("status")) {
                // The stored value must be an Integer; the cast unboxes it to int.
                setStatus((int) document.get("status"));
            }

            if( document.containsKey("unread")) {
                setNumberOfUnreadMessages((int) document.get("unread"));
            } else {
                setNumberOfUnreadMessages(0);
            }

            if( document.containsKey("keywords")) {

                try {
                    // The unchecked cast does not inspect the elements. A non-list value throws
                    // ClassCastException, which is logged, and the current list is kept.
                    setKeywords((List<String>) document.get("keywords"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if( document.containsKey("menu")) {
                try {
                    setMenuOptions((List<Menu>) document.get("menu"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if( document.containsKey("description")) {
                // Any type is accepted and turned into text; a stored null stays null.
                setDescription(Objects.toString(document.get("description"), null));
            }

            if( document.containsKey("composer_disabled")) {
                // Boolean.valueOf ignores case, so true or "TRUE" gives true. Anything else,
                // including null (text "null"), gives false.
                setComposerDisabled(Boolean.valueOf(String.valueOf(document.get("composer_disabled"))));
            }

            if( document.containsKey("config")) {
                // Expects a Config object, the same form write stores; it is not rebuilt from a
                // nested Document.
                setConfig((Config) document.get("config"));
            }

            if( document.containsKey("createdAt")) {
                // write stores createdAt as a boxed Long, which this cast unboxes.
                setCreatedAt((long) document.get("createdAt"));
            }

        }
    }

    public void setComposerDisabled(boolean composerDisabled) {
        this.composerDisabled = composerDisabled;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public void setMenuOptions(List<Menu> menuOptions) {
        this.menuOptions = menuOptions;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumberOfUnreadMessages(int numberOfUnreadMessages) {
        this.numberOfUnreadMessages = numberOfUnreadMessages;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public Document write(NitriteMapper mapper) {
        final Document map = new Document();
        map.put("token", this.getToken());
        map.put("displayName", this.getDisplayName());
        map.put("url", this.getUrl());
        map.put("image_url", this.getImageUrl());
        map.put("name", this.getName());
        map.put("status", this.getStatus());
        map.put("unread", this.getNumberOfUnreadMessages());
        map.put("description", this.getDescription());
        map.put("createdAt", this.getCreatedAt());

        if( this.getKeywords() != null) {
            map.put("keywords", this.getKeywords());
        }

        if( this.getMenuOptions() != null) {
            map.put("menu", this.getMenuOptions());
        }

        if( this.getConfig() != null) {
            map.put("config", this.getConfig());
        }

        map.put("composer_disabled", this.isComposerDisabled());

        return map;
    }
}
