/*
 * A chat participant that the chat UI reads through IUser and that a Nitrite database stores
 * through Mappable. write and read map the same three fields to the keys "id", "name" and
 * "avatar", so reading a document produced by write restores the same values.
 */
package com.pridatec.ganglia.cricket.models;

import com.stfalcon.chatkit.commons.models.IUser;

import java.io.Serializable;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

public class Author implements IUser, Serializable, Mappable {

    private String id;
    private String name;
    private String avatar;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public Document write(NitriteMapper mapper) {
        Document document = new Document();
        document.put("id", getId());
        document.put("name", getName());
        document.put("avatar", getAvatar());
        return document;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {
        // A null document leaves every field unchanged; each value is cast to String, so a stored
        // non-string value throws ClassCastException.
        if (document != null) {
            setId((String) document.get("id"));
            setName((String) document.get("name"));
            setAvatar((String) document.get("avatar"));
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
