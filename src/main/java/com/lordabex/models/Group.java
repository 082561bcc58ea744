/*
 * A company group, as listed in Company.groups and in Membership.group.
 */
package com.lordabex.models;

public class Group {
    public String id;
    public String name;
}
