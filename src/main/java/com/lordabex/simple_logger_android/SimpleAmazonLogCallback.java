package com.lordabex.simple_logger_android;

/**
 * The result of SimpleAmazonLogs.uploadLogsToAmazon, delivered on the main thread.
 */
public interface SimpleAmazonLogCallback {
    /**
     * @param attempts How many tries the upload took, counting the one that worked
     */
    void onSuccess(int attempts);

    /**
     * @param e            The error of the last try (an AmazonS3Exception when S3 refused it)
     * @param attemptsLeft Tries that were not made because the error made them pointless
     * @param maxAttempts  The most tries one upload makes
     */
    void onFailure(Exception e, int attemptsLeft, int maxAttempts);
}
