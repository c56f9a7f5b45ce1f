package com.gallalio.android.usbcamera;

import android.support.v4.provider.DocumentFile;

import java.util.Comparator;

/**
 * Sorts documents newest first by lastModified; equal times compare as 0.
 */
final class DocumentTimeComparator implements Comparator
{
    /**
     * The raw Comparator casts both arguments, so any non-DocumentFile throws ClassCastException.
     */
    public final int compare(Object obj, Object obj1)
    {
        DocumentFile documentfile = (DocumentFile)obj;
        DocumentFile documentfile1 = (DocumentFile)obj1;
        if(documentfile.lastModified() > documentfile1.lastModified())
            return -1;
        return documentfile.lastModified() < documentfile1.lastModified() ? 1 : 0;
    }
}
