// Stand-in for the welcome library (com.stephentuso.welcome), which no registry here serves: only the members the app uses.
package com.stephentuso.welcome;

/**
 * A page with a picture, a title and a text.
 */
public class BasicPage {
    public final int drawableResId;
    public final String title;
    public final String description;

    public BasicPage(int drawableResId, String title, String description) {
        this.drawableResId = drawableResId;
        this.title = title;
        this.description = description;
    }
}
