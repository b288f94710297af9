/*
 * Stand-in for Firebase Performance's URLConnection wrapper (com.google.firebase:firebase-perf): Maven
 * Central serves only 22.0.5, which needs appcompat 1.7, androidx.core 1.9 and firebase-config (not
 * served). It hands back the connection as it is.
 */
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
