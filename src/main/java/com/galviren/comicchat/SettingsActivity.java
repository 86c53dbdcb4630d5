package com.galviren.comicchat;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification settings. What it keeps is read by AppController's notifications.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
