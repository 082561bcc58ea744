package com.lordabex.models;

/**
 * Sent along with company and status answers. Each last_updated_at version changes when that
 * part of the company changes.
 */
public class Meta {
    public LastUpdatedAt last_updated_at;
    public boolean update_available;

    public static class LastUpdatedAt {
        public long settings;
        public long groups;
        public long beacons;
        public long roles;
    }
}
