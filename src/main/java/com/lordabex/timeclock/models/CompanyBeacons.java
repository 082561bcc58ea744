/*
 * Stores the company's beacons as a list under the "beacons" preference and the id of the beacon
 * being advertised under "beacon_enabled", where an empty string means none. Each write goes
 * through saveList, which first reconciles advertising with the new list and only then stores it.
 * Because of that order, find inside the reconciliation still reads the old stored list, so the
 * old UUID is compared with the new one. Enabling or disabling a beacon updates the preference and
 * starts or stops advertising together.
 */
package com.lordabex.timeclock.models;

import com.lordabex.models.Beacon;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.helpers.BeaconTransmissionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CompanyBeacons {
    private CompanyBeacons() {}

    /*
     Update broadcasting if the currently broadcasted beacon was changed or removed
     */
    public static void updateBroadcasting(List<Beacon> newBeaconList) {
        // An empty stored id means no beacon is being advertised, so there is nothing to
        // reconcile.
        String broadcastedBeaconId = PreferenceHelper.get("beacon_enabled", "");

        if (broadcastedBeaconId.isEmpty()) return;

        for (Beacon beacon : newBeaconList) {
            if (beacon.id.equals(broadcastedBeaconId)) {
                CompanyBeacons.updateBroadcastedBeacon(broadcastedBeaconId, beacon);
                return;
            }
        }

        // The advertised beacon is no longer in the new list, so advertising stops and the stored
        // id is cleared.
        CompanyBeacons.disableAll();
    }

    private static void updateBroadcastedBeacon(String broadcastedBeaconId, Beacon newBeacon) {
        boolean doBeaconsMatch = CompanyBeacons.find(broadcastedBeaconId).uuid.equals(newBeacon.uuid);
        // Advertising restarts only when the UUID changed, for example when an edit gave the
        // beacon a new UUID; a same-UUID edit keeps advertising.
        if (!doBeaconsMatch) {
            CompanyBeacons.disableAll();
            CompanyBeacons.enable(newBeacon);
        }
    }

    public static void disableAll() {
        PreferenceHelper.put("beacon_enabled", "");
        BeaconTransmissionHelper.stopBeaconAdvertising();
    }

    public static void enable(Beacon beacon) {
        PreferenceHelper.put("beacon_enabled", beacon.id);
        BeaconTransmissionHelper.startBeaconAdvertising(beacon.uuid);
    }

    public static List<Beacon> getList() {
        return getList(false);
    }

    public static List<Beacon> getList(boolean shouldOrderByName) {
        List<Beacon> beaconList = PreferenceHelper.getList("beacons", new ArrayList<Beacon>(), Beacon[].class);

        if (shouldOrderByName) {
            // The freshly loaded list is sorted in place, so the stored order is left unchanged.
            Collections.sort(beaconList, getOrderingComparator());
        }
        return beaconList;
    }

    /*
     Order alphabetically by name (case-insensitive).
     */
    private static Comparator<Beacon> getOrderingComparator() {
        return new Comparator<Beacon>() {
            @Override
            public int compare(Beacon beacon1, Beacon beacon2) {
                return beacon1.name.compareToIgnoreCase(beacon2.name);
            }
        };
    }

    public static Beacon find(String beaconId) {
        for (Beacon beacon : CompanyBeacons.getList()) {
            // Ids are matched here ignoring case, while update and updateBroadcasting match them
            // exactly.
            if (beacon.id.equalsIgnoreCase(beaconId)) {
                return beacon;
            }
        }

        return null;
    }

    public static void add(Beacon newBeacon) {
        List<Beacon> list = CompanyBeacons.getList();
        list.add(newBeacon);
        CompanyBeacons.saveList(list);
    }

    public static void update(Beacon updatedBeacon) {
        List<Beacon> list = CompanyBeacons.getList();

        for (Beacon beacon : list) {
            if (beacon.id.equals(updatedBeacon.id)) {
                // Removing the beacon while iterating is followed at once by break, which ends the
                // loop; the updated beacon ends up at the end of the list.
                list.remove(beacon);
                list.add(updatedBeacon);
                break;
            }
        }

        CompanyBeacons.saveList(list);
    }

    public static void delete(Beacon deletedBeacon) {
        List<Beacon> list = CompanyBeacons.getList();
        Beacon foundBeacon = null;

        for (Beacon beacon : list) {
            if (beacon.id.equalsIgnoreCase(deletedBeacon.id)) {
                foundBeacon = beacon;
                break;
            }
        }

        // With no match foundBeacon stays null, so the list is saved as it was unless it holds a
        // null entry.
        list.remove(foundBeacon);
        CompanyBeacons.saveList(list);
    }

    public static void saveList(List<Beacon> list) {
        CompanyBeacons.updateBroadcasting(list);
        PreferenceHelper.putList("beacons", list);
    }
}
