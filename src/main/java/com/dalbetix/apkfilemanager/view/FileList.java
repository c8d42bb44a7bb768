/*
 * Shows either one folder's contents or the user apps' APK files as rows, and routes taps on them.
 * setViewMode picks the source. setPath builds folder rows first, then file rows, and
 * createFileItem asks APKManager for the size, icon, version and install state of APK files. Every
 * load ends in setItems, which installs a fresh FileAdapter and notifies OnPathChangedListener.
 * The path field is shared: setPath writes it, onBackPressed reads it, and app mode leaves it
 * alone so switching back reloads the same folder.
 */
package com.dalbetix.apkfilemanager.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetix.apkfilemanager.APKManager;
import com.dalbetix.apkfilemanager.FileUtils;
import com.dalbetix.apkfilemanager.GuiManager;
import com.dalbetix.apkfilemanager.R;
import com.dalbetix.apkfilemanager.adapter.FileAdapter;
import com.dalbetix.apkfilemanager.model.AbstractFile;
import com.dalbetix.apkfilemanager.model.FileItem;
import com.dalbetix.apkfilemanager.model.FolderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The file list. Mode 0 shows the folders and files of one path, mode 2 the user app list. Each
 * load builds a new FileAdapter, which is handed on through OnPathChangedListener.
 */
public class FileList extends ListView implements AdapterView.OnItemClickListener {

    /**
     * Called after every load with the current folder path, also in app mode, where that is the
     * last folder shown.
     */
    public interface OnPathChangedListener {
        void onChanged(String path);
    }

    public interface OnFileSelectedListener {
        /**
         * mimeType is null when MimeTypeMap knows no type for the extension.
         */
        void onSelected(FileItem fileItem, String path, String mimeType, int position);
    }

    private int viewMode = 0;
    /**
     * Null until the first folder load; onBackPressed builds a File from it, so a folder must have
     * been loaded before back is handled.
     */
    private String path;
    private TextView pathTextView;
    private OnPathChangedListener onPathChangedListener;
    private OnFileSelectedListener onFileSelectedListener;
    private Bitmap folderIcon;
    private Bitmap fileIcon;

    public FileList(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Decoded once and shared by every folder and plain-file row.
        folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.folder);
        fileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.file);
        setOnItemClickListener(this);
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Keeps the mode and loads its list: 2 the user app list, otherwise the current path (the
     * public Downloads folder while there is none).
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        if (viewMode == 2) {
            ArrayList<AbstractFile> items = new ArrayList<>();
            // Each row is built from the package's sourceDir, the path of its installed APK, so
            // app rows go through the same APK branch of createFileItem as APK files found in
            // folders.
            for (PackageInfo info : GuiManager.getUserPackageList(getContext().getPackageManager())) {
                items.add(createFileItem(new File(info.applicationInfo.sourceDir)));
            }
            setItems(items);
        } else {
            // Downloads is used only while no folder has been loaded; later calls reload the
            // folder last shown.
            setPath(path != null ? path : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), true, false);
        }
    }

    /**
     * Loads the folders, then the files of path, each sorted by name, and shows path in the path
     * label. The callers pass (true, false); the two flags change nothing here.
     */
    public void setPath(String path, boolean isRefresh, boolean isHistory) {
        List<File> files = FileUtils.getDirFileList(path);
        // A folder that cannot be listed shows as an empty list.
        if (files == null) {
            files = new ArrayList<>();
        }
        // File.compareTo orders by path, which is case-sensitive on Android, so "B.txt" sorts
        // before "a.txt".
        Collections.sort(files);
        ArrayList<AbstractFile> items = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) {
                items.add(new FolderItem(file.getPath(), file.getName(), folderIcon));
            }
        }
        // A second pass keeps folders ahead of files while each group stays in sorted order.
        for (File file : files) {
            if (!file.isDirectory()) {
                items.add(createFileItem(file));
            }
        }
        // Stored before setItems so the listener receives the new path.
        this.path = path;
        if (pathTextView != null) {
            pathTextView.setText(path);
        }
        setItems(items);
    }

    private FileItem createFileItem(File file) {
        APKManager apkManager = APKManager.getInstance();
        String fileSize = apkManager.convertToStringRepresentation(file.length());
        // Lower-casing lets "App.APK" count as an APK too; other files get the generic icon and no
        // APK details.
        if (!file.getName().toLowerCase().endsWith(".apk")) {
            return new FileItem(file.getPath(), file.getName(), fileIcon, fileSize);
        }
        String packageName = apkManager.getPackageName(file);
        // A null package name, when APKManager cannot read one, counts as not installed without
        // any package lookup.
        boolean isInstalled = packageName != null && apkManager.isPackageExisted(packageName);
        FileItem item = new FileItem(file.getPath(), file.getName(), apkManager.getBitmapIcon(file), fileSize,
                isInstalled, apkManager.getVersion(file), apkManager.getCurrentVersionToFile(file.getPath()));
        item.setPackageName(packageName);
        return item;
    }

    private void setItems(ArrayList<AbstractFile> items) {
        // The new items start unchecked, so checks from the previous load are not carried over.
        setAdapter(new FileAdapter(getContext(), items));
        if (onPathChangedListener != null) {
            onPathChangedListener.onChanged(path);
        }
    }

    /**
     * Opens the parent folder and returns true; false at the storage root, where there is none to
     * go back to.
     */
    public boolean onBackPressed() {
        File current = new File(path);
        // Stops at the external storage root or at a path with no parent. From
        // <storage>/Download/sub, two backs reach <storage>, and the third returns false.
        if (current.equals(Environment.getExternalStorageDirectory()) || current.getParent() == null) {
            return false;
        }
        setPath(current.getParent(), true, false);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The cast holds because setItems only ever installs a FileAdapter.
        FileAdapter adapter = (FileAdapter) getAdapter();
        AbstractFile item = adapter.getItem(position);
        // In SELECT mode every tap only toggles the check, folders included.
        if (adapter.getMode() == FileAdapter.TouchMode.SELECT) {
            adapter.setCheckedItem(position, !item.getChecked());
        } else if (item instanceof FolderItem) {
            setPath(item.getFilePath(), true, false);
        } else if (onFileSelectedListener != null) {
            String name = item.getFileName();
            // Takes the text after the last dot: "photo.PNG" gives "png" and then "image/png". A
            // name with no dot has lastIndexOf -1, so the whole lower-cased name is used.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Only folders become FolderItems; every other row is built by createFileItem, so the
            // cast to FileItem holds.
            onFileSelectedListener.onSelected((FileItem) item, item.getFilePath(), mimeType, position);
        }
    }

    public void setPathTextView(TextView pathTextView) {
        this.pathTextView = pathTextView;
    }

    public void setOnPathChangedListener(OnPathChangedListener onPathChangedListener) {
        this.onPathChangedListener = onPathChangedListener;
    }

    public void setOnFileSelected(OnFileSelectedListener onFileSelectedListener) {
        this.onFileSelectedListener = onFileSelectedListener;
    }
}
