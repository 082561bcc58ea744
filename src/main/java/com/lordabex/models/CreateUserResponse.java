/*
 * Answer of the user calls: one user under the key "users".
 */
package com.lordabex.models;

public class CreateUserResponse {
    public User users;
}
