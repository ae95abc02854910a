/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar, with the Up button
 * closing the screen. The static readPlayMode reads the DEFAULT_PLAY_MODE value that the
 * fragment's list preference edits and turns it into a PlaybackMode for other code.
 */
package com.mivorio.dev128364.app130670;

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
     * Returns STREAM when the key is absent. PlaybackMode.valueOf throws if the stored string is
     * not a constant name, so the list preference's entry values have to match the enum names
     * exactly.
     */
    public static PlaybackMode readPlayMode(Context context) {
        PlaybackMode result = PlaybackMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String playModeName = prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name());
            result = PlaybackMode.valueOf(playModeName);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace() puts a new fragment into the container each time onCreate runs, including when
        // the activity is recreated.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            int res = R.string.options_menu_preferences;
            actionBar.setTitle(res);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button finishes the activity, and the item is still passed to super afterwards.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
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

        // AdHelper is told that this activity stopped.
        AdHelper.onActivityStopped(this);
    }
}
