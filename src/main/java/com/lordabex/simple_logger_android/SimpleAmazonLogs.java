package com.lordabex.simple_logger_android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps log lines in a plain text file in the app's files dir and uploads them to an S3 bucket.
 * init must run first (MyApplication does it), since addLog has no context.
 */
public class SimpleAmazonLogs {
    private static final String TAG = "SimpleAmazonLogs";
    private static final String LOG_FILE_NAME = "simple_amazon_logs.txt";
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 500;

    // Guards the log file: lines are appended on the caller's thread, read and cleared on the
    // upload thread.
    private static final Object fileLock = new Object();
    // One upload at a time, so a clear never races another upload's read.
    private static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    private static File logFile;
    private static String s3Endpoint;

    private static String accessKey;
    private static String secretKey;
    private static String bucket;
    private static Regions region;

    private SimpleAmazonLogs() {}

    /**
     * @param s3Endpoint The S3 endpoint to upload to, e.g. http://127.0.0.1:8098; empty means the
     *                   region's own endpoint
     */
    public static void init(Context context, String s3Endpoint) {
        synchronized (fileLock) {
            logFile = new File(context.getApplicationContext().getFilesDir(), LOG_FILE_NAME);
        }
        SimpleAmazonLogs.s3Endpoint = s3Endpoint;
    }

    /**
     * Appends the line with the device's time. Line breaks in the message are flattened so each
     * call stays one line.
     */
    public static void addLog(String message) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date()) + " "
                + String.valueOf(message).replace("\r", " ").replace("\n", " ") + "\n";
        Log.d(TAG, line.trim());

        synchronized (fileLock) {
            if (logFile == null) {
                Log.w(TAG, "init was not called, the line is not kept");
                return;
            }
            try (FileOutputStream out = new FileOutputStream(logFile, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w(TAG, "Could not keep the log line", e);
            }
        }
    }

    public static void setAmazonCredentials(String accessKey, String secretKey, String bucket, Regions region) {
        SimpleAmazonLogs.accessKey = accessKey;
        SimpleAmazonLogs.secretKey = secretKey;
        SimpleAmazonLogs.bucket = bucket;
        SimpleAmazonLogs.region = region;
    }

    /**
     * Puts every kept line as one text object named after the current time under path (a folder,
     * e.g. "app-logs/12/timeclock-android/") in the bucket. Runs off the main thread, tries up to
     * MAX_ATTEMPTS times, and clears the uploaded lines when it worked. The callback runs on the
     * main thread.
     */
    public static void uploadLogsToAmazon(final String path, final SimpleAmazonLogCallback callback) {
        // The credentials are taken now, so a later setAmazonCredentials does not change this
        // upload.
        final String access = accessKey;
        final String secret = secretKey;
        final String bucketName = bucket;
        final Regions bucketRegion = region == null ? Regions.US_EAST_1 : region;
        final String endpoint = s3Endpoint;

        if (isEmpty(access) || isEmpty(secret) || isEmpty(bucketName)) {
            postFailure(callback, new IllegalStateException("Amazon credentials are not set"), MAX_ATTEMPTS);
            return;
        }

        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                upload(path, callback, access, secret, bucketName, bucketRegion, endpoint);
            }
        });
    }

    private static void upload(String path, final SimpleAmazonLogCallback callback, String access,
                               String secret, String bucketName, Regions bucketRegion, String endpoint) {
        byte[] logs;
        try {
            logs = readLogs();
        } catch (IOException e) {
            postFailure(callback, e, MAX_ATTEMPTS);
            return;
        }

        String folder = path == null ? "" : path;
        if (!folder.isEmpty() && !folder.endsWith("/")) {
            folder += "/";
        }
        // File names are in UTC, so they sort the same whatever the device's zone.
        SimpleDateFormat fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);
        fileName.setTimeZone(TimeZone.getTimeZone("UTC"));
        String key = folder + fileName.format(new Date()) + ".txt";

        ClientConfiguration configuration = new ClientConfiguration();
        // The tries are counted here, so the SDK makes none of its own.
        configuration.setMaxErrorRetry(0);
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(access, secret),
                Region.getRegion(bucketRegion), configuration);
        if (!isEmpty(endpoint)) {
            client.setEndpoint(endpoint);
        }
        // Path style (endpoint/bucket/key), so an endpoint given as a plain host or address works.
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

        Exception lastError = null;
        int attempt = 1;
        for (; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType("text/plain; charset=utf-8");
                metadata.setContentLength(logs.length);
                client.putObject(bucketName, key, new ByteArrayInputStream(logs), metadata);
                lastError = null;
                break;
            } catch (Exception e) {
                Log.w(TAG, "Upload attempt " + attempt + " failed", e);
                lastError = e;
                // A 4xx from S3 (InvalidAccessKeyId, AccessDenied, NoSuchBucket...) would be
                // refused again with the same keys, so only network and server errors are retried.
                if (e instanceof AmazonS3Exception && ((AmazonS3Exception) e).getStatusCode() >= 400
                        && ((AmazonS3Exception) e).getStatusCode() < 500) {
                    break;
                }
                if (attempt < MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS * attempt);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        if (lastError != null) {
            postFailure(callback, lastError, MAX_ATTEMPTS - Math.min(attempt, MAX_ATTEMPTS));
            return;
        }

        // The object is in the bucket, so a failed clear only means these lines go up again.
        try {
            clearUploadedLogs(logs.length);
        } catch (IOException e) {
            Log.w(TAG, "Could not clear the uploaded lines", e);
        }
        final int attempts = attempt;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(attempts);
            }
        });
    }

    private static void postFailure(final SimpleAmazonLogCallback callback, final Exception e, final int attemptsLeft) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e, attemptsLeft, MAX_ATTEMPTS);
            }
        });
    }

    private static byte[] readLogs() throws IOException {
        synchronized (fileLock) {
            if (logFile == null) {
                throw new IOException("init was not called");
            }
            if (!logFile.exists()) {
                return new byte[0];
            }
            try (RandomAccessFile file = new RandomAccessFile(logFile, "r")) {
                byte[] bytes = new byte[(int) file.length()];
                file.readFully(bytes);
                return bytes;
            }
        }
    }

    /**
     * Lines are only ever appended, so the first uploadedLength bytes are the uploaded ones; lines
     * added during the upload stay.
     */
    private static void clearUploadedLogs(int uploadedLength) throws IOException {
        synchronized (fileLock) {
            byte[] current = readLogs();
            byte[] rest = Arrays.copyOfRange(current, Math.min(uploadedLength, current.length), current.length);
            try (FileOutputStream out = new FileOutputStream(logFile, false)) {
                out.write(rest);
            }
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
