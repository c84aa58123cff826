/*
 * Hosts PodcastPreferencesFragment in an activity with a toolbar and an Up button that closes it,
 * and offers a static reader for the default play mode that the fragment edits.
 */
package com.ValraDex.albukhari_Mp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE key from the default shared preferences, the store the fragment
     * edits, falling back to STREAM when the key is unset; the stored string must be a PlayerType
     * name.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType result = PlayerType.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            result = PlayerType.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return result;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        PodcastPreferencesFragment podcastPreferencesFragment = new PodcastPreferencesFragment();
        android.support.v4.app.FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        // replace puts the fragment into the podcast_pref_content container; commit schedules the
        // transaction rather than running it immediately.
        fragmentTransaction.replace(R.id.podcast_pref_content, podcastPreferencesFragment);
        fragmentTransaction.commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the layout contains one, which is why the
        // action bar is null-checked below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // finish closes the screen, and the item is still passed to the superclass afterwards.
        if (menuItem.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button.
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdHelper is notified on every stop, after the superclass call.
        AdHelper.onActivityStop(this);
    }
}
