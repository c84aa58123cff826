package com.ValraDex.albukhari_Mp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {


    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        PreferenceScreen screen = this.a.a(d_3, b());

        // Replace the manager's screen and request binding of the preferences ...
        PreferenceManager mPreferenceManager = this.a;

        boolean result = false;

        // A screen is swapped only if it differs; the old one is detached first, and binding is
        // posted once, only if no message 1 is already queued.
        if (screen != mPreferenceManager.c) {
            if (mPreferenceManager.c != null) {
                mPreferenceManager.c.l();
            }
            mPreferenceManager.c = screen;
            result = true;
        }

        if (result && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Kept here for onResume, which would throw on a null value if no DEFAULT_PLAY_MODE
        // preference exists.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Unregistering in onPause pairs with registering in onResume, so no changes are
            // delivered while the fragment is paused.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the current play mode, then listen for changing shared preferences ...
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // If a list preference's value changes, pass its current entry to it ...
        Preference preference = a(s);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }

    private ListPreference playModePreference;

}
