/*
 * Adds the session token and the user's first and last name to the common answer fields. Each of
 * the three has no default, so it stays null whenever the answer omits it.
 */
package com.quarevia.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The answer to a sign-in, and to an access token request (token only).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SigninResponse extends ServerResponse {

    /**
     * Read only from the answer's token property; nothing here checks or derives it.
     */
    private String token;
    private String firstname;
    private String lastname;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }
}
