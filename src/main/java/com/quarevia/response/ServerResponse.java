/*
 * Base bean that Jackson fills from an account server JSON answer; subclasses add the fields of
 * particular calls. Because unknown properties are ignored, fields that only a subclass or a newer
 * server knows do not make parsing fail. Null fields are left out when the object is written.
 */
package com.quarevia.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The common part of the account server's JSON answers. A result of "success" means the call
 * succeeded; otherwise message tells why.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerResponse {

    /**
     * Every field is a String or a boxed Integer with no default. A property missing from the
     * answer therefore stays null, not "" or 0, so a missing version can be told apart from
     * version 0.
     */
    private String result;
    private String message;
    /**
     * The account version.
     */
    private Integer version;
    private String paceId;
    private String contentHost;
    private String role;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getPaceId() {
        return paceId;
    }

    public void setPaceId(String paceId) {
        this.paceId = paceId;
    }

    public String getContentHost() {
        return contentHost;
    }

    public void setContentHost(String contentHost) {
        this.contentHost = contentHost;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
