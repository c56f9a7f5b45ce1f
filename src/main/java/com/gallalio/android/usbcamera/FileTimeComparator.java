package com.gallalio.android.usbcamera;

import java.io.File;
import java.util.Comparator;

/**
 * Newest-first ordering of files by lastModified; equal times tie.
 */
final class FileTimeComparator implements Comparator
{
    public final int compare(Object obj, Object obj1)
    {
        File file = (File)obj;
        File file1 = (File)obj1;
        // Descending: the newer file returns -1 and sorts first.
        if(file.lastModified() > file1.lastModified())
            return -1;
        return file.lastModified() < file1.lastModified() ? 1 : 0;
    }
}
