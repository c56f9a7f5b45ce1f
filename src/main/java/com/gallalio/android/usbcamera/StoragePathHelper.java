/*
 * Turns a document tree URI from the system folder picker into a readable filesystem path. The
 * tree document id is split at its colon. The part before the colon names a storage volume, which
 * is resolved to its mount path through reflection on StorageVolume, and the part after is a
 * folder appended beneath that path. Volume lookup uses getStorageVolumes on Android N and later
 * and getVolumeList on earlier releases. Any failure during lookup is printed and treated as no
 * match.
 */
package com.gallalio.android.usbcamera;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.support.annotation.Nullable;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class StoragePathHelper {
    static String tag = "TAG";

    @Nullable
    public static String getTreeDocumentPath(@Nullable Uri treeUri, Context context) {
        String path = null;
        if (treeUri != null) {
            final String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
            if (split.length > 0) {
                path = split[0];
            }
            path = getStorageVolumePath(path, context);
            if(path == null) {
                return File.separator;
            }

            // remove trailing separator
            if (path.endsWith(File.separator)) {
                // The trailing separator is trimmed so that appending a folder with its own
                // separator does not double it.
                path = path.substring(0, path.length() - 1);
            }
            
            String folder = "";
            final String[] folderSplit = DocumentsContract.getTreeDocumentId(treeUri).split(":");

            // split drops trailing empty strings, so "primary:" yields one element. The folder
            // then falls back to the separator, trimming turns that into "", and nothing is
            // appended.
            if(folderSplit.length >= 2
                    && folderSplit[1] != null) {
                folder = folderSplit[1];
            } else {
                folder = File.separator;
            }

            if (folder.endsWith(File.separator)) {
                folder = folder.substring(0, folder.length() - 1);
            }

            if (folder.length() > 0) {
                if (folder.startsWith(File.separator)) {
                    // A folder that already starts with a separator is appended as it is, without
                    // adding another.
                    path += folder;
                } else {
                    path += File.separator + folder;
                }
            }
        }
        return path;
    }

    /**
     * Returns the mount path of the volume whose id matches volId, where "primary" matches the
     * primary volume and any other id must equal a volume's UUID. Returns null below Lollipop,
     * when no volume matches, or when reflection fails.
     */
    private static String getStorageVolumePath(String volId, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        try {
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // The three StorageVolume methods are looked up by name, so both branches below make
            // the same calls on each volume.
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Object result = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                List<StorageVolume> storageVolumes = mStorageManager.getStorageVolumes();
                Iterator<StorageVolume> iterator = storageVolumes.iterator();
                while (iterator.hasNext()) {
                    result = iterator.next();
                    String uuid = (String) getUuid.invoke(result);
                    boolean primary = (boolean) isPrimary.invoke(result);
                    // primary volume?
                    if (primary && "primary".equals(volId)) {
                        return (String) getPath.invoke(result);
                    }
                    // other volumes?
                    if (uuid != null && uuid.equals(volId)) {
                        return (String) getPath.invoke(result);
                    }
                }
            } else {
                // Before N, the volume list comes from StorageManager's getVolumeList method and
                // is read through java.lang.reflect.Array, whatever its element type.
                Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                Object list = getVolumeList.invoke(mStorageManager);
                int length = Array.getLength(list);
                for (int i = 0; i < length; i++) {
                    result = Array.get(list, i);
                    String uuid = (String) getUuid.invoke(result);
                    boolean primary = (boolean) isPrimary.invoke(result);
                    // primary volume?
                    if (primary && "primary".equals(volId)) {
                        return (String) getPath.invoke(result);
                    }
                    // other volumes?
                    if (uuid != null && uuid.equals(volId)) {
                        return (String) getPath.invoke(result);
                    }
                }
            }
        } catch (Exception ex) {
            // Any reflection or cast failure is printed and falls through to null, which
            // getTreeDocumentPath turns into File.separator.
            ex.printStackTrace();
        }
        return null;
    }
}
