/*
 * Shows the preference screen from podcast_preferences and keeps each list preference's summary
 * set to its selected entry label. The listener is registered in onResume and removed in onPause,
 * so summaries update only while the fragment is visible. onResume also refreshes the play-mode
 * summary to pick up changes made while the fragment was paused.
 */
package com.ValraDex.albukhari_Mp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // onCreatePreferences runs before onResume, so this field is set before onResume uses it.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the current play mode, then listen for changing shared preferences ...
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // If a list preference's value changes, pass its current entry to it ...
        Preference preference = findPreference(key);
        // Keys of other preference types are ignored; getEntry gives the human-readable label, not
        // the stored value.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    private ListPreference playModePreference;

}
