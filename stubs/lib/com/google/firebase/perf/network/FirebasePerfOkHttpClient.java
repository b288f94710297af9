/*
 * Stand-in for Firebase Performance's OkHttp wrapper (com.google.firebase:firebase-perf): Maven Central
 * serves only 22.0.5, which needs appcompat 1.7, androidx.core 1.9 and firebase-config (not served).
 * It makes the plain call and records nothing.
 */
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
