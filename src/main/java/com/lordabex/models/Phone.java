package com.lordabex.models;

/**
 * A user's phone number. Sent with _destroy true to remove it; a null id adds one.
 */
public class Phone {
    public String id;
    public String number;
    public boolean _destroy;

    public Phone(String id, String number, boolean _destroy) {
        this.id = id;
        this.number = number;
        this._destroy = _destroy;
    }
}
