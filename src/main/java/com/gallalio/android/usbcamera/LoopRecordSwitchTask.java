package com.gallalio.android.usbcamera;

final class LoopRecordSwitchTask implements Runnable {
    final LoopRecordTimerTask task;

    LoopRecordSwitchTask(LoopRecordTimerTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Does nothing if recording already stopped. Otherwise it closes the current segment, with
        // its path captured first, and immediately starts a new file.
        if(task.service.recorder.isRecording()) {
            String path = task.service.recorder.getPath();
            task.service.recorder.stop(new SaveCallback(this, path));
            task.service.startRecordingFile();
        }
    }
}
