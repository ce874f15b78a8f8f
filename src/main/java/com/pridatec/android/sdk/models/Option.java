/*
 * A title and payload pair that Nitrite maps by hand through Mappable. write stores both values
 * under the keys "title" and "payload", and read takes them back from those same keys, so renaming
 * a key in one method needs the same change in the other.
 */
package com.pridatec.android.sdk.models;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

import java.io.Serializable;


public class Option implements Mappable, Serializable {

    public String title;
    public String payload;

    public String getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {
        // A null document leaves both fields unchanged. A missing key sets its field to null, and
        // a value that is not a String makes the cast throw.
        if(document != null) {
            this.setTitle((String) document.get("title"));
            this.setPayload((String) document.get("payload"));
        }
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Document write(NitriteMapper mapper) {
        Document document = new Document();
        document.put("title", getTitle());
        document.put("payload", getPayload());
        return document;
    }
}
