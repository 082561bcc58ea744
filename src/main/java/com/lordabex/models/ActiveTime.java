package com.lordabex.models;

/**
 * A device's active time, sent as Device.active_time_attributes. No caller reads or sets its
 * fields, so it carries none.
 */
public class ActiveTime {
}
