/*
 * Stand-in for TedPermission 2.x (gun0912.ted:tedpermission), which no registry here serves.
 * Written from the app's calls only.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
