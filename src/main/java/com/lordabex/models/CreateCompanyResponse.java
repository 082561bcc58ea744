/*
 * Answer of the company calls: one company under "companies", plus meta.
 */
package com.lordabex.models;

public class CreateCompanyResponse {
    public Company companies;
    public Meta meta;
}
