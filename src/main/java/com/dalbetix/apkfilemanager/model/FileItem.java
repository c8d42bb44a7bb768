/*
 * Holds what the file list shows for one file: its size text and, for APKs, the archive's version,
 * whether the package is installed and the installed version. The constructor used sets isApk: the
 * seven-argument one marks the file an APK, the four-argument one does not, and the two-argument
 * one builds a non-APK entry with only a path and a package name.
 */
package com.dalbetix.apkfilemanager.model;

import android.graphics.Bitmap;

public class FileItem extends AbstractFile {

    private String packageName;
    private String fileSize;

    private String currentVersion;

    private String version;
    private boolean isInstalled;
    private boolean isApk;

    public FileItem(String filePath, String fileName, Bitmap icon, String fileSize, boolean isInstalled, String version, String currentVersion) {
        super(filePath, fileName, icon);

        this.fileSize = fileSize;
        this.isInstalled = isInstalled;
        this.isApk = true;
        this.version = version;
        this.currentVersion = currentVersion;
    }

    public FileItem(String filePath, String fileName, Bitmap icon, String fileSize) {
        this(filePath, fileName, icon, fileSize, false, "", "");
        // The delegated constructor sets isApk to true, so it has to be cleared after the this
        // call.
        this.isApk = false;
    }

    public FileItem(String filePath, String pkgName) {
        // Name and size are empty strings and the icon is null; only the path and package name
        // carry data.
        this(filePath, "", null, "");
        this.packageName = pkgName;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String pkgName) {
        this.packageName = pkgName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isInstalled() {
        return isInstalled;
    }

    public void setIsInstalled(boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    public boolean isApk() {
        return isApk;
    }

    public void setIsApk(boolean isApk) {
        this.isApk = isApk;
    }
}
