package com.altarix;

import android.content.Context;
import android.net.Uri;

/**
 * Turns the image and file URIs the app stores into file system paths.
 */
public class FileUtils {

    /**
     * A file:// URI (or a bare path) gives its path; the app stores no other kind (ImagePicker
     * copies a picked image into a file of its own). Null otherwise.
     */
    public static String getPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            return uri.getPath();
        }
        return null;
    }
}
