// Stand-in for ChatKit (com.stfalcon.chatkit), which no registry here serves: only the members the SDK uses.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Loads an image URL into a view; the app hands in its own loader.
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
