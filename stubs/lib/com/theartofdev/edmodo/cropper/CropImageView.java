/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), which Maven
 * Central doesn't serve. The app never shows the cropping view itself; it uses only these two
 * nested types, so the class holds just them.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {

    /** Whether the crop frame shows its grid lines. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /** The outcome of a crop: the image's Uri, or the error that stopped it. */
    public static class CropResult {

        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
