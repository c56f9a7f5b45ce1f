/*
 * Opens the system folder picker when the SD card path preference is clicked. The chosen tree
 * comes back to SettingsFragment.onActivityResult under request code 0, the code that method
 * checks.
 */
package com.gallalio.android.usbcamera;

import android.content.Intent;
import android.preference.Preference;

final class SdcardPathClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment settingsFragment;
    SdcardPathClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        settingsFragment.startActivityForResult(i, 0);
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs.
        return false;
    }
}
