/*
 * Finish listener that has MediaUtils scan the saved file, reaching the service through the
 * owner's task; unlike SaveTask, it shows no toast.
 */
package com.gallalio.android.usbcamera;

import com.gallalio.android.encoder.FinishListener;

final class SaveCallback implements FinishListener
{
    final LoopRecordSwitchTask owner;
    final String fileName;
    SaveCallback(LoopRecordSwitchTask owner, String fileName)
    {
        this.owner = owner;
        this.fileName = fileName;
    }

    @Override
    public final void onFinish() {
        MediaUtils.scanMediaFile(owner.task.service, fileName);
    }
}
