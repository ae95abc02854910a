package com.mivorio.dev128364.app130670;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen prefScreen = this.a_4.a(d_3, b());
        boolean result = false;
        PreferenceManager preferenceManager = this.a_4;
        PreferenceScreen oldScreen = preferenceManager.c_3;
        if (prefScreen != oldScreen) {
            if (oldScreen != null) {
                oldScreen.l();
            }
            preferenceManager.c_3 = prefScreen;
            result = true;
        }
        if (result && prefScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // The preference screen must contain a ListPreference under this key. Otherwise the cast
        // fails here, or onResume dereferences null.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Paired with the registration in onResume, so no change callbacks arrive while the
            // fragment is paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on a() having set playModePreference before the fragment resumes.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Returns null for keys not on this screen, and instanceof then skips them. Only list
        // preferences are refreshed.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.a(listPreference.f());
        }
    }
}
