package com.lordabex.models;

import java.util.List;

/**
 * All users of the company, each with id, name and image_url.
 */
public class UserListResponse {
    public List<User> users;
}
