/*
 * Stores a company payload in preferences. The default role id and the salt are always written,
 * while the groups, beacons and roles lists are replaced only when present in the payload. Saving
 * beacons also updates beacon advertising.
 */
package com.lordabex.timeclock.models;

import com.lordabex.models.Company;
import com.lordabex.preferencehelper.PreferenceHelper;

public class CompanyData {
    private CompanyData() {}

    public static void saveNewData(Company newData) {
        PreferenceHelper.put("default_role_id", newData.default_role_id, String.class);
        PreferenceHelper.put("salt", newData.badge_salt, String.class);
        if (newData.groups != null) {
            CompanyGroups.saveList(newData.groups);
        }
        if (newData.beacons != null) {
            CompanyBeacons.saveList(newData.beacons);
        }
        if (newData.roles != null) {
            CompanyRoles.saveList(newData.roles);
        }
    }
}
