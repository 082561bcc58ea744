package com.lordabex.models;

import java.util.List;

/**
 * A user of the company. memberships, phones and roles are filled only when the call includes
 * them; roles is the user's one role.
 */
public class User {
    public String id;
    public String name;
    public String email;
    public String lang;
    public String role_id;
    public String image_url;
    public String details;
    public List<Phone> phones;
    public List<Membership> memberships;
    public Role roles;

    public User() {}
}
