/*
 * Each public method starts a new thread per request and goes through copy. copy opens the
 * connection, throws on a non-2xx status and streams the body into whatever OutputStream it is
 * given. get collects the body in memory and decodes it as UTF-8, while downloadFile streams it to
 * a file and forwards progress. Any IOException becomes onFailure, and onSuccess runs only after
 * copy returns normally.
 */
package com.sdk.xmwebviewsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP(S) requests on a background thread. The callbacks are called on that thread; a
 * non-2xx answer or an I/O error calls onFailure.
 */
public class HttpUtils {

    public interface HttpResponseCallback<T> {
        void onSuccess(T t);

        void onFailure();
    }

    public interface HttpResponseFileCallback {
        void onSuccess(String path);

        void onFailure();

        /**
         * total is the Content-Length, or -1 when the server sends none; current is the running
         * byte count.
         */
        void onProgress(long total, long current);
    }

    /**
     * One shared instance that holds no state, so concurrent requests do not interact.
     */
    private static final HttpUtils INSTANCE = new HttpUtils();

    public static HttpUtils getInstance() {
        return INSTANCE;
    }

    public void get(final String url, final HttpResponseCallback<String> callback) {
        new Thread(() -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                // A null progress callback makes copy read without reporting.
                copy(url, body, null);
            } catch (IOException e) {
                callback.onFailure();
                return;
            }
            callback.onSuccess(new String(body.toByteArray(), StandardCharsets.UTF_8));
        }).start();
    }

    /** Writes the body to path, reporting progress, then calls onSuccess with path. */
    public void downloadFile(final String url, final String path, final HttpResponseFileCallback callback) {
        new Thread(() -> {
            // The file is created or truncated before the request is made; try-with-resources
            // closes it before either onSuccess or onFailure runs.
            try (OutputStream out = new FileOutputStream(path)) {
                copy(url, out, callback);
            } catch (IOException e) {
                callback.onFailure();
                return;
            }
            callback.onSuccess(path);
        }).start();
    }

    private static void copy(String url, OutputStream out, HttpResponseFileCallback progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s for connecting and 15 s for any single read; a timeout is an IOException and so
        // ends in onFailure.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            // For example, a 404 throws here before any body is read.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            // -1 when the length is unknown; current is still counted and reported.
            long total = connection.getContentLengthLong();
            long current = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    if (progress != null) {
                        progress.onProgress(total, current);
                    }
                }
            }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
