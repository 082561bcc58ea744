package com.lordabex.models;

/**
 * A device registered for notifications. SendModels.DeviceSend picks which fields go out.
 */
public class Device {
    public Boolean notifications_enabled;
    public Boolean on_reminder;
    public Boolean deliver_status_notifications;
    public String os;
    public String token;
    public ActiveTime active_time_attributes;
}
