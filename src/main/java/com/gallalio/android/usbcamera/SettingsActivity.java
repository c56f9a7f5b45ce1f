/*
 * Settings screen that hosts SettingsFragment under an Up arrow, plus two static helpers: the
 * fixed USBCamera save folder on external storage, and a check that a document-tree URI holds a
 * persisted read and write grant.
 */
package com.gallalio.android.usbcamera;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.io.File;

import org.gallalio.android.AVC03M.R;

public class SettingsActivity extends AppCompatActivity  {
    /**
     * Computed once when the class loads.
     */
    public final static String saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/USBCamera";

    /**
     * Creates only the last folder level if it is absent, and returns the same path string either
     * way.
     */
    public static String getSaveDirPath() {
        final File saveDir = new File(saveDirPath);
        if (!saveDir.exists()) saveDir.mkdir();

        return saveDirPath;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasTreeUriPermission(Context context, String treeUri) {
        final ContentResolver contentResolver = context.getContentResolver();
        // The first persisted grant whose URI string equals treeUri exactly and has both read and
        // write decides the result; with no such grant it returns false.
        for (final UriPermission permission : contentResolver.getPersistedUriPermissions()) {
            final Uri uri = permission.getUri();
            if (uri.toString().equals(treeUri) && permission.isReadPermission() && permission.isWritePermission()) {
                final DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
                // A matching grant still fails when the tree no longer exists.
                return documentFile.exists();
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen; MainActivity opened it for request 0, so its
                // onActivityResult restarts the service.
                finish();
                handled = true;
                break;
            default:
                // Other items return false without calling super.
                handled = false;
                break;
        }
        return handled;
    }

}
