/*
 * Robolectric tests that drive MainActivity with a connected test camera through the adjust panel,
 * the image size menu, pinch and drag on the preview, the exit and background prompts, full-screen
 * startup and preview size fallbacks. Every test begins with connected(), which sets the app field
 * that tearDown stops. The touch helpers share the time, x and y fields: touch stamps each event
 * with a rising time, and pinch and drag build their gestures around (x, y). PickyCamera and
 * open() put a camera that refuses chosen formats and widths into the service, then rerun
 * OpenCameraTask so the fallback paths can be checked.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.serenegiant.usb.UVCCamera;

import org.gallalio.android.AVC03M.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Adjust, size, zoom, leaving, screen options; preview size fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Seek bar ids in the same order that values() reads the camera, so bars() and values(camera)
     * can be compared index by index.
     */
    private static final int[] BARS = {R.id.seekBarBrightness, R.id.seekBarContrast, R.id.seekBarHue,
            R.id.seekBarSaturation, R.id.seekBarSharpness, R.id.seekBarGamma, R.id.seekBarWhiteBalance, R.id.seekBarGain};
    /**
     * The default shared preferences of the test application, read and written directly by the
     * size fallback tests.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private App app;
    /**
     * Clock in milliseconds for the synthetic touch events; it only grows, by 20 per event and by
     * 1000 before each gesture, so event times keep rising across gestures.
     */
    private long time = 1000;
    /**
     * Gesture centre, set to the middle of the preview before pinch or drag is used.
     */
    private float x, y;

    @After
    public void tearDown() {
        // Stops the app that connected() started; every test here calls connected() first.
        app.stop();
    }

    private MainActivity connected() {
        app = App.start();
        app.plugCamera("Test Camera", false);
        return app.activity;
    }

    private static int[] values(UVCCamera c) {
        return new int[] {c.getBrightness(), c.getContrast(), c.getHue(), c.getSaturation(), c.getSharpness(),
                c.getGamma(), c.getWhiteBlance(), c.getGain()};
    }

    private int[] bars() {
        final int[] progress = new int[BARS.length];
        // Reads each bar's progress in BARS order, giving the array that the asserts compare with
        // camera values.
        for (int i = 0; i < BARS.length; i++) progress[i] = ((SeekBar) app.activity.findViewById(BARS[i])).getProgress();
        return progress;
    }

    @Test
    public void adjustPanelWritesToCameraReadsBackResetsAndCloses() {
        final MainActivity a = connected();
        final UVCCamera camera = app.service.getUvcCamera();
        // Contrast is changed before the panel opens, so the 30 in the bars shows the panel reads
        // the camera's current values, while the other bars show 50 and gain shows 0.
        camera.setContrast(30);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_adjust));
        final View panel = a.findViewById(R.id.cameraControl);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertArrayEquals(new int[] {50, 30, 50, 50, 50, 50, 50, 0}, bars());

        // The user moves each bar one step with the arrow key.
        for (int id : BARS) a.findViewById(id).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One right-arrow step moves each value up by one (50 to 51, 30 to 31, gain 0 to 1), and
        // the camera already holds the new values, so each bar change is written through at once.
        assertArrayEquals(new int[] {51, 31, 51, 51, 51, 51, 51, 1}, values(camera));
        a.findViewById(R.id.radioButton60Hz).performClick();
        // The 60 Hz button sets power line frequency 2 and the 50 Hz button sets 1.
        assertEquals(2, camera.getPowerlineFrequency());
        a.findViewById(R.id.radioButton50Hz).performClick();
        assertEquals(1, camera.getPowerlineFrequency());

        a.findViewById(R.id.buttonReset).performClick();
        // Reset puts every setting back to 50 except gain at 0, and the next line checks that the
        // bars follow the camera.
        assertArrayEquals(new int[] {50, 50, 50, 50, 50, 50, 50, 0}, values(camera));
        assertArrayEquals(values(camera), bars());

        a.findViewById(R.id.buttonClose).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_adjust));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // With the panel open, back only hides the panel; the null dialog check shows no exit
        // prompt was raised.
        a.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sizeMenuListsCameraSizesAndRestartsPreviewAtPick() {
        final MainActivity a = connected();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_image_size));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the camera's two sizes, with item 0, the current 640 x 480, checked.
        assertArrayEquals(new CharSequence[] {"640 x 480", "1280 x 720"}, shadowOf(dialog).getItems());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        // Runs the queued work so the preview restarts at the picked size before it is read back.
        App.idle();
        assertEquals(1280, app.service.getPreviewWidth());
        assertEquals(720, app.service.getPreviewHeight());
        final AtomicInteger frameBytes = new AtomicInteger();
        app.service.getUvcCamera().setFrameCallback(frame -> frameBytes.set(frame.remaining()), 4);
        // At 1280 x 720 a frame holds 1280 * 720 * 3 / 2 = 1,382,400 bytes; the wait ends only
        // when a frame of that size arrives, showing that the new size reached the frames.
        App.waitFor(() -> frameBytes.get() == 1280 * 720 * 3 / 2);

        // With an empty size list the menu shows an error toast instead of a dialog.
        app.service.supportedSizes = new ArrayList<>();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_image_size));
        assertEquals(a.getString(R.string.app_could_not_change_video_size), ShadowToast.getTextOfLatestToast());
    }

    /** Sends one touch event to the preview, pointers given as x, y pairs. */
    private void touch(int action, float... xy) {
        // Number of pointers; an odd trailing value in xy is dropped by the integer division.
        final int n = xy.length / 2;
        final MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        final MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        time += 20;
        // Down time and event time are both set to the current clock, with pressure and size 1 and
        // no meta state, buttons, device, edge flags, source or flags.
        app.activity.uvcTextureView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers about (x, y): span `from`, 2 * from (the detector starts), then 2 * to. */
    private void pinch(float from, float to) {
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        time += 1000;
        touch(MotionEvent.ACTION_DOWN, x - from / 2, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, x - from / 2, y, x + from / 2, y);
        // The first move doubles the span to 2 * from; the last move reaches 2 * to, so the zoom
        // changes by to / from.
        touch(MotionEvent.ACTION_MOVE, x - from, y, x + from, y);
        touch(MotionEvent.ACTION_MOVE, x - to, y, x + to, y);
        touch(MotionEvent.ACTION_POINTER_UP | second, x - to, y, x + to, y);
        touch(MotionEvent.ACTION_UP, x - to, y);
    }

    private void drag(float dx, float dy) {
        time += 1000;
        // A drag is a single finger that goes down, makes one move by (dx, dy) and lifts at the
        // end point.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void assertTransform(float scale, float x, float y) {
        final float[] values = new float[9];
        // Reads the preview's transform matrix; the zoom is the X scale, and the pan is the X and
        // Y translation.
        app.activity.uvcTextureView.getTransform(null).getValues(values);
        assertEquals(scale, values[Matrix.MSCALE_X], 0.01f);
        assertEquals(x, values[Matrix.MTRANS_X], 0.5f);
        assertEquals(y, values[Matrix.MTRANS_Y], 0.5f);
    }

    @Test
    public void pinchZoomsOneToSevenDragPansInBoundsTapTogglesFullScreen() {
        final MainActivity a = connected();
        final float w = a.uvcTextureView.getWidth(), h = a.uvcTextureView.getHeight();
        assertTrue(w > 0 && h > 0);
        x = w / 2;
        y = h / 2;
        // pinch(200, 400) takes the span from 400 to 800, a factor of 2; the huge drag then shows
        // the pan is clamped at -(2 - 1) * w and -(2 - 1) * h.
        pinch(200, 400);
        drag(-100000, -100000);
        assertTransform(2, -w, -h);
        // Spans go from 400 to 4000, a factor of 10, which would give 20, but the zoom stops at 7,
        // so the farthest pan is -6 * w, -6 * h.
        pinch(200, 2000);
        drag(-100000, -100000);
        assertTransform(7, -6 * w, -6 * h);
        // Dragging the other way clamps the pan at 0, the top-left edge.
        drag(100000, 100000);
        assertTransform(7, 0, 0);
        drag(-100000, -100000);
        // Spans go from 4000 to 400: 7 * 0.1 = 0.7 is raised to 1, and the pan returns to 0 even
        // though the view had been dragged to a corner.
        pinch(2000, 200);
        assertTransform(1, 0, 0);

        // A drag with no movement acts as a tap and hides the action bar and the floating buttons.
        drag(0, 0);
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.fab_container).getVisibility());
        // A 2-pixel move still counts as a tap and shows them again; the check is made only after
        // the main looper has been advanced one second.
        drag(2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_container).getVisibility());
    }

    private void click(int message, int button) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks which prompt is showing, and that the activity is not already finishing, before
        // the button is pressed.
        assertEquals(app.app.getString(message), shadowOf(dialog).getMessage().toString());
        assertFalse(app.activity.isFinishing());
        dialog.getButton(button).performClick();
        App.idle();
    }

    private void assertLeft(boolean serviceStopped) {
        assertTrue(app.activity.isFinishing());
        // Runs the activity through pause, stop and destroy so that any service stop caused by
        // leaving is recorded before it is checked.
        app.activityController.pause().stop().destroy();
        assertEquals(serviceStopped, shadowOf(app.app).getNextStoppedService() != null);
    }

    @Test
    public void backAsksToExitAndYesStopsService() {
        connected().onBackPressed();
        // Yes on the exit prompt finishes the activity and stops the service.
        click(R.string.exit_prompt, DialogInterface.BUTTON_POSITIVE);
        assertLeft(true);
    }

    @Test
    public void backgroundWarnsAboutMicThenLeavesServiceRunning() {
        connected().onBackPressed();
        // The neutral button means leave for the background; with the microphone on by default, a
        // warning follows, and confirming it leaves with the service still running.
        click(R.string.exit_prompt, DialogInterface.BUTTON_NEUTRAL);
        click(R.string.background_mic_warning, DialogInterface.BUTTON_POSITIVE);
        assertLeft(false);
    }

    @Test
    public void backgroundMenuWithoutMicLeavesAtOnce() {
        // With the microphone off, no warning is needed, so the background menu leaves without any
        // dialog.
        App.setPreference("enable_mic", false);
        connected().onOptionsItemSelected(new RoboMenuItem(R.id.item_enter_background));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertLeft(false);
    }

    @Test
    public void fullScreenStartupScreenOnWakeLockWhileShown() {
        App.setPreference("full_screen_startup", true);
        final MainActivity a = connected();
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.fab_container).getVisibility());
        // Full-screen startup hides the bars, keeps the screen on through the window flag, and
        // holds a wake lock only while the activity is resumed.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        app.activityController.pause();
        assertFalse(lock.isHeld());
        app.activityController.resume();
        assertTrue(lock.isHeld());
    }

    /** Refuses MJPEG, and YUYV wider than maxYuyvWidth. */
    private static final class PickyCamera extends UVCCamera {
        /**
         * Widest YUYV size this camera accepts; 0 refuses every size.
         */
        int maxYuyvWidth;
        /**
         * Last format accepted, or -1 if no size has been accepted yet.
         */
        int format = -1;

        @Override
        public void setPreviewSize(int width, int height, int format) {
            // A refused request throws before reaching the real camera, so format keeps its
            // earlier value.
            if (format == FRAME_FORMAT_MJPEG || width > maxYuyvWidth) throw new IllegalArgumentException();
            super.setPreviewSize(width, height, format);
            this.format = format;
        }
    }

    private void assertPreview(String size) {
        assertEquals(size, app.service.getPreviewWidth() + "x" + app.service.getPreviewHeight());
    }

    private void assertCameraError() {
        assertNull(app.service.getUvcCamera());
        assertEquals(app.app.getString(R.string.uvc_device_error), ShadowToast.getTextOfLatestToast());
    }

    /** OpenCameraTask with a PickyCamera, 1280 x 720 being the current size. */
    private PickyCamera open(int maxYuyvWidth) {
        // Releases the current camera before the picky one is put in, so the task opens the new
        // camera.
        app.service.releaseCamera();
        final PickyCamera camera = new PickyCamera();
        camera.maxYuyvWidth = maxYuyvWidth;
        app.service.uvcCamera = camera;
        // Sets 1280 x 720 as the current size that the task tries first.
        app.service.setPreviewSize(1280, 720);
        // Runs the open task synchronously on the test thread, then idles so that main-thread
        // results are posted.
        new OpenCameraTask(new UsbConnectListener(app.service), null, preferences).run();
        App.idle();
        return camera;
    }

    @Test
    public void openKeepsListedSizeElseFallsBackTo640x480() {
        // 800 x 600 is not one of the camera's sizes (640 x 480 and 1280 x 720), so the connect
        // falls back and stores 640 x 480.
        preferences.edit().putInt("preview_width", 800).putInt("preview_height", 600).putBoolean("enable_mic", false).commit();
        connected();
        assertPreview("640x480");
        assertEquals("640x480", preferences.getInt("preview_width", 0) + "x" + preferences.getInt("preview_height", 0));
        // Removing the stored width lets the later check of 640 show that the fallback itself
        // wrote it.
        preferences.edit().remove("preview_width").commit();

        // PickyCamera accepts only YUYV, so the accepted format is YUYV and the listed 1280 x 720
        // is kept while it fits the 1280 limit.
        assertEquals(UVCCamera.FRAME_FORMAT_YUYV, open(1280).format);
        assertPreview("1280x720");
        // With a 640 limit, 1280 x 720 is refused and the task falls back to 640 x 480 in YUYV.
        assertEquals(UVCCamera.FRAME_FORMAT_YUYV, open(640).format);
        assertPreview("640x480");
        assertEquals(640, preferences.getInt("preview_width", 0));
        // With nothing accepted, the service drops the camera and shows the device error toast.
        open(0);
        assertCameraError();
    }

    @Test
    public void startPreviewFallsBackTo640x480() {
        App.setPreference("enable_mic", false);
        connected();
        // Starting the preview at the unlisted 800 x 600 falls back to 640 x 480.
        app.service.setPreviewSize(800, 600);
        app.service.startPreview();
        assertPreview("640x480");

        final PickyCamera camera = open(1280);
        // The limit is lowered after a successful open, so only the restart, not the open, meets
        // the refusal.
        camera.maxYuyvWidth = 640;
        app.service.startPreview();
        App.idle();
        assertPreview("640x480");
        assertEquals(UVCCamera.FRAME_FORMAT_YUYV, camera.format);
        camera.maxYuyvWidth = 0;
        app.service.startPreview();
        App.idle();
        assertCameraError();
    }
}
