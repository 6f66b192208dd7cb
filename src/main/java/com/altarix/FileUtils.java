package com.altarix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;

/**
 * Turns the image and file URIs the app stores into file system paths.
 */
public class FileUtils {

    /**
     * A file:// URI (or a bare path) gives its path. A content:// URI of the app's own
     * FileProvider ("<package>.provider") is mapped back to its file through the provider's path
     * table; any other content:// URI gives the provider's _data column. Null when no path is
     * known.
     */
    public static String getPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            return uri.getPath();
        }
        if (!scheme.equals("content")) {
            return null;
        }
        if ((context.getPackageName() + ".provider").equals(uri.getAuthority())) {
            return getProviderFilePath(context, uri);
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A FileProvider URI has the path /<name>/<file path below that root>; the provider's
     * meta-data XML names each root (e.g. <external-path name="images" path="altaRix/"/>).
     */
    private static String getProviderFilePath(Context context, Uri uri) {
        String path = uri.getPath();
        int split = path.indexOf('/', 1);
        if (split < 0) {
            return null;
        }
        String name = path.substring(1, split);
        String rest = path.substring(split + 1);
        try {
            ProviderInfo info = context.getPackageManager().resolveContentProvider(uri.getAuthority(), PackageManager.GET_META_DATA);
            XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS");
            int type;
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && name.equals(in.getAttributeValue(null, "name"))) {
                    File root = getProviderRoot(context, in.getName());
                    if (root != null) {
                        String sub = in.getAttributeValue(null, "path");
                        if (sub != null) {
                            root = new File(root, sub);
                        }
                        return new File(root, rest).getPath();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static File getProviderRoot(Context context, String tag) {
        switch (tag) {
            case "root-path":
                return new File("/");
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path":
                return context.getExternalFilesDir(null);
            case "external-cache-path":
                return context.getExternalCacheDir();
            default:
                return null;
        }
    }
}
