// Stand-in for ChatKit (com.stfalcon.chatkit), which no registry here serves: only the members the SDK uses.
package com.stfalcon.chatkit.commons.models;

/**
 * The author of a message.
 */
public interface IUser {
    String getId();

    String getAvatar();
}
