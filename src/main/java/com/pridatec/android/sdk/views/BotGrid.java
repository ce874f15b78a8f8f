package com.pridatec.android.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of the user's bots.
 */
public class BotGrid extends GridView {

    /**
     * The two-argument constructor lets the grid be inflated from XML.
     */
    public BotGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
