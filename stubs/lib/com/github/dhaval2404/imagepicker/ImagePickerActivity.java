// Stand-in for ImagePicker 2.x (Dhaval2404) com.github.dhaval2404.imagepicker.ImagePickerActivity (unserved): returns the picked image file as a file Uri, scaled to the max result size and saved as JPEG.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            File out = pick(request.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0),
                    request.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0),
                    request.getLongExtra(ImagePicker.EXTRA_MAX_SIZE_KB, 0),
                    request.getBooleanExtra(ImagePicker.EXTRA_CROP, false));
            Intent result = new Intent();
            result.setData(Uri.fromFile(out));
            result.putExtra(ImagePicker.EXTRA_FILE_PATH, out.getAbsolutePath());
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private File pick(int maxWidth, int maxHeight, long maxSizeKb, boolean crop) throws IOException {
        File source = ImagePicker.takeNextPick();
        Bitmap bitmap = source == null ? null : BitmapFactory.decodeFile(source.getAbsolutePath());
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.LTGRAY);
        }
        if (crop) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        File dir = new File(getCacheDir(), "image_picker");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File out = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // Lower the JPEG quality until the file fits the size limit, as the compress option asks.
        for (int quality = 90; ; quality -= 10) {
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            }
            if (maxSizeKb <= 0 || out.length() <= maxSizeKb * 1024 || quality <= 10) {
                return out;
            }
        }
    }
}
