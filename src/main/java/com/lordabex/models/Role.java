package com.lordabex.models;

/**
 * A company role. AddUser reads the booleans by field name, so their names are the server's keys.
 */
public class Role {
    public String id;
    public String name;
    public boolean manage_company_and_users;
    public boolean billing;
    public boolean followed_users;
    public boolean reminders;
    public boolean safeties;
    public boolean user_board;
    public boolean manage_groups_and_memberships;
    public boolean manage_others_archives;
    public boolean manage_others_futures;
    public boolean manage_others_status;
    public boolean manage_own_archives;
    public boolean manage_own_futures;
    public boolean manage_own_status;
    public boolean view_others_archives;
    public boolean view_others_futures;
    public boolean view_others_reports;
    public boolean view_user_board_updated_at;
}
