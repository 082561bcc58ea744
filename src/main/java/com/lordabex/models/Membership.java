package com.lordabex.models;

/**
 * A user's membership of a group. Sent with _destroy true to remove it; a null id adds one.
 */
public class Membership {
    public String id;
    public String group_id;
    public boolean _destroy;
    public Group group;

    public Membership(String id, String group_id, boolean _destroy, Group group) {
        this.id = id;
        this.group_id = group_id;
        this._destroy = _destroy;
        this.group = group;
    }
}
