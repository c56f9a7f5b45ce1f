/*
 * Sorts Files newest first by lastModified: a newer file returns -1, an older one 1, and equal
 * times 0.
 */
package com.gallalio.android.usbcamera;

import java.io.File;
import java.util.Comparator;

final class FileTimeComparator implements Comparator<File>
{
    public final int compare(File file, File file1)
    {
        if(file.lastModified() > file1.lastModified())
            return -1;
        return file.lastModified() < file1.lastModified() ? 1 : 0;
    }
}
