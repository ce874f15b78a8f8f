/*
 * Item with a title, subtitle, action URL, image URL and a list of Buttons, loaded from a Nitrite
 * Document. read copies the four strings and builds one Button per entry of the "buttons" list
 * through Button.read, passing the same mapper. The Buttons are appended to the existing list in
 * stored order.
 */
package com.pridatec.android.sdk.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

public class Element implements Mappable, Serializable {

    public String title, subtitle;
    public String actionUrl, imageUrl;

    /**
     * Starts empty so read can append to it. Reading the same object twice appends the buttons
     * again.
     */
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

    @Override
    public void read(NitriteMapper mapper, Document document) {
        if (document != null) {
            setActionUrl((String) document.get("actionUrl"));
            setTitle((String) document.get("title"));
            setSubtitle((String) document.get("subtitle"));
            setImageUrl((String) document.get("imageUrl"));

            if( document.containsKey("buttons")) {
                // Each entry must be a Document; a null list throws here.
                List<Document> buttons = (List<Document>) document.get("buttons");

                for(int i = 0; i < buttons.size(); i++) {
                    Button button = new Button();

                    // A null entry leaves that Button at its empty-string defaults, but it is
                    // still added.
                    button.read(mapper, buttons.get(i));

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

    @Override
    public Document write(NitriteMapper mapper) {
        return null;
    }
}
