/*
 * Holds version information that Gson fills from the JSON keys named in SerializedName and exposes
 * through getters. The fields are boxed types, so a key missing from the response leaves its
 * getter returning null.
 */
package com.qualeno.small.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 版本信息
 */
public class VersionEntity {

    @SerializedName(value = "description")
    private String description;
    @SerializedName(value = "download_links")
    private String downloadUrl;
    @SerializedName(value = "updateLevel")
    private Integer updateLevel;
    /**
     * version_code is read as a Long, while version is the display name string.
     */
    @SerializedName(value = "version_code")
    private Long versionCode;
    @SerializedName(value = "version")
    private String versionName;//版本

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public String getDescription() {
        return description;
    }

    public Integer getUpdateLevel() {
        return updateLevel;
    }

    public String getVersionName() {
        return versionName;
    }

}
