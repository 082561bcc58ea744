/*
 * Answer of usersUpdateStatusNoFingerprint: the new status under "statuses", plus meta.
 */
package com.lordabex.models;

public class StatusNoFingerprintResponse {
    public Status statuses;
    public Meta meta;
}
