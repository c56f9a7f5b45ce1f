/*
 * Builds the settings screen from the preferences XML, attaches change and click listeners, and
 * keeps summaries in step with the stored values. The fragment holds its SettingsActivity from
 * onAttach until onDetach, and both onActivityCreated and onActivityResult use it to read the
 * default shared preferences and resolve storage paths. On Lollipop and later, the SD card path
 * preference opens a folder picker. The picked tree URI is saved with a persistable permission and
 * shown as a readable path. On earlier versions the SD card options are disabled.
 */
package com.gallalio.android.usbcamera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import org.gallalio.android.AVC03M.R;

public final class SettingsFragment extends PreferenceFragment {
    private SettingsActivity activity;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity field was set in onAttach, which the framework calls before this method.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        final ListPreferenceChangeListener listener = new ListPreferenceChangeListener(this);
        final ListPreference listPref = (ListPreference)findPreference("media_button_control");
        listPref.setOnPreferenceChangeListener(listener);
        // The summary starts as the selected entry, and the listener updates it on later changes.
        listPref.setSummary(listPref.getEntry());
        // The default is "1" when nothing is stored, so both the field and the summary show 1 on
        // first launch.
        final String currentC =  sp.getString("number_of_continuous_shooting", Integer.toString(1));
        final EditTextPreference numOfContiPref = (EditTextPreference) findPreference("number_of_continuous_shooting");
        numOfContiPref.setText(currentC);
        numOfContiPref.setSummary(currentC);
        numOfContiPref.setOnPreferenceChangeListener(new NumberPreferenceChangeListener(this));

        final SwitchPreference saveToSDPref = (SwitchPreference)findPreference("save_to_sdcard");
        final Preference sdcardPathPref = findPreference("sdcard_path");
        // Tree URIs from ACTION_OPEN_DOCUMENT_TREE need API 21, so below that level the SD card
        // switch and path are disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            saveToSDPref.setSummary(R.string.android_l_required);
            saveToSDPref.setEnabled(false);
            sdcardPathPref.setEnabled(false);
        } else {
            sdcardPathPref.setOnPreferenceClickListener(new SdcardPathClickListener(this));
            final String sdcardUri = sp.getString("sdcard_path_uri", "");
            // The path summary is set only when the stored URI's permission is still held;
            // otherwise the summary from the XML stays.
            if (SettingsActivity.hasTreeUriPermission(activity, sdcardUri)) {
                sdcardPathPref.setSummary(StoragePathHelper.getTreeDocumentPath(Uri.parse(sdcardUri), activity));
            }

            final Preference hwUvReversedPref = findPreference("hw_uv_reversed");
            // On Lollipop and later the hw_uv_reversed option is removed from the screen, so it
            // appears only on older versions.
            getPreferenceScreen().removePreference(hwUvReversedPref);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request code 0 matches the one SdcardPathClickListener passes. A cancelled picker or a
        // detached fragment leaves everything unchanged.
        if (activity != null && resultCode == Activity.RESULT_OK && requestCode == 0) {
            final Uri treeUri = resultData.getData();
            final ContentResolver cr = activity.getContentResolver();
            if (cr != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                // A persisted grant keeps access to the folder across restarts; the call is
                // skipped when the permission is already held.
                if (!SettingsActivity.hasTreeUriPermission(activity, treeUri.toString())) {
                    cr.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                final SharedPreferences.Editor ed = sp.edit();
                ed.putString("sdcard_path_uri", treeUri.toString());
                // commit writes synchronously, so the URI is stored before the summary changes.
                ed.commit();
                findPreference("sdcard_path").setSummary(StoragePathHelper.getTreeDocumentPath(treeUri, activity));
            }
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity is not a SettingsActivity.
        this.activity = (SettingsActivity) activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clearing the field makes onActivityResult ignore any result that arrives after
        // detaching.
        activity = null;
    }
}
