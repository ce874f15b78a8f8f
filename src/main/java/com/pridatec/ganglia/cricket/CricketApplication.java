package com.pridatec.ganglia.cricket;

import android.app.Application;

import com.pridatec.android.sdk.Pridatec;

/**
 * The app's start: sets the SDK going (settings, database, Parse, Firebase, emoji).
 */
public class CricketApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so the SDK state exists when screens
        // open.
        Pridatec.initialize(this);
    }
}
