package com.dalbetix.apkfilemanager.model;

import android.graphics.Bitmap;

/**
 * A row of the file list: a path, the name shown and its icon, and whether the row is checked in
 * SELECT mode.
 */
public abstract class AbstractFile {

    private String filePath;
    private String fileName;
    private Bitmap icon;
    private boolean isChecked;

    public AbstractFile(String filePath, String fileName, Bitmap icon) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.icon = icon;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public boolean getChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
