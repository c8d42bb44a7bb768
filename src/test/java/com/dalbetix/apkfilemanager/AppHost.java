package com.dalbetix.apkfilemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import com.dalbetix.apkfilemanager.adapter.FileAdapter;
import com.dalbetix.apkfilemanager.view.FileList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The device every test runs on: one storage folder, emptied before each test, as Start sets it up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    static final File STORAGE = new File("target/storage").getAbsoluteFile();
    static final File DOWNLOADS = new File(STORAGE, "Download");
    static final File APPS = new File(System.getenv("PM_APP_DIR"));
    static final File SAMPLE_APK = new File("target/sample.apk").getAbsoluteFile();
    static final String SAMPLE_PACKAGE = "com.dalbetix.sample";

    @Before
    public void emptyDevice() {
        deleteAll(STORAGE);
        deleteAll(APPS);
        DOWNLOADS.mkdirs();
        APPS.mkdirs();
    }

    /** The device as Start sets it up, then MainActivity created, started and resumed. */
    static MainActivity start() {
        Start.setUpDevice(STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Puts the sample APK where the pm stand-in lists it; start() installs it. */
    static File addInstalledSample() throws IOException {
        File apk = new File(APPS, "sample/base.apk");
        apk.getParentFile().mkdirs();
        Files.copy(SAMPLE_APK.toPath(), apk.toPath());
        return apk;
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static FileList list(MainActivity activity) {
        return activity.findViewById(R.id.filelistview);
    }

    static FileAdapter adapter(MainActivity activity) {
        return (FileAdapter) list(activity).getAdapter();
    }

    /** The visible texts of row i, as the adapter binds them. */
    static String row(MainActivity activity, int i) {
        return Start.texts(adapter(activity).getView(i, null, list(activity))).trim();
    }

    /** The row of the file, or -1. */
    static int indexOf(MainActivity activity, File file) {
        for (int i = 0; i < adapter(activity).getCount(); i++) {
            if (adapter(activity).getItem(i).getFilePath().equals(file.getPath())) {
                return i;
            }
        }
        return -1;
    }

    static void click(ListView listView, int position) {
        listView.performItemClick(null, position, 0);
        idle();
    }

    static void longPress(MainActivity activity, int position) {
        ListView listView = list(activity);
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, 0);
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for work that a worker thread hands back to it. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
