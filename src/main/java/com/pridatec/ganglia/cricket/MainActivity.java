/*
 * Main screen. It places the SDK's MyBotFragment as the whole content on a first creation. It then
 * checks a flag in the SDK's shared preferences and, on the first launch only, starts the intro on
 * top.
 */
package com.pridatec.ganglia.cricket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.fragments.MyBotFragment;

/**
 * The main screen: the user's bots, from the SDK's MyBotFragment. The first launch opens the
 * intro once.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The preference is false until the intro has been started once.
     */
    private static final String KEY_INTRO_SHOWN = "intro_shown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores MyBotFragment, so it is added only when
        // there is no saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MyBotFragment())
                    .commit();
        }
        SharedPreferences preferences = Pridatec.getSharedPreferences();
        if (!preferences.getBoolean(KEY_INTRO_SHOWN, false)) {
            // The flag is written before the intro starts, and apply stores it in the background,
            // so the intro is not shown again even if it is left at once.
            preferences.edit().putBoolean(KEY_INTRO_SHOWN, true).apply();
            startActivity(new Intent(this, IntroActivity.class));
        }
    }
}
