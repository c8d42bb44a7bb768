/*
 * Drives MainActivity through Share and checks both results: the zip written under the storage
 * folder and the chooser intent the activity starts. A fake mail activity is first registered with
 * Robolectric's package manager, so an application/zip ACTION_SEND has a receiver. Helpers such as
 * write, start, longPress, click and waitFor come from AppHost.
 */
package com.dalbetix.apkfilemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** More, then Share, zips the checked files and offers the zip to a chooser. */
public class ShareTest extends AppHost {

    @Test
    public void shareZipsExactlyTheCheckedFilesAndStartsAChooserForTheZip() throws Exception {
        write(new File(DOWNLOADS, "a.txt"), "alpha");
        write(new File(DOWNLOADS, "b.txt"), "beta");
        write(new File(DOWNLOADS, "c.txt"), "gamma");
        // Done before start so the package manager already lists a zip receiver when Share runs.
        addZipReceiver();
        MainActivity activity = start();
        // Long-press row 0, then click row 1, so two of the three files are checked; the zip
        // assertion below shows c.txt is left out.
        longPress(activity, 0);
        click(list(activity), 1);

        activity.findViewById(R.id.more_button).performClick();
        latestDialog().findViewById(R.id.menu_button_1).performClick();
        // A one-element array lets the lambda store the started intent, since a lambda can capture
        // only effectively final locals.
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);

        Map<String, String> entries = new HashMap<>();
        File zip = new File(STORAGE, "apkFileManager/appFiles.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Each entry's bytes become a string keyed by the entry name, so one map
                // comparison checks both names and contents.
                entries.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        // Map equality ignores order, so the order of entries in the zip does not matter, but a
        // third entry would fail it.
        assertEquals(Map.of("a.txt", "alpha", "b.txt", "beta"), entries);

        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertEquals(Uri.parse("content://com.dalbetix.apkfilemanager.fileprovider/external/apkFileManager/appFiles.zip"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** An app that takes an application/zip ACTION_SEND. */
    private static void addZipReceiver() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName receiver = new ComponentName("com.example.mail", "com.example.mail.SendActivity");
        shadowOf(packageManager).addActivityIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit activity starts add CATEGORY_DEFAULT, so the filter needs it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/zip");
        shadowOf(packageManager).addIntentFilterForActivity(receiver, filter);
    }
}
