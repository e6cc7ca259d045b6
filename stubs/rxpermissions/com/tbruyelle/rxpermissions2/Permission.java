package com.tbruyelle.rxpermissions2;

/**
 * Stand-in for RxPermissions 2's Permission (the library is not served by any registry here):
 * the combined answer to one request, with only the fields that PermissionHelper reads.
 */
public class Permission {

    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
