package com.lordabex.timeclock;

import android.app.Activity;
import android.text.TextUtils;

import com.lordabex.Callback;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.Meta;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.models.CompanyData;
import com.lordabex.timeclock.models.LastUpdatedAtData;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Compares the versions a response's meta carries with the stored ones (LastUpdatedAtData's
 * keys) and refetches, in one call, only the company parts whose version differs.
 */
public class CompareMeta {

    public void compare(Activity activity, Meta meta) {
        if (meta == null || meta.last_updated_at == null) {
            return;
        }
        List<String> changedParts = getChangedParts(meta.last_updated_at);
        if (changedParts.isEmpty()) {
            return;
        }
        String include = TextUtils.join(",", changedParts);
        MyApplication application = (MyApplication) activity.getApplication();
        application.getApi().companyMy(include, getCompanyCallback(activity));
    }

    /**
     * A part never stored (version 0) counts as changed.
     */
    private List<String> getChangedParts(Meta.LastUpdatedAt versions) {
        List<String> parts = new ArrayList<>();
        if (versions.groups != PreferenceHelper.get("groups_version", 0L)) {
            parts.add("groups");
        }
        if (versions.roles != PreferenceHelper.get("roles_version", 0L)) {
            parts.add("roles");
        }
        if (versions.beacons != PreferenceHelper.get("beacons_version", 0L)) {
            parts.add("beacons");
        }
        return parts;
    }

    /**
     * The response holds just the parts asked for, so CompanyData and LastUpdatedAtData replace
     * only those and keep the others.
     */
    private Callback<CreateCompanyResponse> getCompanyCallback(final Activity activity) {
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                CreateCompanyResponse companyResponse = response.body();
                CompanyData.saveNewData(companyResponse.companies);
                LastUpdatedAtData.saveNewData(companyResponse.companies, companyResponse.meta.last_updated_at);
            }

            @Override
            public void onFailure(Throwable t) {
                ParseError.parse(activity, t);
            }
        };
    }
}
