/*
 * An OkHttp request body that uploads a file from disk while reporting progress. OkHttp asks for
 * contentLength and contentType, then calls writeTo. writeTo copies the file in chunks and tells
 * the listener how many bytes have been written so far.
 */
package io.github.renmezo.easynews.api.message;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {
    private final File file;
    private final ProgressListener listener;
    private final String contentType;

    public ProgressRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;

        this.listener = listener;
    }

    @Override
    public long contentLength() {
        // File.length() returns 0 for a file that does not exist.
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;

            // Reads up to 2048 bytes at a time into the sink's buffer, flushing each chunk before
            // notifying the listener. The reported total is cumulative; a 5000-byte file typically
            // reports 2048, 4096, then 5000.
            while ((read = source.read(sink.buffer(), 2048)) != -1) {
                total += read;
                sink.flush();
                this.listener.onProgress(total);
            }
        } finally {
            Util.closeQuietly(source);
        }
    }


    /**
     * num is the running byte total, not a fraction; divide it by contentLength to get a
     * percentage.
     */
    public interface ProgressListener {
        void onProgress(long num);
    }
}
