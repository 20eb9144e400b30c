package com.quarevia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One downloadable archive of a product. Saved with the product in the catalog; the download
 * status and the cancel flag are runtime state only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Content {

    private String title;
    private String url;
    private long length;
    private String type = "zip";
    private String content;
    private String exclude;
    /**
     * Taken from the ETag of the content host; empty when unknown.
     */
    private String md5 = "";

    /**
     * 0 not downloaded, 1 partly downloaded, 2 downloaded, 3 unpacked or skipped, -1 error,
     * -2 corrupt archive that has to be downloaded again.
     */
    @JsonIgnore
    private volatile int status;
    @JsonIgnore
    private volatile boolean cancelled;

    /**
     * @return the archive's file name: the last segment of the title, or of the URL when there is
     * no title
     */
    @JsonIgnore
    public String getFileName() {
        String name = title != null && !title.isEmpty() ? title : url;
        if (name == null)
            return "";
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExclude() {
        return exclude;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @JsonIgnore
    public int getStatus() {
        return status;
    }

    @JsonIgnore
    public void setStatus(int status) {
        this.status = status;
    }

    @JsonIgnore
    public boolean isCancelled() {
        return cancelled;
    }

    @JsonIgnore
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
