/*
 * A named place, with latitude and longitude as text and an integer radius.
 */
package com.lordabex.models;

public class Fence {
    public String name;
    public String latitude;
    public String longitude;
    public int radius;
}
