// Stand-in for ImagePicker 2.x (Dhaval2404) com.github.dhaval2404.imagepicker.ImagePicker (unserved): start(requestCode) opens ImagePickerActivity, whose result carries the picked file's Uri.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

public class ImagePicker {

    public static final Companion Companion = new Companion();

    static final String EXTRA_MAX_WIDTH = "extra.max_width";
    static final String EXTRA_MAX_HEIGHT = "extra.max_height";
    static final String EXTRA_MAX_SIZE_KB = "extra.image_max_size";
    static final String EXTRA_CROP = "extra.crop";
    static final String EXTRA_FILE_PATH = "extra.file_path";

    private static File nextPick;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /** Stand-in hook: the image file the next pick returns (a copy of it); without one a small blank image is made. */
    public static synchronized void setNextPick(File image) {
        nextPick = image;
    }

    static synchronized File takeNextPick() {
        File pick = nextPick;
        nextPick = null;
        return pick;
    }

    public static final class Companion {
        private Companion() {
        }

        public Builder with(Activity activity) {
            return new Builder(activity);
        }
    }

    public static class Builder {
        private final Activity activity;
        private boolean crop;
        private int maxWidth;
        private int maxHeight;
        private long maxSizeKb;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Largest file size in KB. */
        public Builder compress(int maxSize) {
            maxSizeKb = maxSize;
            return this;
        }

        public Builder crop() {
            crop = true;
            return this;
        }

        public Builder cropSquare() {
            crop = true;
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            maxWidth = width;
            maxHeight = height;
            return this;
        }

        public Builder galleryOnly() {
            return this;
        }

        public Builder cameraOnly() {
            return this;
        }

        public void start(int reqCode) {
            Intent intent = new Intent(activity, ImagePickerActivity.class);
            intent.putExtra(EXTRA_CROP, crop);
            intent.putExtra(EXTRA_MAX_WIDTH, maxWidth);
            intent.putExtra(EXTRA_MAX_HEIGHT, maxHeight);
            intent.putExtra(EXTRA_MAX_SIZE_KB, maxSizeKb);
            activity.startActivityForResult(intent, reqCode);
        }
    }
}
