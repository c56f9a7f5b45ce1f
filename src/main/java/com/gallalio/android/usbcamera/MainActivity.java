/*
 * Runs the screen that shows a USB camera's live picture and drives a separately started
 * USBCameraService, which holds the camera, its USB monitor and the preview. The service is
 * started in onCreate, bound in onResume and unbound in onPause, and every use of cameraService
 * checks for null first. Small listener classes get this activity and call back into its
 * package-private methods for taps, dialogs and buttons. Seek bars send image settings to the
 * UVCCamera only on user drags, and syncControlsWithCamera reads them back. The backgroundMode
 * flag decides whether onDestroy stops the service.
 */
package com.gallalio.android.usbcamera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.CameraDialog.CameraDialogParent;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.util.List;

import org.gallalio.android.AVC03M.R;

public class MainActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, CameraDialogParent {

    /**
     * Preview view; its listener is set in onCreate and it is made visible again when returning
     * from settings.
     */
    ZoomableTextureView uvcTextureView;
    Surface previewSurface;
    /**
     * Null until a listener sets it, so each use here checks it first.
     */
    USBCameraService cameraService;
    /**
     * Partial wake lock created in onCreate, taken in onResume and released in onPause.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * When true at onDestroy, the service keeps running after the activity is gone.
     */
    boolean backgroundMode = false;
    /**
     * True while the action bar and floating buttons are shown; toggleFullScreen flips on it.
     */
    boolean uiVisible;

    private final ServiceConnection serviceConnection = new MainServiceConnection(this);
    private final TextureView.SurfaceTextureListener textureListener = new SurfaceListener(this);
    /**
     * Created in onCreate but registered only in onResume, so it exists before the first
     * registration.
     */
    private StatusReceiver packageActionReceiver;


    /**
     * Hides the action bar and the floating buttons and sets the window's full-screen flag;
     * toggleFullScreen undoes each step.
     */
    final void enterFullScreen() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        findViewById(R.id.fab_container).setVisibility(View.GONE);
        uiVisible = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Any exception from a view lookup or the menu refresh is swallowed. invalidateOptionsMenu
     * reruns onPrepareOptionsMenu, so the adjust and size items follow the camera state.
     */
    final void setCaptureControlsEnabled(final boolean enable) {
        try {
            findViewById(R.id.floating_action_record).setEnabled(enable);
            findViewById(R.id.floating_action_snapshot ).setEnabled(enable);
            findViewById(R.id.textViewUVCPrompt).setVisibility(enable ? View.GONE : View.VISIBLE);
            // Disabling also closes the control panel, so no sliders stay open without a usable
            // camera.
            if(!enable) {
                findViewById(R.id.cameraControl).setVisibility(View.GONE);
            }
            invalidateOptionsMenu();
        } catch (Exception ignored) { }
    }

    @SuppressWarnings("deprecation")
    final void confirmBackgroundMode() {
        // The "enable_mic" preference defaults to true, so the mic warning shows unless the user
        // turned the mic off.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_mic", true)) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.background_mic_warning)
                    .setPositiveButton(android.R.string.ok, new BackgroundConfirmListener(this))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            // With no mic, leave at once; the flag keeps onDestroy from stopping the service.
            backgroundMode = true;
            finish();
        }
    }

    final void syncControlsWithCamera() {
        // Either null makes this a no-op, so it is safe to call before the service binds or a
        // camera opens.
        if (cameraService == null) return;
        final UVCCamera camera = cameraService.getUvcCamera();
        if (camera == null) return;

        final SeekBar seekBarBrightness = findViewById(R.id.seekBarBrightness);
        final SeekBar seekBarContrast = findViewById(R.id.seekBarContrast);
        final SeekBar seekBarHue = findViewById(R.id.seekBarHue);
        final SeekBar seekBarSaturation = findViewById(R.id.seekBarSaturation);
        final SeekBar seekBarSharpness = findViewById(R.id.seekBarSharpness);
        final SeekBar seekBarGamma = findViewById(R.id.seekBarGamma);
        final SeekBar seekBarWhiteBalance = findViewById(R.id.seekBarWhiteBalance);
        final SeekBar seekBarGain = findViewById(R.id.seekBarGain);
        final RadioGroup radioGroupFreq = findViewById(R.id.radioGroupFreq);

        // Refreshes the camera's cached values before the getters read them.
        camera.updateCameraParams();

        // setProgress reports to onProgressChanged with fromUser false, so these updates are not
        // written back to the camera.
        seekBarBrightness.setProgress(camera.getBrightness());
        seekBarContrast.setProgress(camera.getContrast());
        seekBarHue.setProgress(camera.getHue());
        seekBarSaturation.setProgress(camera.getSaturation());
        seekBarSharpness.setProgress(camera.getSharpness());
        seekBarGamma.setProgress(camera.getGamma());
        seekBarWhiteBalance.setProgress(camera.getWhiteBlance());
        seekBarGain.setProgress(camera.getGain());

        // A power line frequency of 1 means 50 Hz.
        radioGroupFreq.check(camera.getPowerlineFrequency() == 1 ? R.id.radioButton50Hz : R.id.radioButton60Hz);
    }

    // Lets the listener classes run the default back behaviour.
    final void superOnBackPressed() {
        super.onBackPressed();
    }

    final void toggleFullScreen() {
        if (uiVisible) {
            enterFullScreen();
        } else {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.show();
            findViewById(R.id.fab_container).setVisibility(View.VISIBLE);
            uiVisible = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * A tap on the preview or the panel's Close button: closes the control panel when it is open,
     * else shows or hides the action bar and the buttons.
     */
    final void handleTap() {
        // The control panel takes priority, the same order onBackPressed uses.
        if (findViewById(R.id.cameraControl).getVisibility() == View.VISIBLE)
            findViewById(R.id.cameraControl).setVisibility(View.GONE);
        else
            toggleFullScreen();
    }

    // Yes on the exit prompt: leaves without the background flag, so onDestroy stops the service.
    final void handleDialogConfirm() {
        backgroundMode = false;
        finish();
    }

    @Override
    public USBMonitor getUSBMonitor() {
        // Returns null while unbound, which the camera picker gets as its monitor.
        return cameraService != null ? cameraService.getUsbMonitor() : null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            // Request code 0 comes from opening SettingsActivity in onOptionsItemSelected. The
            // rotation preference may have changed, so orientation is applied again, and the
            // service that was stopped before settings opened is started again. resultCode and
            // data are not read.
            case 0:

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                final boolean ignoreDeviceRotation = preferences.getBoolean("ignore_device_rotation", false);
                if (ignoreDeviceRotation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                uvcTextureView.setVisibility(View.VISIBLE);
                startService(new Intent(this, USBCameraService.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open control panel before anything else.
        if (findViewById(R.id.cameraControl).getVisibility() == View.VISIBLE) {
            //Hide settings panel instead of going back.
            findViewById(R.id.cameraControl).setVisibility(View.GONE);
            return;
        }

        // Three-way exit prompt: Yes leaves and stops the service, No keeps the activity, and the
        // neutral button goes to background mode.
        new AlertDialog.Builder(MainActivity.this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.exit_prompt)
            .setPositiveButton(android.R.string.yes, new ExitConfirmListener(this))
            .setNegativeButton(android.R.string.no, null)
            .setNeutralButton(R.string.background, new BackgroundClickListener(this))
            .show();
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Orientation is requested before super.onCreate and setContentView, so the first layout
        // uses it.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean ignoreDeviceRotation = preferences.getBoolean("ignore_device_rotation", false);
        if (ignoreDeviceRotation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        super.onCreate(savedInstanceState);

        // Resets the flag so an earlier background exit cannot carry over into this run.
        backgroundMode = false;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        packageActionReceiver = new StatusReceiver(this);

        // Start service
        startService(new Intent(this, USBCameraService.class));

        uiVisible = true;

        // Prepare camera preview
        uvcTextureView = findViewById(R.id.uvcCameraTextureView);
        uvcTextureView.setSurfaceTextureListener(textureListener);
        
        // Setup touch events
        findViewById(android.R.id.content).setOnClickListener(new HideControlsClickListener(this));
        uvcTextureView.setVisibility(View.VISIBLE);
        // Taps on the preview go to TouchListener; taps elsewhere in the content view hide or show
        // the controls.
        uvcTextureView.setOnTouchListener(new TouchListener(this));

        // Setup buttons.
        final FloatingActionButton buttonRecord = findViewById(R.id.floating_action_record);
        buttonRecord.setOnClickListener(new FabClickListener(this));

        final FloatingActionButton buttonCapture = findViewById(R.id.floating_action_snapshot);
        buttonCapture.setOnClickListener(new CaptureClickListener(this));

        final Button buttonReset = findViewById(R.id.buttonReset);
        buttonReset.setOnClickListener(new CameraResetClickListener(this));

        final Button buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new CloseClickListener(this));

        // Setup seek bars.

        final SeekBar seekBarBrightness = findViewById(R.id.seekBarBrightness);
        final SeekBar seekBarContrast = findViewById(R.id.seekBarContrast);
        final SeekBar seekBarHue = findViewById(R.id.seekBarHue);
        final SeekBar seekBarSaturation = findViewById(R.id.seekBarSaturation);
        final SeekBar seekBarSharpness = findViewById(R.id.seekBarSharpness);
        final SeekBar seekBarGamma = findViewById(R.id.seekBarGamma);
        final SeekBar seekBarWhiteBalance = findViewById(R.id.seekBarWhiteBalance);
        final SeekBar seekBarGain = findViewById(R.id.seekBarGain);

        // One listener serves all eight bars; onProgressChanged tells them apart by view id.
        seekBarBrightness.setOnSeekBarChangeListener(this);
        seekBarContrast.setOnSeekBarChangeListener(this);
        seekBarHue.setOnSeekBarChangeListener(this);
        seekBarSaturation.setOnSeekBarChangeListener(this);
        seekBarSharpness.setOnSeekBarChangeListener(this);
        seekBarGamma.setOnSeekBarChangeListener(this);
        seekBarWhiteBalance.setOnSeekBarChangeListener(this);
        seekBarGain.setOnSeekBarChangeListener(this);

        // Setup radio group.
        final RadioGroup radioGroupFreq = findViewById(R.id.radioGroupFreq);
        radioGroupFreq.setOnCheckedChangeListener(new PowerlineListener(this));

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Uses the class name as the lock tag.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());

        if (preferences.getBoolean("full_screen_startup", false))
            enterFullScreen();

        // Warns when external storage is not mounted or the save folder has under 1,073,741,824
        // bytes (1024 * 1024 * 1024) free. The mount check comes first, so StatFs runs only on
        // mounted storage, and getSaveDirPath creates the folder when it is missing.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || new StatFs(SettingsActivity.getSaveDirPath()).getAvailableBytes() < 1024 * 1024 * 1024) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(R.string.space_warning)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service on a normal exit; a background exit keeps it, and with it the camera,
        // running.
        if (!backgroundMode) {
            stopService(new Intent(this, USBCameraService.class));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDialogResult(boolean canceled) {
        // A confirmed choice in the camera picker releases the current camera; a cancel leaves it
        // open.
        if (!canceled && cameraService != null) {
            cameraService.releaseCamera();
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, @NonNull final KeyEvent event) {
        final boolean handled;
        // Hardware keys fire the on-screen buttons through performClick, so Enter takes a snapshot
        // and the 4 key toggles recording with the same listeners as a tap.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            findViewById(R.id.floating_action_snapshot).performClick();
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_4) {
            findViewById(R.id.floating_action_record).performClick();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_adjust: {
                // Sync controls with camera.
                syncControlsWithCamera();

                // Hide or show controls (toggle).
                final int visible = findViewById(R.id.cameraControl).getVisibility();
                findViewById(R.id.cameraControl).setVisibility(visible == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            }
            case R.id.item_usb_device: {
                // Without a service there is no USB monitor, so the picker is not shown. This case
                // then falls to super.
                if (cameraService != null) {
                    // Show dialog for changing camera.
                    CameraDialog.showDialog(this);
                }

                break;
            }
            case R.id.item_settings: {
                // With a camera open, changing settings requires restarting the service, so
                // RestartSettingsListener confirms first.
                if (cameraService != null && cameraService.getUvcCamera() != null) {
                    // Prompt for effective settings change.
                    new AlertDialog
                            .Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.restart_service_prompt)
                            .setPositiveButton(android.R.string.yes, new RestartSettingsListener(this))
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                } else {
                    // Open settings
                    stopService(new Intent(this, USBCameraService.class));
                    // Request code 0 is what onActivityResult checks to restart the service.
                    startActivityForResult(new Intent(this, SettingsActivity.class), 0);
                }
                return true;
            }
            case R.id.item_image_size: {
                if (cameraService == null) return true;
                if (!cameraService.isCameraReady()) return true;
                final List<Size> supportedSizes = cameraService.getSupportedSizes();
                if (supportedSizes.size() == 0) {
                    Toast.makeText(this, R.string.app_could_not_change_video_size, Toast.LENGTH_LONG).show();
                    return true;
                }

                int currentWidth = cameraService.getPreviewWidth();
                int currentHeight = cameraService.getPreviewHeight();

                // Stays -1 when the current size is not in the list, which leaves no item checked.
                // Example: sizes 640x480 and 1280x720 with a 1280x720 preview give labels "640 x
                // 480" and "1280 x 720" and index 1.
                int currentIndex = -1;
                final String[] sizeStrings = new String[supportedSizes.size()];
                for (int i = 0; i < supportedSizes.size(); i++) {
                    final Size size = supportedSizes.get(i);
                    sizeStrings[i] = size.width + " x " + size.height;
                    if (currentWidth == size.width && currentHeight == size.height) {
                        currentIndex = i;
                    }
                }

                // The only button is Cancel; choosing an item is handled by
                // ResolutionClickListener, which gets the current size to compare with.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.size)
                        .setPositiveButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(sizeStrings, currentIndex, new ResolutionClickListener(this, currentWidth, supportedSizes, currentHeight))
                        .create()
                        .show();

                return true;
            }
            // Falls through to super after the confirmation dialog is shown.
            case R.id.item_enter_background: {
                confirmBackgroundMode();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onPause() {
        // Undoes onResume in the same order: wake lock, receiver, then the service.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        if (packageActionReceiver != null) {
            unregisterReceiver(packageActionReceiver);
        }

        if (cameraService != null) {
            // Detaches the preview while cameraService still refers to the bound service, before
            // unbinding.
            cameraService.detachPreview();
        }

        unbindService(serviceConnection);

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Adjust and size items show only when a camera is open; setCaptureControlsEnabled
        // refreshes this through invalidateOptionsMenu.
        final boolean canAdjust = cameraService != null && cameraService.getUvcCamera() != null;
        menu.findItem(R.id.item_adjust).setVisible(canAdjust);
        menu.findItem(R.id.item_image_size).setVisible(canAdjust);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (cameraService == null) return;
        final UVCCamera camera = cameraService.getUvcCamera();

            // Skips changes made by setProgress in syncControlsWithCamera and any change while no
            // camera is open.
            if (!fromUser || camera == null) {
                return;
            }

            switch (seekBar.getId()) {
                case R.id.seekBarBrightness:
                    camera.setBrightness(progress);
                    break;
                case R.id.seekBarContrast:
                    camera.setContrast(progress);
                    break;
                case R.id.seekBarHue:
                    camera.setHue(progress);
                    break;
                case R.id.seekBarSaturation:
                    camera.setSaturation(progress);
                    break;
                case R.id.seekBarSharpness:
                    camera.setSharpness(progress);
                    break;
                case R.id.seekBarGamma:
                    camera.setGamma(progress);
                    break;
                case R.id.seekBarWhiteBalance:
                    camera.setWhiteBlance(progress);
                    break;
                case R.id.seekBarGain:
                    camera.setGain(progress);
                    break;
                default:
                    break;
            }


        
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Capture buttons start disabled on each resume and show the connect prompt until
        // something calls this with true.
        setCaptureControlsEnabled(false);

        IntentFilter intentFilter = new IntentFilter();
        // Broadcasts are matched by an action equal to the package name.
        intentFilter.addAction(getPackageName());
        registerReceiver(packageActionReceiver, intentFilter);

        // BIND_NOT_FOREGROUND keeps this binding from raising the service to foreground priority.
        bindService(new Intent(this, USBCameraService.class), serviceConnection, Context.BIND_NOT_FOREGROUND);

        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // After a drag, reads the values back so the bars show what the camera reports rather than
        // the raw slider positions.
        syncControlsWithCamera();
    }
}
