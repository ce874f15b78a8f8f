/*
 * Chat user record that satisfies ChatKit's IUser and is stored in Nitrite through Mappable. write
 * puts id, name and avatar into a Document under those same keys, and read copies them back. A
 * null document leaves the fields unchanged, a missing key sets the field to null, and a
 * non-String value throws ClassCastException.
 */
package com.pridatec.android.sdk.models;

import com.stfalcon.chatkit.commons.models.IUser;

import java.io.Serializable;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

public class Author implements IUser, Mappable, Serializable {

    public String id;
    public String name;
    public String avatar;

    @Override
    public String getAvatar() {
        return this.avatar;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void read(final NitriteMapper mapper, final Document document) {
        if (document != null) {
            this.setId((String)document.get("id"));
            this.setName((String)document.get("name"));
            this.setAvatar((String)document.get("avatar"));
        }

    }

    public void setAvatar(final String avatar) {
        this.avatar = avatar;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public Document write(final NitriteMapper mapper) {
        final Document map = new Document();
        map.put("id", this.getId());
        map.put("name", this.getName());
        map.put("avatar", this.getAvatar());
        return map;
    }
}
