/*
 * Accepts a text preference change only when it parses to a whole number from 1 to 20, and shows
 * that number as the summary.
 */
package com.gallalio.android.usbcamera;

import android.preference.Preference;

final class NumberPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment settingsFragment;

    NumberPreferenceChangeListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference p, Object newValue) {
        try {
            final int n = Integer.parseInt((String) newValue);
            // "0" and "21" are rejected and "20" is kept; returning false leaves the stored value
            // unchanged.
            if (!(n > 0 && n < 21)) return false;
            p.setSummary(Integer.toString(n));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
