/*
 * Shows a preference screen with no entries, since onCreatePreferences loads nothing.
 */
package com.mivorio.dev128364.app130670;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
