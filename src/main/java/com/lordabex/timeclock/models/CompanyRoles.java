package com.lordabex.timeclock.models;

import com.lordabex.models.Role;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/*
Roles are stored as a list and replaced every time the company data gets updated.
*/
public class CompanyRoles {
    private CompanyRoles() {}

    public static void saveList(List<Role> list) {
        PreferenceHelper.putList("roles", list);
    }

    public static Role getAdminRole() {  // first role that can manage the company and users
        // An empty list is used when nothing is stored, and null is returned when no role
        // qualifies.
        List<Role> roles = PreferenceHelper.getList("roles", new ArrayList<Role>(), Role[].class);

        for (Role role : roles) {
            if (role.manage_company_and_users) return role;
        }

        return null;
    }
}
