package com.pridatec.android.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of bots in the catalogue.
 */
public class BotList extends ListView {

    /**
     * The two-argument constructor lets the list be inflated from XML.
     */
    public BotList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
