package com.lordabex.models;

/**
 * A user's status ("in" or "out") with its comment.
 */
public class Status {
    public String status;
    public String comment;
    public boolean soft;
    public User user;
}
