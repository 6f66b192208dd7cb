package com.altarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Gets an image from the camera or the gallery (other programs) into a file of the app's own.
 * The stored location is that file's file:// URI.
 */
public class ImagePicker {

    // longest side, in pixels, that resize leaves an image with
    private static final int MAX_SIDE = 1600;

    /**
     * A chooser of the gallery and the camera. The camera writes to a new file of the app's, whose
     * path is kept in CFG "CAMERA_FILE" until its result comes back.
     */
    public static Intent getPickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        File photo = newImageFile(context);
        context.getSharedPreferences("CFG", Context.MODE_PRIVATE).edit().putString("CAMERA_FILE", photo.getPath()).commit();
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(context, context.getPackageName() + ".provider", photo));
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(pickIntent, "Select Image");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        return chooser;
    }

    /**
     * The picked image (copied into a file of the app's) or the photo the camera took, resized; the
     * map's "fileuri" is its URI as text. Null when nothing came back.
     */
    public static HashMap<String, String> getImageLocationFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        File image;
        Uri picked = data == null ? null : data.getData();
        try {
            if (picked == null) {
                image = new File(context.getSharedPreferences("CFG", Context.MODE_PRIVATE).getString("CAMERA_FILE", ""));
                if (image.length() == 0) {
                    return null;
                }
            } else {
                image = newImageFile(context);
                InputStream in = context.getContentResolver().openInputStream(picked);
                OutputStream out = new FileOutputStream(image);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                out.close();
            }
        } catch (IOException e) {
            Log.e("ImagePicker", "unable to copy the image", e);
            return null;
        }
        Uri uri = Uri.fromFile(image);
        resize(uri, image.getPath());

        HashMap<String, String> location = new HashMap<String, String>();
        location.put("fileuri", uri.toString());
        return location;
    }

    /**
     * Scales the image file at path down in place (JPEG) so that its longest side is at most
     * MAX_SIDE; a smaller image is left as it is.
     */
    public static void resize(Uri uri, String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        if (longest <= MAX_SIDE) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longest / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return;
        }
        float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            Log.e("ImagePicker", "unable to resize " + uri, e);
        }
    }

    private static File newImageFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, "img_" + System.currentTimeMillis() + ".jpg");
    }
}
