package com.study.emtstuff.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.study.emtstuff.R;

/**
 * Edits the scope filter preferences ("filter_enabled", "filter") that DrugListFragment reads on
 * its next load.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
