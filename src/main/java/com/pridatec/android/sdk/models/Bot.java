package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

/**
 * Unknown JSON fields are ignored, so new server fields do not break parsing.
 */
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
    public void read(NitriteMapper meta, Document dataMap) {
        // Keys that are absent leave their fields unchanged, except "unread", which falls back to
        // 0 so a stale count does not carry over.
        if (dataMap != null) {
            setDisplayName((String) dataMap.get("displayName"));
            setToken((String) dataMap.get("token"));

            if( dataMap.containsKey("name")) {
                setName((String) dataMap.get("name"));
            }

            if( dataMap.containsKey("url")) {
                setUrl((String) dataMap.get("url"));
            }

            if( dataMap.containsKey("image_url")) {
                setImageUrl((String) dataMap.get("image_url"));
            }

            if( dataMap.containsKey("status")) {
                // Throws if the stored value is missing or not an Integer.
                setStatus((int) dataMap.get("status"));
            }

            if( dataMap.containsKey("unread")) {
                setNumberOfUnreadMessages((int) dataMap.get("unread"));
            } else {
                setNumberOfUnreadMessages(0);
            }

            if( dataMap.containsKey("keywords")) {

                try {
                    setKeywords((List<String>) dataMap.get("keywords"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if( dataMap.containsKey("menu")) {
                try {
                    setMenuOptions((List<Menu>) dataMap.get("menu"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if( dataMap.containsKey("description")) {
                // Any type is accepted and turned into text; a stored null stays null.
                setDescription(Objects.toString(dataMap.get("description"), null));
            }

            if( dataMap.containsKey("composer_disabled")) {
                // Parsed from text, so both a Boolean and the string "true" work; any other value
                // gives false.
                setComposerDisabled(Boolean.valueOf(String.valueOf((dataMap.get("composer_disabled")))));
            }

            if( dataMap.containsKey("config")) {
                setConfig((Config) dataMap.get("config"));
            }

            if( dataMap.containsKey("createdAt")) {
                setCreatedAt((long) dataMap.get("createdAt"));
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
    public Document write(NitriteMapper meta) {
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

        // Empty collections are left out, so read() keeps its earlier values for them.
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
