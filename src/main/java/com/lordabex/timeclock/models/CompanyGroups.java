/*
 * Stores the company's group list under the "groups" preference key, replacing any earlier list.
 */
package com.lordabex.timeclock.models;

import com.lordabex.models.Group;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.List;

public class CompanyGroups {
    private CompanyGroups() {}

    public static void saveList(List<Group> list) {
        PreferenceHelper.putList("groups", list);
    }
}
