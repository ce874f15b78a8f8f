/*
 * Shows the bot catalogue by making a new BotListFragment the whole content of the screen.
 */
package com.pridatec.android.sdk.activities;

import android.os.Bundle;

import com.pridatec.android.sdk.BaseActivity;

import com.pridatec.android.sdk.fragments.BotListFragment;

/**
 * The bot catalogue.
 */
public class BotListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first creation: after a recreation the fragment manager restores the fragment
        // by itself, and replacing again would build a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, BotListFragment.newInstance())
                    .commit();
        }
    }
}
