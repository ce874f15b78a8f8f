package com.pridatec.android.sdk.models;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

import java.io.Serializable;


/**
 * Holds one title and payload pair and maps it to and from a key-value document.
 */
public class Option implements Mappable, Serializable {

    public String title;
    public String payload;

    public String getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null document leaves both fields unchanged.
     */
    @Override
    public void read(NitriteMapper serializer, Document data) {
        if(data != null) {
            this.setTitle((String) data.get("title"));
            this.setPayload((String)data.get("payload"));
        }
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Writes the same two keys that read expects, so a written option reads back the same.
     */
    @Override
    public Document write(NitriteMapper serializer) {
        Document data = new Document();
        data.put("title", getTitle());
        data.put("payload", getPayload());
        return data;
    }
}
