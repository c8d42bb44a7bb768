/*
 * Holds the app's working folder on external storage, its temp_zip subfolder and a global start
 * flag; both paths are fixed when the class loads.
 */
package com.dalbetix.apkfilemanager;

import android.os.Environment;

public class Constants {
    public static String ZIP_ROOTPATH = Environment.getExternalStorageDirectory().getPath()+"/apkFileManager";
    public static String ZIP_PATH = ZIP_ROOTPATH+"/temp_zip";
    public static boolean APP_START = false;
}
