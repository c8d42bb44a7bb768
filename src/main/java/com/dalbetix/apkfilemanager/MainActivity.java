/*
 * Hosts the file browser screen: it wires a FileList view to selection, long-press and path-change
 * callbacks, and slides a toolbar in and out while items are being multi-selected. Storage access
 * is requested first: all-files access on Android 11+, then the runtime storage permissions
 * through TedPermission. Only when that is granted does permissionlistener restore the saved view
 * mode or open the Downloads folder. The adapter field is cached from fileList and refreshed on
 * each path change, and both the back key and the toolbar depend on its TouchMode. The view mode
 * is saved under KEY_MODE and switched by the title switch, while a banner ad loads on its own and
 * follows the activity lifecycle.
 */
package com.dalbetix.apkfilemanager;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.dalbetix.apkfilemanager.adapter.FileAdapter;
import com.dalbetix.apkfilemanager.model.FileItem;
import com.dalbetix.apkfilemanager.view.FileList;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String LOGTAG = "apk";
    /**
     * Created in init and used whenever back has nothing left to close or go up to.
     */
    private BackPressHandler backPressHandler;
    private Animation transIn;
    private Animation transOut;
    /**
     * Selection toolbar, made visible with transIn on a long press and hidden only when transOut
     * finishes.
     */
    private View toolLayout;
    private Button selectAllButton;
    private Button deleteButton;
    private Button moreButton;
    private Button optionButton;
    /**
     * Taken from fileList and null until the first path change or long press, which is why the
     * back and long-press handlers check it first.
     */
    private FileAdapter adapter;
    private FileList fileList;
    private TextView pathTextView;
    /**
     * Lets onActivityResult recognise the return from the all-files access settings screen.
     */
    public static final int REQUEST_CODE_ALL_FILES = 1299;
    /**
     * The saved value is a string such as "2" and is parsed back with Integer.valueOf.
     */
    private static final String KEY_MODE = "key_mode";

    private BannerAdView adView = null;

    /**
     * Runs once storage permissions are granted; on denial nothing happens here, and the library
     * shows the R.string.permission message.
     */
    private PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {

            // Null on the first run, because only the title switch ever saves this key.
            String mode = Util.getPreferences(MainActivity.this, KEY_MODE, null);

            if(mode!= null) {
                // A saved mode is restored as it is, and no path is set here.
                fileList.setViewMode(Integer.valueOf(mode));
            } else {
                // First run: the folder view with the path text, opened at the public Downloads
                // directory.
                fileList.setViewMode(0);
                fileList.setPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), true, false);
            }
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up every view by id.
        setContentView(R.layout.activity_main);
        init();

        initAds();
    }

    /**
     * The banner is shown only after onAdLoaded and hidden again on failure, so a failed ad takes
     * no screen space.
     */
    private void initAds(){
        adView = findViewById(R.id.ads);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(LOGTAG, "onAdLoaded");
                if(adView != null)
                    adView.setVisibility(View.VISIBLE);

                Log.i(LOGTAG, "광고가 정상적으로 로딩되었습니다.");

            }

            @Override
            public void onAdFailed(int i) {
                Log.d(LOGTAG, "onAdFailed : " + i);
                if(adView != null)
                    adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked() {
                Log.i(LOGTAG, "광고를 클릭했습니다.");
            }
        });
        // The client id comes from a string resource and has to be set before loadAd is called.
        adView.setClientId(getString(R.string.adfit_id));
        adView.loadAd();
    }

    @Override
    public void onBackPressed() {
        // If init has not yet produced a list or adapter, the default back behaviour (closing the
        // screen) is used.
        if(fileList == null || adapter  == null) {
            super.onBackPressed();
            return ;
        }
        // In normal mode back first tries to go up a folder; in select mode it only leaves
        // selection and never leaves the screen.
        if(adapter.getMode() == FileAdapter.TouchMode.NOMAL) {
            // user app list mode has no folder to go back to
            if(fileList.getViewMode() == 2) {
                backPressHandler.onBackPressed();
                return;
            }
            // A false return means the list could not go up any further, and only then is
            // backPressHandler consulted.
            boolean ret = fileList.onBackPressed();
            if(ret == false)
                backPressHandler.onBackPressed();
        } else if (adapter.getMode() == FileAdapter.TouchMode.SELECT){
            // Clearing select mode and sliding the toolbar out always happen together.
            adapter.setMode(FileAdapter.TouchMode.NOMAL);
            toolLayout.startAnimation(transOut);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Constants.APP_START = true;
        if(adView != null)
            adView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(adView != null)
            adView.pause();

    }

    /**
     * The two singletons and the banner are released first, and then the whole process is ended,
     * so no static state carries over into the next launch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        APKManager.getInstance().destroy();
        GuiManager.getInstance().destroy();

        if(adView != null){
            adView.destroy();
            adView = null;
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: views and listeners are set up first, then APKManager and GuiManager, and the
     * permission check comes last, so that permissionlistener finds fileList ready.
     */
    private void init() {
        transIn = AnimationUtils.loadAnimation(this, R.anim.trans_in);
        transOut = AnimationUtils.loadAnimation(this, R.anim.trans_out);
        // The toolbar is hidden at the end of the animation rather than the start, so the
        // slide-out stays visible while it plays.
        transOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        toolLayout = findViewById(R.id.tool_layout);
        selectAllButton = findViewById(R.id.selecte_all_button);
        moreButton = findViewById(R.id.more_button);
        optionButton = findViewById(R.id.option_button);
        pathTextView = findViewById(R.id.path_textview);

        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checked items are deleted only after the confirmation dialog is accepted, and
                // the toolbar slides out afterwards.
                GuiManager.getInstance().showDialog(getString(R.string.delete_file_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        adapter.deleteCheckedItem();
                        toolLayout.startAnimation(transOut);
                    }
                });
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.setCheckAll(true);
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuiManager.getInstance().showMoreMenuDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the first menu entry is handled; it shares the checked files and
                        // closes the toolbar.
                        if (view.getId() == R.id.menu_button_1) {
                            adapter.sharedFile();
                            toolLayout.startAnimation(transOut);
                        }
                    }
                });
            }
        });

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuiManager.getInstance().showMenuDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The installed packages and their APK paths are collected when the menu
                        // is clicked, so the item handler below can map a chosen package name to
                        // its APK file.
                        final ArrayList apkList = Util.getInstalledPackageNameList();
                        if (view.getId() == R.id.menu_button_1) {
                            GuiManager.getInstance().showApkListDialog(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Each item in the dialog's adapter is a PackageInfo.
                                    PackageInfo packageInfo = (PackageInfo) adapterView.getAdapter().getItem(i);
                                    String packageName = packageInfo.packageName;
                                    // The whole list is scanned, and every entry whose package
                                    // name matches is exported.
                                    Iterator<FileItem> it = apkList.iterator();
                                    while (it.hasNext()) {
                                        FileItem item = it.next();
                                        if (packageName.equals(item.getPackageName())) {
                                            // The path split gives a fallback name:
                                            // "/data/app/com.x-1/base.apk" becomes ["", "data",
                                            // "app", "com.x-1", "base.apk"], so temp[3] is
                                            // "com.x-1".
                                            String[] temp = item.getFilePath().split("/");
                                            PackageManager packageManager = getPackageManager();
                                            ApplicationInfo info = null;
                                            try {
                                                // If the lookup fails, the exception is only printed,
                                                // info stays null and the folder name is used.
                                                info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                            } catch (PackageManager.NameNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                            // A failed lookup leaves the label empty, which sends
                                            // the code to the folder-name fallback.
                                            String apkName = info == null ? "" : packageManager.getApplicationLabel(info).toString();
                                            if (apkName == null || apkName.length() == 0)
                                                apkName = temp[3];
                                            else {
                                                try {
                                                    // Whitespace becomes "_", then characters outside
                                                    // the allowed class are dropped, then "_" and the
                                                    // version are appended; for example "My App!" at
                                                    // version 1.2 gives "My_App_1.2".
                                                    apkName = apkName.replaceAll("[\\s]", "_");
                                                    apkName = apkName.replaceAll("[^가-힣xfe0-9a-zA-Z_]", "");
                                                    apkName += "_" + packageManager.getPackageInfo(packageName, 0).versionName;
                                                    Log.w("test", "apkName: " + apkName);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // exportApkFile adds ".apk" to the name and copies the
                                            // file into Downloads on a worker thread.
                                            Util.exportApkFile(MainActivity.this, item.getFilePath(), apkName);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        Switch s = findViewById(R.id.title_switch);

        // The saved state is applied before the listener is attached, so restoring the check does
        // not fire onCheckedChanged and save the mode again; any saved mode other than 0 turns the
        // switch on.
        if (Util.getPreferences(MainActivity.this, KEY_MODE, null) != null && Integer.valueOf(Util.getPreferences(MainActivity.this, KEY_MODE, null)) != 0) {
            s.setChecked(true);
            pathTextView.setVisibility(View.GONE);
        }
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                // Checked selects mode 2 and hides the path, unchecked selects mode 0 and shows
                // it, and every toggle is saved to preferences.
                if(checked) {
                    pathTextView.setVisibility(View.GONE);
                    fileList.setViewMode(2);
                    Util.savePreferences(MainActivity.this, KEY_MODE, String.valueOf(2));
                } else {
                    pathTextView.setVisibility(View.VISIBLE);
                    fileList.setViewMode(0);
                    Util.savePreferences(MainActivity.this, KEY_MODE, String.valueOf(0));
                }
            }
        });

        backPressHandler = new BackPressHandler(this);

        fileList = findViewById(R.id.filelistview);
        // Both managers receive this activity before any dialog helper is called on them.
        APKManager.getInstance().init(this);
        GuiManager.getInstance().init(this);

        fileList.setPathTextView(pathTextView);

        fileList.setFocusable(true);
        fileList.setFocusableInTouchMode(true);

        // GuiManager holds the list so that Util.exportApkFile can refresh it after a copy.
        GuiManager.getInstance().setFileList(fileList);
        fileList.setOnPathChangedListener(new FileList.OnPathChangedListener() {
            @Override
            public void onChanged(String newPath) {
                // The list's adapter is re-read on every path change, so the cached adapter
                // matches what is shown.
                adapter = (FileAdapter) fileList.getAdapter();
            }
        });
        fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                // A long press can arrive before any path change has set the adapter, so it is
                // fetched here if missing.
                if(adapter == null && fileList != null) {
                    adapter = (FileAdapter) fileList.getAdapter();
                }
                // A long press only starts selection from normal mode, and in select mode it is
                // ignored.
                if(adapter != null && adapter.getMode() == FileAdapter.TouchMode.NOMAL) {
                    // The pressed row becomes the first checked item.
                    adapter.setCheckedItem(i, true);
                    adapter.setMode(FileAdapter.TouchMode.SELECT);
                    toolLayout.setVisibility(View.VISIBLE);
                    toolLayout.startAnimation(transIn);
                }
                // Returning true consumes the press, so no ordinary item click follows it.
                return true;
            }
        });

        fileList.setOnFileSelected(new FileList.OnFileSelectedListener() {
            @Override
            public void onSelected(FileItem fileItem, String path, String mimeType, int position) {
                // An APK opens the install/uninstall dialog, which is told whether the package is
                // installed; any other file is opened through GuiManager by its MIME type.
                if (fileItem.isApk()) {
                    GuiManager.getInstance().showApkSetupDialog(new GuiManager.OnDialogClickListener() {
                        @Override
                        public void onOk(boolean isDelete) {
                            File file = new File(fileItem.getFilePath());
                            // The package name is read from the APK file itself and is needed only
                            // for uninstalling.
                            String pkg = APKManager.getInstance().getPackageName(file);
                            if(isDelete) {
                                APKManager.getInstance().uninstallApk(MainActivity.this, pkg);
                            } else {
                                APKManager.getInstance().installApk(file);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, fileItem.isInstalled());

                } else {
                    GuiManager.getInstance().viewFile(MainActivity.this, path, mimeType);
                }
            }
        });

        // On Android 11+ the all-files settings screen is requested, but the storage permission
        // check below still runs straight away.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            requestAllFilePermission();

        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(R.string.permission)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();

    }

    private void requestAllFilePermission() {
        // The settings screen is opened only when all-files access is not already held.
        if(!Environment.isExternalStorageManager()) {
            Toast.makeText(this, getString(R.string.permission_allfile_check), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_ALL_FILES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After returning from settings, lacking access closes the screen with a toast; having
        // access reruns the permission check so the list can load.
        if(requestCode == REQUEST_CODE_ALL_FILES && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Toast.makeText(this, getString(R.string.permission_allfile), Toast.LENGTH_LONG).show();
                this.finish();
            }else {
                TedPermission.with(this)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage(R.string.permission)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .check();
            }
        }
    }
}
