// Stand-in for ChatKit (com.stfalcon.chatkit), which no registry here serves: only the members the SDK uses.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/**
 * A message the list shows.
 */
public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
