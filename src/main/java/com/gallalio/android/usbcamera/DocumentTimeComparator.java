/*
 * Orders DocumentFile entries newest first by last-modified time: a time of 200 sorts before 100,
 * and equal times compare as 0.
 */
package com.gallalio.android.usbcamera;

import android.support.v4.provider.DocumentFile;

import java.util.Comparator;

final class DocumentTimeComparator implements Comparator<DocumentFile>
{
    public final int compare(DocumentFile documentfile, DocumentFile documentfile1)
    {
        if(documentfile.lastModified() > documentfile1.lastModified())
            return -1;
        return documentfile.lastModified() < documentfile1.lastModified() ? 1 : 0;
    }
}
