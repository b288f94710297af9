/*
 * Downloads one URL into filesDir/folder/fileName and reports status through a StatusListener on
 * the main thread. start runs download on an RxJava io thread. A network interceptor wraps the
 * response body in ProgressResponseBody, whose forwarding source counts bytes as the body is
 * written to disk. That count feeds a progress listener, which posts DOWNLOADING percentages and a
 * final COMPLETED through the activity's UI thread. Any exception from download becomes a false
 * result and an ERROR status with progress 0. setStatusListener must be called before start, and
 * the context must be an Activity.
 */
package io.github.renmezo.easynews.download;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class DownloadTask {

    private String url, title, folder, fileName;
    private Context context;
    private StatusListener statusListener;

    DownloadTask(Context c, String title, String url, String folder, String fileName) {
        this.context = c;
        this.title = title;
        this.url = url;
        this.folder = folder;
        this.fileName = fileName;
    }

    public String getFolder() {
        return folder;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    // Reports the number of bytes read so far while the body is consumed
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody body;
        private final ProgressListener progressListener;
        /**
         * Created once on first use, so every caller of source() reads through the same counting
         * stream.
         */
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.body = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(body.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // Reads from the wrapped source; -1 means end of stream.
                    long bytesRead = super.read(sink, byteCount);
                    if (bytesRead != -1)
                        totalBytesRead += bytesRead;
                    // Called on every read, including the final one that returns -1, which passes
                    // done as true. The total grows only on real reads, so at the end it equals
                    // the bytes received.
                    progressListener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    interface ProgressListener {
        void onProgress(long totalBytesRead, long contentLength, boolean done);
    }

    /**
     * Blocking; start runs it on the io thread. A non-2xx response throws IOException, which start
     * turns into ERROR.
     */
    public void download(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();

        ProgressListener progressListener = new ProgressListener() {
            boolean firstUpdate = true;

            @Override
            public void onProgress(long totalBytesRead, long contentLength, boolean done) {
                // End of stream always reports 100 and COMPLETED, whatever the content length.
                if (done) {
                    ((Activity) context).runOnUiThread(() -> statusListener.onStatusChanged(100, "COMPLETED"));
                } else {
                    if (firstUpdate) {
                        firstUpdate = false;
                    }
                    // With an unknown length (-1) no percentage can be computed, so no update is
                    // posted. Multiplying before dividing keeps integer precision: 512000 of
                    // 1024000 bytes gives 100*512000/1024000 = 50.
                    if (contentLength != -1) {
                        ((Activity) context).runOnUiThread(() -> statusListener.onStatusChanged(
                                (100 * totalBytesRead) / contentLength, "DOWNLOADING"));
                    }
                }
            }
        };

        // A new client for each download, with 28-second connect, write and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(28, TimeUnit.SECONDS)
                .writeTimeout(28, TimeUnit.SECONDS)
                .readTimeout(28, TimeUnit.SECONDS)
                .addNetworkInterceptor(chain -> {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                })
                .build();

        // Executes the call synchronously through the Firebase Performance wrapper;
        // try-with-resources closes the response on every path.
        try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            // If the folder cannot be created, opening the sink below throws, and the task reports
            // ERROR.
            File files = new File(context.getFilesDir(), folder);
            if (!files.exists()) {
                files.mkdirs();
            }
            // Opening the sink creates or truncates the target file. writeAll pulls the whole body
            // through the counting source, so progress callbacks fire on this thread while it
            // writes.
            try (BufferedSink sink = Okio.buffer(Okio.sink(new File(context.getFilesDir(), folder + "/" + fileName)))) {
                if (response.body() != null)
                    sink.writeAll(response.body().source());
            }
        }
    }

    interface StatusListener {
        void onStatusChanged(long progress, String status);
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Wraps the url in a one-item Observable. download runs inside map on the io scheduler, and
     * its Boolean result is delivered on the main thread.
     */
    public void start() {
        Observable.just(url)
                .map(u -> {
                    try {
                        download(u);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Failures are caught here, so the observer's onError is not the path
                        // taken; a 404, for example, becomes false.
                        return false;
                    }
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                        // Only failure is reported here, because a success has already produced
                        // COMPLETED from the progress listener.
                        if (!success) {
                            statusListener.onStatusChanged(0, "ERROR");
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable th) {
                    }
                });
    }
}
