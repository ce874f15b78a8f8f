// Stand-in for ChatKit (com.stfalcon.chatkit), which no registry here serves: only the members the SDK uses.
package com.stfalcon.chatkit.commons.models;

/**
 * Marks a message that carries content other than text.
 */
public interface MessageContentType extends IMessage {

    /**
     * A message with an image; it is shown by the image holders when the URL is set.
     */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
