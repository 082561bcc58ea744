/*
 * Stores the server's last-updated stamps next to the company data. The salt and company versions
 * both take the settings stamp, and each list version is written only when that list was in the
 * payload, matching CompanyData so a stamp never moves ahead of a list that was not saved.
 */
package com.lordabex.timeclock.models;

import com.lordabex.models.Company;
import com.lordabex.models.Meta;
import com.lordabex.preferencehelper.PreferenceHelper;

public class LastUpdatedAtData {
    private LastUpdatedAtData() {}

    public static void saveNewData(Company newData, Meta.LastUpdatedAt lastUpdatedAt) {
        PreferenceHelper.put("salt_version", lastUpdatedAt.settings);

        PreferenceHelper.put("company_version", lastUpdatedAt.settings);
        if (newData.groups != null) {
            PreferenceHelper.put("groups_version", lastUpdatedAt.groups);
        }
        if (newData.beacons != null) {
            PreferenceHelper.put("beacons_version", lastUpdatedAt.beacons);
        }
        if (newData.roles != null) {
            PreferenceHelper.put("roles_version", lastUpdatedAt.roles);
        }
    }
}
