/*
 * Answer of beaconsCreate and beaconsUpdate: one beacon under the key "beacons".
 */
package com.lordabex.models;

public class CreateBeaconResponse {
    public Beacon beacons;
}
