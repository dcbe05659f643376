package com.bramemex.andrarespati.satuhatiuntukselamanya;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches FROM_URI into TO_PATH with HttpURLConnection, sending ACCEPT_HEADER. Sends DOWNLOADING
 * when it starts, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES as bytes arrive, then DOWNLOADED;
 * ERROR with ERROR_MESSAGE for an HTTP error status, a Content-Type listed in
 * UNACCEPTABLE_MIME_TYPES or an I/O failure; CANCELLED when the service was stopped before the
 * file was complete. Neither leaves a partial file. A file already at TO_PATH is kept unless
 * OVERWRITE is set. Every event carries the request's extras.
 */
public class FileDownloader extends AudioCacheWorker {
    private static final String EXTRA_FROM_URI = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.ERROR_MESSAGE";
    /**
     * PROGRESS is sent at most this often, and once more when the last byte arrives.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super("com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(event("DOWNLOADED", request));
            return;
        }
        send(event("DOWNLOADING", request));
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (code >= 400) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + contentType;
            } else {
                send(event(fetch(connection, file, request) ? "DOWNLOADED" : "CANCELLED", request));
                return;
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }
        send(event("ERROR", request).putExtra(EXTRA_ERROR_MESSAGE, error));
    }

    /**
     * Copies the response into the file, sending PROGRESS. False, and no file left, when stopped
     * before the end; on an I/O failure no file is left either.
     */
    private boolean fetch(HttpURLConnection connection, File file, Intent request) throws IOException {
        long total = connection.getContentLengthLong();
        long done = 0, lastSent = 0;
        byte[] buffer = new byte[8192];
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int count; !stopped && (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                if (now - lastSent >= PROGRESS_INTERVAL_MS || done == total) {
                    lastSent = now;
                    send(event("PROGRESS", request)
                        .putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            complete = !stopped;
        } finally {
            if (!complete) file.delete();
        }
        return complete;
    }
}
