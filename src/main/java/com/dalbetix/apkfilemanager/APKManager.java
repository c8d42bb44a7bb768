/*
 * Wraps PackageManager and intent calls for APK files on disk: it reads an archive's package info
 * to get its name, version and icon, asks the system to install or uninstall a package, checks
 * whether a package is installed, and formats byte counts. One shared instance comes from
 * getInstance, and init must give it a Context before the methods that use the stored context.
 * Until then the archive readers return null or an empty string. All of those readers parse the
 * file through getPackageInfoToFile.
 */
package com.dalbetix.apkfilemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class APKManager
{
    private static APKManager _Instance = null;
    private Context context;

    /**
     * Binary unit sizes, each 1024 times the one before, so T is 1024^4 = 1,099,511,627,776 bytes.
     */
    private static final long K = 1024;
    private static final long M = K * K;
    private static final long G = M * K;
    private static final long T = G * K;

    /**
     * Creates the shared instance on first call; synchronized so two threads cannot each build
     * one.
     */
    public synchronized static APKManager getInstance() {
        if (_Instance == null) {
            _Instance = new APKManager();
        }
        return _Instance;
    }


    /**
     * Stored for installApk, isPackageExisted and the archive readers; installApk casts it to
     * Activity, so it must be one by the time installApk runs.
     */
    public synchronized void init(Context context) {
        this.context = context;
    }

    /**
     * Only drops the shared reference: the next getInstance builds a fresh instance with no
     * context, so init has to be called again.
     */
    public synchronized void destroy() {
        if (_Instance != null)
            _Instance = null;
    }

    /**
     * Opens the file with ACTION_VIEW and the APK MIME type so the system installer handles it; on
     * N and later the URI comes from FileProvider, whose authority string must match a provider
     * declared for the app or getUriForFile throws.
     */
    public void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        // From Android N on, file:// URIs may not be shared, so a content URI is used
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            apkUri = FileProvider.getUriForFile(context, "com.dalbetix.apkfilemanager.fileprovider", file);

        }else{
            apkUri = Uri.fromFile(file);
        }
        // Flags are OR-ed together, so adding the read grant again on N and later changes nothing.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The cast throws ClassCastException if the stored context is not an Activity; a finishing
        // activity is not asked to start the installer.
        if(context!=null && !((Activity) context).isFinishing()) {
            context.startActivity(intent);
        }

    }

    public void uninstallApk(Context context, String pkName) {
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
        // The data URI has the form package:<name>, for example package:com.example.app.
        uninstallIntent.setData(Uri.parse("package:" + pkName));
        uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

        context.startActivity(uninstallIntent);
    }

    /**
     * True when getPackageInfo finds an installed package of that name, false on
     * NameNotFoundException; init must have run, since the stored context is dereferenced.
     */
    public boolean isPackageExisted(String targetPackage){
        PackageManager pm=context.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the archive cannot be parsed, there is no context, or any step throws (the
     * stack trace is printed).
     */
    public Bitmap getBitmapIcon(File apkFile){
        Bitmap bitmap = null;
        try {
            String filePath = apkFile.getPath();
            PackageInfo info = getPackageInfoToFile(apkFile.getPath());

            if(info!=null) {
                ApplicationInfo appInfo = info.applicationInfo;
                // Pointing both source paths at the archive makes loadIcon read the icon from the
                // uninstalled APK file.
                appInfo.sourceDir = filePath;
                appInfo.publicSourceDir = filePath;
                Drawable appIcon = appInfo.loadIcon(context.getPackageManager());
                // The bitmap takes the drawable's intrinsic size; a drawable reporting -1 makes
                // createBitmap throw, which is caught and yields null.
                bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                appIcon.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Null when the archive cannot be parsed or no context is set.
     */
    public String getPackageName(File apkFile){
        PackageInfo info = getPackageInfoToFile(apkFile.getPath());

        if(info!=null) {
            return info.packageName;
        }

        return null;
    }

    /**
     * Unlike getVersion, this reads the versionName of the installed copy of the package named
     * inside the archive. It returns "" when there is no context or the package is not installed.
     * An unreadable archive also gives "", because the resulting exception is caught.
     */
    public String getCurrentVersionToFile(String filePath) {
        String currentVersionName = "";
        if(context!=null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfoToFile = getPackageInfoToFile(filePath);
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageInfoToFile.packageName, PackageManager.GET_SIGNATURES);
                if(packageInfo != null) {
                    currentVersionName = packageInfo.versionName;
                }
            } catch (Exception e) {

            }
        }
        return currentVersionName;
    }

    /**
     * versionName of the archive itself; "" when it cannot be parsed.
     */
    public String getVersion(File apkFile) {
        String version = "";
        PackageInfo info = getPackageInfoToFile(apkFile.getPath());

        if(info!=null) {
            version = info.versionName;
        }

        return version;
    }

    private PackageInfo getPackageInfoToFile(String filePath) {
        PackageInfo pckInfo = null;
        if(context!=null) {
            PackageManager pm = context.getPackageManager();
            // getPackageArchiveInfo parses the file without installing it and returns null when
            // the file is not a readable package.
            pckInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);

        }

        return pckInfo;
    }

    /**
     * Scans units from largest to smallest and uses the first divider not above the value.
     * Example: 1,536 is below T, G and M but not below K, so it gives 1.5 KB. A value from 1 to
     * 1023 falls to Byte, 0 matches none and stays "0 Byte", and a negative value throws.
     */
    public String convertToStringRepresentation(final long value){
        final long [] dividers = new long[] { T, G, M, K, 1 };
        final String [] units = new String[] { "TB", "GB", "MB", "KB", "Byte" };
        if(value < 0)
            throw new IllegalArgumentException("Invalid file size: " + value);
        String result = "0 Byte";
        for(int i = 0; i < dividers.length; i++){
            final long divider = dividers[i];
            if(value >= divider){
                result = format(value, divider, units[i]);
                break;
            }
        }
        return result;
    }

    private static String format(final long value,
                                 final long divider,
                                 final String unit){
        // With divider 1 the value is used as is, so 512 prints "512.0 Byte"; String.format uses
        // the default locale, so the decimal mark may be a comma.
        final double result =
                divider > 1 ? (double) value / (double) divider : (double) value;
        return String.format("%.1f %s", result, unit);
    }
}
