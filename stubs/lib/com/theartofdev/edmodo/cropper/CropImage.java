/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), which Maven
 * Central doesn't serve. The builder starts CropImageActivity for request code 203; that activity
 * lets the user pick an image and returns its Uri as the crop result (result code 204 on error).
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    /** A builder for the crop activity on the given image, or on one the user picks (null). */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result that the crop activity returned in data, or null when it returned none. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult(data.getData(),
                (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR));
    }

    public static final class ActivityBuilder {

        private final Uri source;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        // The stand-in shows no crop frame and no crop menu: the grid lines and the menu icon
        // are taken and have nothing to apply to.
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonIcon(int drawableResource) {
            return this;
        }

        /** Starts the crop activity; its result comes to activity's onActivityResult. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult extends CropImageView.CropResult {

        ActivityResult(Uri uri, Exception error) {
            super(uri, error);
        }
    }
}
