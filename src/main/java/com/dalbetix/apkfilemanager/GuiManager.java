/*
 * Gives the app one shared object that builds its dialogs and file-viewing intents. Every show
 * method uses the Activity passed to init, so init must run before any of them. Each show method
 * creates a fresh AlertDialog and forwards the user's choice to the listener it was given; the
 * menu and app-list variants dismiss their dialog before forwarding. getUserPackageList is static
 * and feeds both the app-list dialog and FileList's app mode. The instance also holds the FileList
 * so other code can reach it.
 */
package com.dalbetix.apkfilemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.dalbetix.apkfilemanager.adapter.ApkAdapter;
import com.dalbetix.apkfilemanager.view.FileList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton for the dialogs of the screen. Call init with the Activity before use.
 */
public class GuiManager {
    /**
     * Created lazily by getInstance and cleared by destroy. After destroy, the next getInstance
     * returns a new object with no activity or file list until init and setFileList run again.
     */
    private static GuiManager _Instance = null;
    /**
     * Context of every dialog built here; it holds whichever Activity the latest init passed.
     */
    private Activity activity;
    private FileList fileList;

    public interface OnDialogClickListener {
        void onOk(boolean isDelete);

        void onCancel();
    }

    /**
     * Synchronized on the class, so concurrent first calls still yield one instance.
     */
    public synchronized static GuiManager getInstance() {
        if (_Instance == null) {
            _Instance = new GuiManager();
        }
        return _Instance;
    }

    public synchronized void init(Activity activity) {
        this.activity = activity;
    }

    public synchronized void destroy() {
        // Only clears the shared instance, as APKManager.destroy does.
        if (_Instance != null)
            _Instance = null;
    }

    public FileList getFileList() {
        return fileList;
    }

    public void setFileList(FileList fileList) {
        this.fileList = fileList;
    }

    /**
     * The installed packages that are not system apps.
     */
    public static List<PackageInfo> getUserPackageList(PackageManager packageManager) {
        List<PackageInfo> list = new ArrayList<>();
        // Flag 0 requests no optional PackageInfo fields; the order of the returned list is kept.
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            // Tests only the FLAG_SYSTEM bit: an app whose flags include it is skipped, and any
            // app with that bit clear is kept, whatever its other flags.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                list.add(info);
            }
        }
        return list;
    }

    /** A confirmation: OK runs the listener, Cancel only closes. */
    public void showDialog(String message, DialogInterface.OnClickListener listener) {
        // A null negative listener means Cancel just dismisses the dialog without any callback.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The menu of SELECT mode: menu_button_1 shares the checked files. */
    public void showMoreMenuDialog(View.OnClickListener listener) {
        showMenuDialog(R.string.share, listener);
    }

    /** The option menu: menu_button_1 exports an installed app's APK. */
    public void showMenuDialog(View.OnClickListener listener) {
        showMenuDialog(R.string.export_apk, listener);
    }

    /**
     * Both menus inflate the same layout and differ only in the text of menu_button_1.
     */
    private void showMenuDialog(int textId, final View.OnClickListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.menu_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        Button button = view.findViewById(R.id.menu_button_1);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is dismissed before the listener runs, so a dialog the listener opens,
                // such as the app list, does not sit on top of it.
                dialog.dismiss();
                listener.onClick(view);
            }
        });
        dialog.show();
    }

    /** Lists the user apps; a tap closes the dialog and goes to the listener. */
    public void showApkListDialog(final AdapterView.OnItemClickListener listener) {
        PackageManager packageManager = activity.getPackageManager();
        ListView listView = new ListView(activity);
        // The package list is read once here; apps installed or removed while the dialog is open
        // are not reflected in its rows.
        listView.setAdapter(new ApkAdapter(activity, getUserPackageList(packageManager), packageManager));
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(listView).create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the original position and id on, so the listener can look up the tapped
                // PackageInfo from the adapter.
                dialog.dismiss();
                listener.onItemClick(adapterView, view, i, l);
            }
        });
        dialog.show();
    }

    /** Install calls onOk(false); Uninstall, offered when installed, onOk(true); Cancel onCancel(). */
    public void showApkSetupDialog(final OnDialogClickListener listener, boolean isInstalled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onOk(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onCancel();
                    }
                });
        // Without this branch the dialog has no neutral button, so Uninstall cannot be reached for
        // an app that is not installed.
        if (isInstalled) {
            builder.setNeutralButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    listener.onOk(true);
                }
            });
        }
        builder.show();
    }

    /** ACTION_VIEW of the file's content URI with the given MIME type and a read grant. */
    public void viewFile(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FileProvider.getUriForFile throws IllegalArgumentException when the authority or the
        // file's location is not configured for a provider, so this authority string has to match
        // the app's provider declaration.
        intent.setDataAndType(FileProvider.getUriForFile(context, "com.dalbetix.apkfilemanager.fileprovider", new File(path)), mimeType);
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity throws ActivityNotFoundException when no installed app handles this data
        // and type.
        context.startActivity(intent);
    }
}
