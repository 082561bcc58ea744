package com.lordabex.models;

/**
 * A company beacon. Statuses are "in", "out" or "off"; dwell times are in seconds.
 */
public class Beacon {
    public String id;
    public String name;
    public String uuid;
    public String status_on_entry;
    public String status_on_exit;
    public String comment_on_entry;
    public String comment_on_exit;
    public Integer dwell_time_on_entry;
    public Integer dwell_time_on_exit;

    public Beacon() {}
}
