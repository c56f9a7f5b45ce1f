/*
 * Checks a list preference change by reading the new value as an index into the list's entries and
 * showing that entry as the summary.
 */
package com.gallalio.android.usbcamera;

import android.preference.ListPreference;
import android.preference.Preference;

final class ListPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment settingsFragment;
    ListPreferenceChangeListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference p, Object newValue) {
        final ListPreference lp = (ListPreference)p;
        final CharSequence[] entries = lp.getEntries();
        try {
            // Example: "2" shows entries[2]. A value that is not a number or is out of range
            // throws, the exception is caught, and returning false rejects the change so the
            // stored value stays.
            int mode = Integer.parseInt((String) newValue);
            p.setSummary(entries[mode]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
