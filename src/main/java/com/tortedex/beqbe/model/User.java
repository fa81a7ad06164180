/*
 * Account record that BeqbeClient uses in both directions: it is posted for Facebook login and
 * read back from email login and from the users/me update.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class User implements Serializable {
    public int id;
    public String name;
    public String lastName;
    public String email;
    public String password;
    public String password_confirmation;
    public boolean terms_of_use;
    public String locale;
    public int mobile;
    public String postalCode;
    public String region;
    public String auth_token;
    public String privateGroup;
}
