package com.lordabex.models;

/**
 * A safety check. unsafe_after or run_time says when it fires; see SendModels.SafetySend.
 */
public class Safety {
    public String name;
    public String group_id;
    public String device_id;
    public String run_time;
    public String run_time_zone;
    public String status;
    public String wdays;
    public Integer unsafe_after;
}
