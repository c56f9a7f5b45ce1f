/*
 * Callback Recorder.stop takes, run once the recording's file is closed.
 */
package com.gallalio.android.encoder;

/**
 * Told once, on the recorder's finishing thread, when a stopped recording's file is complete.
 */
public interface FinishListener {
    void onFinish();
}
