package com.lordabex.models;

import java.util.List;

/**
 * The user's company. groups, beacons and roles are null unless the call included them.
 * disabled is what a 403 (SendModels.Error403) tells about a company that may not work.
 */
public class Company {
    public String name;
    public String default_role_id;
    public String badge_salt;
    public boolean disabled;
    public List<Group> groups;
    public List<Beacon> beacons;
    public List<Role> roles;
}
