/*
 * Copies a file through NIO channels after creating the destination's parent folders, and builds a
 * move out of that copy followed by deleting the source.
 */
package device.apps.scan2set.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
    private static final String TAG = "Scan2Set.FileUtils";

    public static void copy(File from, File to) throws IOException {
        File path = to.getParentFile();
        // A null parent skips creation, and so does an existing directory; only a failed mkdirs
        // throws.
        if (path != null && !path.isDirectory() && !path.mkdirs()) {
            throw new IOException("Can not mkdirs " + path.getAbsolutePath());
        }
        try (FileInputStream inputStream = new FileInputStream(from);
            FileOutputStream outputStream = new FileOutputStream(to);
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();) {
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
    }

    public static void move(File from, File to) throws IOException {
        copy(from, to);
        // A failed delete is only logged, so a move can leave both files in place without any
        // exception.
        if (!from.delete()) {
            Log.w(TAG, "Failed to delete the original file " + from.getAbsolutePath());
        }
    }
}
