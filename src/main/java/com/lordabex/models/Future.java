package com.lordabex.models;

/**
 * A status set to apply later; apply_at is a timestamp.
 */
public class Future {
    public String comment;
    public String status;
    public long apply_at;
}
