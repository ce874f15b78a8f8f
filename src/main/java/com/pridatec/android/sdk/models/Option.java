package com.pridatec.android.sdk.models;

import java.io.Serializable;

import l.b.a.c_2;
import l.b.a.f.f_2;
import l.b.a.f.k_2;

/**
 * Holds one title and payload pair and maps it to and from a key-value document.
 */
public class Option implements f_2, Serializable {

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
    public void read(k_2 serializer, c_2 data) {
        if(data != null) {
            this.setTitle((String) data.a("title"));
            this.setPayload((String)data.a("payload"));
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
    public c_2 write(k_2 serializer) {
        c_2 data = new c_2();
        data.b("title", getTitle());
        data.b("payload", getPayload());
        return data;
    }
}
