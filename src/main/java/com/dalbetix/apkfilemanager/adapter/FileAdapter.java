/*
 * Backs the file list: holds AbstractFile entries, draws a row for each file, APK or folder, and
 * acts on the rows the user has checked. A TouchMode field decides whether row checkboxes show,
 * and leaving select mode unchecks every entry. Checked entries can be deleted from disk and from
 * the list, or shared: sharedFile copies them into a staging folder on a worker thread, zips that
 * folder and opens a share chooser for the zip. The list passed in is held by reference, so
 * removals here change the caller's list.
 */
package com.dalbetix.apkfilemanager.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalbetix.apkfilemanager.Constants;
import com.dalbetix.apkfilemanager.FileUtils;
import com.dalbetix.apkfilemanager.R;
import com.dalbetix.apkfilemanager.ZipUtils;
import com.dalbetix.apkfilemanager.model.AbstractFile;
import com.dalbetix.apkfilemanager.model.FileItem;
import com.dalbetix.apkfilemanager.model.FolderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<AbstractFile> arrayList;
    /** 파일 checkbox가 있는 숨길 때 구분할 mode */
    private TouchMode mode = TouchMode.NOMAL;

    public TouchMode getMode() {
        return mode;
    }
    /**
     * Going back to NOMAL clears every check mark through setCheckAll, which also refreshes the
     * list; SELECT only refreshes so the checkboxes appear.
     */
    public void setMode(TouchMode mode) {
        this.mode = mode;
        if (mode == TouchMode.NOMAL) {
            setCheckAll(false);
        }
        else {
            this.notifyDataSetChanged();
        }
    }
    /** checkbox 숨김 구분 mode */
    public enum TouchMode {
        NOMAL, SELECT
    }

    public FileAdapter(Context context, ArrayList<AbstractFile> arrayList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.arrayList = arrayList;
    }

    public void sharedFile() {
        // Only entries checked at call time are gathered, before the worker starts and before the
        // setMode call at the end clears the checks.
        final ArrayList<AbstractFile> selectedFiles = new ArrayList<>();
        if (arrayList != null) {
            for (AbstractFile fileData : arrayList) {
                if (fileData.getChecked()) {
                    Log.v("FileAdapter", "filePath: " + fileData.getFilePath());
                    selectedFiles.add(fileData);
                }
            }
        }

        // The dialog cannot be cancelled, so it stays up until the finally block in the worker
        // dismisses it, whatever the outcome.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("압축중...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // copyFiles empties the staging folder first, so the zip holds only this
                    // selection.
                    copyFiles(selectedFiles);

                    // Zips the staging folder into appFiles.zip under ZIP_ROOTPATH; the existence
                    // check that follows decides between sharing and a toast.
                    ZipUtils.zip(Constants.ZIP_PATH, Constants.ZIP_ROOTPATH + "/appFiles.zip");

                    File file = new File(Constants.ZIP_ROOTPATH + "/appFiles.zip");
                    if (file.exists()) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("application/zip");
                        Uri contentUri = null;
                        // From API level N on, the file is shared as a FileProvider content URI
                        // with a read grant; lower levels send a file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            contentUri = FileProvider.getUriForFile(context, "com.dalbetix.apkfilemanager.fileprovider", file);
                        } else {
                            contentUri = Uri.fromFile(file);
                        }
                        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                        Intent shareIntent = Intent.createChooser(sendIntent, context.getResources().getString(R.string.chooser_title));

                        // 공유 대상 앱들에 zip 파일 URI 읽기/쓰기 권한 부여
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.getApplicationContext().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // The chooser starts only when some activity can take the ACTION_SEND
                        // intent; otherwise nothing is shown.
                        if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(shareIntent);
                        }
                        if (selectedFiles.isEmpty()) {
                            return;
                        }
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "압축파일이 존재하지않습니다.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    progressDialog.dismiss();
                }
            }
        });
        thread.start();
        // Runs on the calling thread right after the worker starts, clearing checks and hiding
        // checkboxes; the worker already holds its own list of the selected entries.
        setMode(TouchMode.NOMAL);
    }

    /**
     * After the folder is recreated by mkdirs, each selected path is copied into ZIP_PATH under
     * that entry's file name.
     */
    private void copyFiles(ArrayList<AbstractFile> selectedFiles) {
        File folder = new File(Constants.ZIP_PATH);
        if (folder.exists()) {
            deleteDir(folder.getAbsolutePath());
        }
        folder.mkdirs();

        for (int i = 0; i < selectedFiles.size(); i++) {
            FileUtils.fileCopy(selectedFiles.get(i).getFilePath(), Constants.ZIP_PATH + "/" + selectedFiles.get(i).getFileName());
        }
    }

    /** checked된 파일 리스트 삭제 */
    public void deleteCheckedItem() {
        // Entries to drop are gathered first and removed after the loop, since removing from
        // arrayList while iterating it would throw ConcurrentModificationException.
        List<AbstractFile> removeData = new ArrayList<AbstractFile>();
        for (AbstractFile fileData : arrayList) {
            if (fileData.getChecked()) {
                removeData.add(fileData);

                File file = new File(fileData.getFilePath());
                // A plain file is deleted directly; a directory goes through deleteDir because
                // File.delete fails on a directory that still has contents.
                if (file.isFile()) {
                    if (file.exists()) {
                        file.delete();
                    }
                }
                else if (file.isDirectory()) {
                    deleteDir(fileData.getFilePath());
                }
            }
        }
        // Resetting the mode here unchecks every remaining entry before the list is trimmed.
        setMode(TouchMode.NOMAL);
        for (AbstractFile fileData : removeData) {
            arrayList.remove(fileData);
        }

        // With entries left the list refreshes; once it is empty it is invalidated instead.
        if (arrayList.size() > 0) {
            this.notifyDataSetChanged();
        } else {
            this.notifyDataSetInvalidated();
        }
    }

    /** 파일 삭제 (폴더 하위에 존재하는 모든 파일 및 폴더 삭제) */
    private void deleteDir(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or on an I/O error, in which case only the path
        // itself is deleted below.
        File[] childFileList = file.listFiles();
        if (childFileList != null) {
            for (File childFile : childFileList) {
                if (childFile.isDirectory()) {
                    deleteDir(childFile.getAbsolutePath());
                }
                else {
                    childFile.delete();
                }
            }
        }

        // Runs after the children are removed, so a directory is empty by the time it is deleted.
        file.delete();
    }

    /** 파일 리스트중 모두 선택하거나 해제 */
    public void setCheckAll(boolean isCheck) {
        for (AbstractFile data : arrayList) {
            data.setChecked(isCheck);
        }
        this.notifyDataSetChanged();
    }

    /** 파일 리스트중 한개만 선택 */
    public void setCheckedItem(int position, boolean isChecked) {
        // position indexes arrayList directly, so it must lie in 0 to getCount() - 1 or get throws
        // IndexOutOfBoundsException.
        AbstractFile data = getItem(position);
        data.setChecked(isChecked);

        this.notifyDataSetChanged();
    }

    public int getCount() {
        return this.arrayList.size();
    }

    public AbstractFile getItem(int position) {
        return this.arrayList.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // A fresh row is inflated and its views looked up once; a recycled row brings its holder
        // back from the tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.filelistlayout, parent, false);

            holder.iconImageView = convertView.findViewById(R.id.icon);
            holder.fileNameTextView = convertView.findViewById(R.id.filename);
            holder.fileNameTextView.setSelected(true);
            holder.isInstalledTextView = convertView.findViewById(R.id.isinstalled);
            holder.checkBox = convertView.findViewById(R.id.ischecked_checkbox);
            holder.fileSizeTextView = convertView.findViewById(R.id.filesize_textview);
            holder.versionTextView = convertView.findViewById(R.id.version_textview);
            holder.currentVersionTextView = convertView.findViewById(R.id.current_version_textview);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AbstractFile abstractFile = getItem(position);
        // Rows are recycled, so the APK and non-APK branches set each extra view's visibility
        // again rather than keep what the row showed for an earlier entry.
        if (abstractFile instanceof FileItem) {
            FileItem fileItem = (FileItem) abstractFile;
            holder.fileSizeTextView.setText(fileItem.getFileSize());

            if (fileItem.isApk()) {
                holder.versionTextView.setText(fileItem.getVersion());
                holder.isInstalledTextView.setVisibility(View.VISIBLE);
                holder.versionTextView.setVisibility(View.VISIBLE);
                if (fileItem.isInstalled()) {
                    holder.currentVersionTextView.setVisibility(View.VISIBLE);
                    // Example: with a current_version text of "Current" and getCurrentVersion()
                    // returning "1.2", the row shows "(Current: 1.2)".
                    holder.currentVersionTextView.setText("(" + context.getString(R.string.current_version) + ": " 
                    + fileItem.getCurrentVersion() + ")");
                    holder.isInstalledTextView.setText(context.getString(R.string.installed));
                    holder.isInstalledTextView.setTextColor(context.getResources().getColor(R.color.green));
                } else {
                    holder.currentVersionTextView.setVisibility(View.GONE);
                    holder.currentVersionTextView.setText("");
                    holder.isInstalledTextView.setText(context.getString(R.string.not_installed));
                    holder.isInstalledTextView.setTextColor(context.getResources().getColor(R.color.red));
                }
            } else {
                holder.versionTextView.setVisibility(View.GONE);
                holder.isInstalledTextView.setVisibility(View.GONE);
                holder.currentVersionTextView.setVisibility(View.GONE);
            }
        } else if (abstractFile instanceof FolderItem){
            holder.versionTextView.setText("");
            holder.isInstalledTextView.setText("");
            holder.fileSizeTextView.setText("");
            holder.currentVersionTextView.setText("");
        }

        holder.iconImageView.setImageBitmap(getItem(position).getIcon());
        holder.fileNameTextView.setText(getItem(position).getFileName());
        holder.checkBox.setChecked(getItem(position).getChecked());

        // The checkbox shows only in SELECT mode; its checked state is set above either way, so it
        // is already right when select mode reveals it.
        if (mode == TouchMode.NOMAL) {
            holder.checkBox.setVisibility(View.GONE);
        }
        else if (mode == TouchMode.SELECT) {
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private CheckBox checkBox;
        private ImageView iconImageView;
        private TextView fileNameTextView;
        private TextView isInstalledTextView;
        private TextView fileSizeTextView;
        private TextView currentVersionTextView;
        private TextView versionTextView;
    }
}
