/*
 * Action button carried by messages and elements: a title, payload, type, url and optional
 * options. Jackson reads it from JSON and ignores unknown fields, and Nitrite maps it through read
 * and write. read overwrites the four strings even when a key is missing, turning them null.
 * options are set only when the key exists and are written only when non-null.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Button implements Mappable, Serializable {

    /**
     * The empty defaults let a newly built Button's type be compared with equalsIgnoreCase without
     * a null check.
     */
    public String title = "", payload = "";
    public String type = "", url = "";
    public List<Option> options;

    public List<Option> getOptions() {
        return options;
    }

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

    @Override
    public void read(NitriteMapper mapper, Document document) {
        if (document != null) {
            setTitle((String) document.get("title"));

            setPayload((String) document.get("payload"));

            setUrl((String) document.get("url"));

            setType((String) document.get("type"));

            if( document.containsKey("options")) {
                try {
                    // The element types are not checked here. A non-list value throws
                    // ClassCastException, which is logged, and the previous options are kept.
                    setOptions((List<Option>) document.get("options"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void setOptions(List<Option> options) {
        this.options = options;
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

    @Override
    public Document write(NitriteMapper mapper) {
        final Document map = new Document();
        map.put("title", this.getTitle());
        map.put("payload", this.getPayload());
        map.put("url", this.getUrl());
        map.put("type", this.getType());

        if( this.getOptions() != null) {
            map.put("options", this.getOptions());
        }

        return map;
    }
}
