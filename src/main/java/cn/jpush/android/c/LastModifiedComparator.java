package cn.jpush.android.c;

import java.io.File;
import java.util.Comparator;

// Orders files newest first
final class LastModifiedComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        File file1 = (File)first;
        File file2 = (File)second;
        if (file1.lastModified() > file2.lastModified()) {
            return -1;
        } else if (file1.lastModified() < file2.lastModified()) {
            return 1;
        } else {
            return 0;
        }
    }
}
