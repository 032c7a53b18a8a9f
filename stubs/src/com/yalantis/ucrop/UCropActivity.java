// Stand-in for uCrop's UCropActivity, without UI: decodes the source (ContentResolver; EXIF rotation applied),
// centre-crops it to the asked aspect ratio (none asked: whole image), compresses it to the destination Uri and
// finishes with RESULT_OK + the output Uri, or with uCrop's RESULT_ERROR (96) and no output if that fails.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    private static final int RESULT_ERROR = 96;
    // Like uCrop, the source is decoded at most at about screen size (power-of-two sampling).
    private static final int MAX_BITMAP_SIZE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri output = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(in.getParcelableExtra(UCrop.EXTRA_INPUT_URI), output,
                    in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0),
                    Bitmap.CompressFormat.valueOf(in.hasExtra(UCrop.EXTRA_COMPRESSION_FORMAT_NAME)
                            ? in.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT_NAME) : "JPEG"),
                    in.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90));
            // uCrop also returns the crop's aspect ratio, size and offsets in this intent; here
            // only the output Uri is put, so those extras read as their defaults.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            // uCrop puts the Throwable under UCrop.EXTRA_ERROR; this intent is empty, so the error
            // read from it is null.
            setResult(RESULT_ERROR, new Intent());
        }
        finish();
    }

    private void crop(Uri source, Uri output, float ratioX, float ratioY, Bitmap.CompressFormat format, int quality)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream is = resolver.openInputStream(source)) {
            BitmapFactory.decodeStream(is, null, opts);
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_BITMAP_SIZE) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream is = resolver.openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(is, null, opts);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        int degrees;
        try (InputStream is = resolver.openInputStream(source)) {
            degrees = new ExifInterface(is).getRotationDegrees();
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (ratioX > 0 && ratioY > 0) {
            float ratio = ratioX / ratioY;
            if ((float) w / h > ratio) {
                w = Math.round(h * ratio);
            } else {
                h = Math.round(w / ratio);
            }
        }
        // No frame is shown to the user as in uCrop: the largest centred area of the ratio is
        // taken, e.g. a 2000x1500 decode with 1:1 gives 1500x1500 from x=250, y=0.
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
        try (OutputStream os = "file".equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : resolver.openOutputStream(output, "wt")) {
            if (os == null || !cropped.compress(format, quality, os)) {
                throw new IOException("Cannot write " + output);
            }
        }
    }
}
