package com.pridatec.android.sdk.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

/**
 * Card-style element with title, subtitle, image, action URL and buttons.
 */
public class Element implements Mappable, Serializable {

    public String title, subtitle;
    public String actionUrl, imageUrl;

    public List<Button> buttons = new ArrayList<>();

    public String getActionUrl() {
        return actionUrl;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Buttons are appended to the existing list, so calling read twice on the same object
     * duplicates them.
     */
    @Override
    public void read(NitriteMapper meta, Document dataMap) {
        if (dataMap != null) {
            setActionUrl((String) dataMap.get("actionUrl"));
            setTitle((String) dataMap.get("title"));
            setSubtitle((String) dataMap.get("subtitle"));
            setImageUrl((String) dataMap.get("imageUrl"));

            if( dataMap.containsKey("buttons")) {
                // Each entry must be a Document; a null list throws here.
                List<Document> buttons = (List<Document>) dataMap.get("buttons");

                for(int i = 0; i < buttons.size(); i++) {
                    Button button = new Button();

                    button.read(meta, buttons.get(i));

                    getButtons().add(button);
                }
            }

        }
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Not written to a map: it always returns null.
     */
    @Override
    public Document write(NitriteMapper meta) {
        return null;
    }
}
