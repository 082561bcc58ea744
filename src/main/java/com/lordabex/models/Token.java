package com.lordabex.models;

/**
 * Answer of a token grant. user (with its role) is set for the password grant only.
 */
public class Token {
    public String access_token;
    public String refresh_token;
    public User user;
}
