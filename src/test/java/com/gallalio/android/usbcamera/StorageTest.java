/*
 * Robolectric tests for saving to a folder picked on a removable card. FolderProvider serves
 * documents over a JUnit temporary folder, answering the queries, create and delete calls and file
 * opens that document-tree access makes, so the app code works on real files. setUp registers the
 * provider and a mounted removable volume whose fs UUID matches the document ids, which lets a
 * tree URI be mapped back to a file path. The tests cover picking the folder, saving recordings
 * and snapshots there, deleting old documents by age, and loop recording in the default folder
 * once the picked folder is gone.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v4.provider.DocumentFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Saving to an SD-card folder, through a documents provider over a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * The volume string is both the start of every document id and the fs UUID of the registered
     * volume, which is how a tree URI is matched to the card's path.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents", VOLUME = "1A2B-3C4D";

    /** The SD card's documents: ids are the volume, a colon and the path under the card's root. */
    public static final class FolderProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; setUp sets it to the temporary
         * folder before the provider is registered.
         */
        static File root;

        private static File file(String id) {
            // Takes everything after the first colon as a path under root, so
            // "1A2B-3C4D:DCIM/a.jpg" becomes root/DCIM/a.jpg; an id with no colon is taken whole.
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        private static String id(File file) {
            // Inverse of file(): cuts root and the separator from the path, so root/DCIM/a.jpg
            // becomes "1A2B-3C4D:DCIM/a.jpg".
            return VOLUME + ":" + file.getPath().substring(root.getPath().length() + 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final File file = file(DocumentsContract.getDocumentId(uri));
            final MatrixCursor cursor = new MatrixCursor(projection);
            // Child-listing URIs end in "children" and return one row for each entry in the
            // folder; any other URI returns a single row, or none if the file does not exist.
            final File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles()
                    : file.exists() ? new File[] {file} : new File[0];
            for (File f : files) {
                final MatrixCursor.RowBuilder row = cursor.newRow();
                // Columns are added by name, so only the columns the caller projected are filled.
                row.add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                        .add(Document.COLUMN_FLAGS, 0);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            final Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            final File file = file(DocumentsContract.getDocumentId(uri));
            final Bundle out = new Bundle();
            if ("android:createDocument".equals(method)) {
                final String mime = extras.getString(Document.COLUMN_MIME_TYPE);
                final File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME)
                        + (mime.equals("video/mp4") ? ".mp4" : ".jpg"));
                try {
                    created.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                // The new document's URI is built under the caller's tree, so later opens and
                // deletes arrive with ids in the same form.
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id(created)));
            } else if ("android:deleteDocument".equals(method) && !file.delete()) {
                throw new IllegalStateException("not deleted");
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the real file in the requested mode, so whatever the app writes lands in the
            // temporary folder.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public final TemporaryFolder card = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tree URI for the card's DCIM folder, the folder the picker returns and the tests save into.
     */
    private final Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":DCIM");
    private File dcim;
    private App app;

    @Before
    public void setUp() {
        FolderProvider.root = card.getRoot();
        dcim = new File(card.getRoot(), "DCIM");
        // The provider maps ids straight onto disk, so DCIM must exist before anything lists or
        // creates documents in it.
        dcim.mkdir();
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        // Registers a removable, mounted volume rooted at the temporary folder with the matching
        // fs UUID, so the app can turn the picked tree into dcim's real path.
        shadowOf((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("public:179,1", card.getRoot(), "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setFsUuid(VOLUME).setIsRemovable(true).build());
    }

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void picksSdCardFolderAndSavesRecordingsAndSnapshotsThere() {
        final SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        final PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        final Preference path = fragment.findPreference("sdcard_path");
        // Clicking the path preference must launch the system folder picker; the picked tree is
        // then fed back as its result.
        path.performClick(fragment.getPreferenceScreen());
        final ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // The summary shows the file path under the card's root, and the tree URI is stored for
        // later saving.
        assertEquals(dcim.getPath(), path.getSummary());
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(context).getString("sdcard_path_uri", ""));

        App.setPreference("save_to_sdcard", true);
        App.setPreference("enable_mic", false);
        app = App.start();
        app.plugCamera("Camera", false);
        // Starting and stopping a recording; the recorder's path is read in between, while it is
        // still known.
        app.service.toggleRecord();
        final String video = app.service.recorder.getPath();
        app.service.toggleRecord();
        App.waitFor(() -> ("Saved \"" + video + "\"").equals(ShadowToast.getTextOfLatestToast()));
        app.service.takeSnapshot();
        // The snapshot toast contains IPC_, which tells it apart from the video toast awaited
        // before.
        App.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("IPC_"));
        final String[] names = dcim.list();
        // Exactly two entries in DCIM, the video and the snapshot, show that both were saved
        // through the picked tree and not somewhere else.
        assertEquals(2, names.length);
        assertTrue(new File(video).exists());
        assertEquals(dcim, new File(video).getParentFile());
        assertEquals("Saved \"" + new File(dcim, names[0].startsWith("IPC_") ? names[0] : names[1]) + "\"",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesOldestDocumentsUntilEnoughIsFreed() throws Exception {
        final File oldest = RecordTest.file(dcim, "a.mp4", 30, 3), older = RecordTest.file(dcim, "b.mp4", 30, 2);
        final File old = RecordTest.file(dcim, "c.mp4", 30, 1), text = RecordTest.file(dcim, "d.txt", 30, 4);
        // Asks for 50 << 20 = 52,428,800 bytes to be freed; the test expects a.mp4 and b.mp4 to be
        // deleted while c.mp4 and the non-video d.txt stay.
        MediaUtils.deleteOldDocuments(DocumentFile.fromTreeUri(context, tree), 50 << 20);
        assertFalse(oldest.exists());
        assertFalse(older.exists());
        assertTrue(old.exists());
        assertTrue(text.exists());
    }

    /** Once the picked folder is gone, recordings go to the default folder, and loop recording frees space there. */
    @Test
    public void loopRecordingFreesDefaultFolderWhenPickedFolderIsGone() throws Exception {
        // Grants the persisted read and write permission on the tree, so the service counts the
        // stored location as valid at start.
        context.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        App.setPreference("sdcard_path_uri", tree.toString());
        App.setPreference("save_to_sdcard", true);
        App.setPreference("enable_mic", false);
        app = App.start();
        assertTrue(app.service.isSaveLocationValid());
        // Removing DCIM after start makes the picked folder unusable, so files fall back to the
        // default save folder.
        dcim.delete();
        final File dir = new File(SettingsActivity.saveDirPath), oldest = RecordTest.file(dir, "a.mp4", 60, 2);
        // Registers block counts for the default folder so the service's free-space check sees a
        // small disk and cleanupOldFiles has to delete.
        ShadowStatFs.registerStats(dir, 1 << 20, 150, 150);
        app.service.cleanupOldFiles();
        assertFalse(oldest.exists());
    }
}
