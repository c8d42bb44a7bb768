/*
 * Static helpers for the screen: string preferences kept in a private file named "pref", resource
 * id lookup, listing installed packages by running the pm shell command, and copying APKs into
 * Download with cp. The copies run on new threads behind a progress dialog that cannot be
 * cancelled. exportApkFile refreshes the FileList held by GuiManager on the UI thread once the
 * copy ends, so GuiManager must already have a list.
 */
package com.dalbetix.apkfilemanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.dalbetix.apkfilemanager.model.FileItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Util {

    public static String getPreferences(Context context, String key, String defValue) {
        // Every helper uses the same file, "pref", so values saved by savePreferences are what
        // getPreferences returns.
        SharedPreferences pref = context.getSharedPreferences("pref", context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    public static void savePreferences(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored by the time this method returns.
        editor.commit();
    }

    /**
     * Only the "hi" key is removed; removeAllPreferences clears every key instead.
     */
    public static void removePreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("hi");
        editor.commit();
    }

    public static void removeAllPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }


    /**
     * getIdentifier returns 0 when no id resource has this name.
     */
    public static int getResId(Context context, String id) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(id, "id", packageName);
    }

    /**
     * The caller is blocked until pm exits, and IO or interrupt failures are rethrown unchecked as
     * RuntimeException.
     */
    public static ArrayList<FileItem> getInstalledPackageNameList() {

        try {
            java.lang.Process process = Runtime.getRuntime().exec("pm list packages -f");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

            int read;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            // Output is read in 4096-char chunks until the end of the stream, before waitFor is
            // called.
            while ((read = br.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            br.close();

            // Waits for the command to finish.
            process.waitFor();
            process.destroy();

            String rs = output.toString();
            String lines[] = rs.split("\n");
            int size = lines.length;
            ArrayList<FileItem> apkList = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                // each line looks like "package:<apk path>=<package name>"
                int s= lines[i].indexOf('/');
                // lastIndexOf keeps any earlier '=' inside the path; for example
                // "package:/data/app/x/base.apk=com.x" gives the path "/data/app/x/base.apk" and
                // the name "com.x". A line lacking '/' or '=' makes substring throw.
                int  e = lines[i].lastIndexOf('=');

                String filePath = lines[i].substring(s, e);
                String packageName =lines[i].substring(e+ 1,lines[i].length());
                apkList.add(new FileItem(filePath, packageName));
                lines[i] = filePath;
            }
            return apkList;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

    }


    /**
     * The context is cast to Activity for runOnUiThread, so it has to be an Activity.
     */
    public static void exportApkFile(Context context, String path, String apkName) {

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.exporting_message));
        progressDialog.show();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // ".apk" is appended unless the name already contains it.
                    String fileName = !apkName.contains(".apk") ? apkName + ".apk" : apkName;
                    // cp gets an argument array instead of a shell string, so spaces in the path
                    // or name stay within one argument; its exit code is not checked.
                    String[] cmdPull = {"cp", path, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + fileName};

                    java.lang.Process process = Runtime.getRuntime().exec(cmdPull);
                    process.waitFor();
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Mode 2 is set again so the app list reloads, and mode 0 reopens
                            // Downloads so the copied file appears.
                            if (GuiManager.getInstance().getFileList().getViewMode() == 2) {
                                GuiManager.getInstance().getFileList().setViewMode(2);
                            } else if (GuiManager.getInstance().getFileList().getViewMode() == 0) {
                                GuiManager.getInstance().getFileList().setPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), true, false);
                            }
                            progressDialog.dismiss();
                        }
                    });
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        t.start();
    }


    /**
     * Copies path recursively into the Download folder under apkName, behind a progress dialog
     * that shows no message.
     */
    public static void exportApkData(Context context, String path, String apkName) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.show();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    java.lang.Process process = Runtime.getRuntime().exec(new String[]{"cp", "-r", path, "/sdcard/Download/" + apkName});
                    process.waitFor();
                    progressDialog.dismiss();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        t.start();
    }
}
