package com.lordabex.models;

/**
 * A status change asked for without a fingerprint. With status "toggle" the server picks in or
 * out and takes comment_in or comment_out; any other status goes with comment.
 */
public class StatusNoFingerprint {
    public String status;
    public String comment_out;
    public String comment_in;
    public String comment;
    public boolean soft;

    public StatusNoFingerprint(String status, String comment_out, String comment_in, String comment, boolean soft) {
        this.status = status;
        this.comment_out = comment_out;
        this.comment_in = comment_in;
        this.comment = comment;
        this.soft = soft;
    }
}
