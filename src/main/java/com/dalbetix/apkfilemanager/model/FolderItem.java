/*
 * A folder row in the file list, holding just the path, name and icon.
 */
package com.dalbetix.apkfilemanager.model;

import android.graphics.Bitmap;

public class FolderItem extends AbstractFile {

    public FolderItem(String filePath, String fileName, Bitmap icon) {
        super(filePath, fileName, icon);
    }
}
