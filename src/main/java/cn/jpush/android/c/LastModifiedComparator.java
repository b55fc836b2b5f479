/*
 * getCacheDir sorts internal cache entries with this, so the least recently modified entry lands
 * last; equal times compare as 0.
 */
package cn.jpush.android.c;

import java.io.File;
import java.util.Comparator;

// Orders files newest first
final class LastModifiedComparator implements Comparator<File> {
    @Override
    public final int compare(File first, File second) {
        if (first.lastModified() > second.lastModified()) {
            return -1;
        } else if (first.lastModified() < second.lastModified()) {
            return 1;
        } else {
            return 0;
        }
    }
}
