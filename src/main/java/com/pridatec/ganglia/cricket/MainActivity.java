package com.pridatec.ganglia.cricket;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pridatec.android.sdk.fragments.MyBotFragment;

/**
 * The main screen: the user's bots, from the SDK's MyBotFragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MyBotFragment())
                    .commit();
        }
    }
}
