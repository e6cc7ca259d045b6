package com.qualeno.small.entity;

import com.a.a.a.c_2;

/**
 * 版本信息
 */
public class VersionEntity {

    @c_2(a = "description")
    private String description;
    @c_2(a = "download_links")
    private String downloadUrl;
    /**
     * Integer and Long are boxed, so these getters can return null. Unboxing them without a check
     * throws NullPointerException.
     */
    @c_2(a = "updateLevel")
    private Integer updateLevel;
    @c_2(a = "version_code")
    private Long versionCode;
    @c_2(a = "version")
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
