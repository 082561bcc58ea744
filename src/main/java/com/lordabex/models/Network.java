/*
 * A network with a display name and its ssid.
 */
package com.lordabex.models;

public class Network {
    public String name;
    public String ssid;
}
