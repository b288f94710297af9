/*
 * Closes any Closeable and logs, instead of throwing, whatever exception results, including the
 * NullPointerException that a null argument causes.
 */
package io.github.renmezo.easynews.api.message;

import android.util.Log;

import java.io.Closeable;

public class StreamUtils {
    public static void closeQuietly(Closeable closeable){
        try {
            closeable.close();
        }catch (Exception e){
            Log.i("IOUtils", "cannot close string/file: " +
                    e.getMessage());
        }
    }
}
