/*
 * Robolectric tests of the flows that go through GuiManager: viewing a plain file through its
 * content URI, the install and uninstall dialog of an APK, deleting checked rows after a
 * confirmation, and exporting an installed app's APK into Downloads. openExportList taps through
 * the option menu to the app-list dialog and finds its ListView. clickSample then taps the sample
 * package's row, so the export tests follow the same path a user does.
 */
package com.dalbetix.apkfilemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalbetix.apkfilemanager.adapter.FileAdapter;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Opening a file, install and uninstall, delete, and exporting an installed app. */
public class GuiManagerTest extends AppHost {

    @Test
    public void tappingAPlainFileViewsItsContentUriWithTheMimeTypeOfItsExtension() throws Exception {
        // The extension png maps to "image/png" through MimeTypeMap.
        write(new File(DOWNLOADS, "photo.png"), "png");
        MainActivity activity = start();

        click(list(activity), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("content://com.dalbetix.apkfilemanager.fileprovider/external/Download/photo.png"), intent.getData());
        assertEquals("image/png", intent.getType());
        // The read grant must be set for the viewer to open the URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anApksDialogInstallsTheFileAndUninstallsTheInstalledPackage() throws Exception {
        Files.copy(SAMPLE_APK.toPath(), new File(DOWNLOADS, "sample.apk").toPath());
        MainActivity activity = start();

        click(list(activity), 0);
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The sample is not installed yet, so the dialog has no Uninstall button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Install hands the file to another app with ACTION_VIEW and the APK MIME type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("content://com.dalbetix.apkfilemanager.fileprovider/external/Download/sample.apk"), install.getData());

        Start.install(SAMPLE_APK);
        // Reloading rebuilds the row with the installed state, so the next dialog offers
        // Uninstall.
        list(activity).setPath(DOWNLOADS.getPath(), true, false);
        click(list(activity), 0);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // Uninstall targets the package through a package: URI, not the file.
        assertEquals(Uri.parse("package:" + SAMPLE_PACKAGE), uninstall.getData());
    }

    @Test
    public void deleteRemovesTheCheckedFileAndFolderOnlyAfterOk() throws Exception {
        // The folder holds a nested folder with a file, so deleting it means removing a non-empty
        // tree.
        File folder = write(new File(DOWNLOADS, "folder/inner/deep.txt"), "x").getParentFile().getParentFile();
        File checked = write(new File(DOWNLOADS, "a.txt"), "a");
        File kept = write(new File(DOWNLOADS, "b.txt"), "b");
        MainActivity activity = start();
        // Folders sort first, so row 0 is the folder and row 1 is a.txt; b.txt at row 2 stays
        // unchecked.
        longPress(activity, 0);
        click(list(activity), 1);

        // Cancel comes first: nothing may be removed until OK is pressed.
        activity.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(folder.exists() && checked.exists());

        activity.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(folder.exists());
        assertFalse(checked.exists());
        assertTrue(kept.exists());
        // After OK the list reloads with only b.txt, and select mode is left.
        assertEquals(1, adapter(activity).getCount());
        assertEquals("b.txt", adapter(activity).getItem(0).getFileName());
        assertEquals(FileAdapter.TouchMode.NOMAL, adapter(activity).getMode());
    }

    @Test
    public void exportCopiesTheChosenAppsApkToDownloadsUnderItsLabelAndVersion() throws Exception {
        addInstalledSample();
        MainActivity activity = start();

        ListView apps = openExportList(activity);
        clickSample(apps);
        // Tapping an app closes the list dialog before the export runs.
        assertFalse(latestDialog().isShowing());

        File exported = new File(DOWNLOADS, "Sample_App_1.3.apk");
        // The copy finishes on a worker thread, so the test polls until the file exists and the
        // list has reloaded with it.
        waitFor(() -> exported.exists() && adapter(activity).getCount() == 1);
        // The export is a byte-for-byte copy of the installed APK.
        assertArrayEquals(Files.readAllBytes(SAMPLE_APK.toPath()), Files.readAllBytes(exported.toPath()));
        assertEquals(exported.getName(), adapter(activity).getItem(0).getFileName());
    }

    @Test
    public void exportKeepsANameEndingInApkAndFallsBackToTheFolderNameForAnAppGoneSinceTheListOpened() throws Exception {
        File installed = addInstalledSample();
        MainActivity activity = start();

        // A name already ending in .apk is used as given, without a second suffix.
        Util.exportApkFile(activity, installed.getPath(), "Sample.apk");
        File named = new File(DOWNLOADS, "Sample.apk");
        waitFor(() -> named.exists() && adapter(activity).getCount() == 1);
        assertEquals(named.getName(), adapter(activity).getItem(0).getFileName());

        ListView apps = openExportList(activity);
        // Removing the package after the list opened leaves a row whose package is no longer
        // known, which leads to the fallback name.
        shadowOf(activity.getPackageManager()).removePackage(SAMPLE_PACKAGE);
        clickSample(apps);
        // Splitting an absolute path on '/' gives an empty first element, so [3] is the third
        // folder name: "/a/b/c/base.apk" gives "c".
        File fallback = new File(DOWNLOADS, installed.getPath().split("/")[3] + ".apk");
        // Count 2 means Sample.apk from before plus the fallback file.
        waitFor(() -> fallback.exists() && adapter(activity).getCount() == 2);
        assertArrayEquals(Files.readAllBytes(SAMPLE_APK.toPath()), Files.readAllBytes(fallback.toPath()));
    }

    private static ListView openExportList(MainActivity activity) {
        activity.findViewById(R.id.option_button).performClick();
        // menu_button_1 of the option menu is the export entry; tapping it opens the app-list
        // dialog.
        latestDialog().findViewById(R.id.menu_button_1).performClick();
        idle();
        // The app list is a bare ListView set as the dialog's view, so it is found by walking the
        // window's view tree.
        return findListView(latestDialog().getWindow().getDecorView());
    }

    private static void clickSample(ListView apps) {
        for (int i = 0; i < apps.getCount(); i++) {
            // The app list's items are PackageInfo objects, the list ApkAdapter was given in
            // showApkListDialog.
            if (SAMPLE_PACKAGE.equals(((PackageInfo) apps.getItemAtPosition(i)).packageName)) {
                click(apps, i);
                // Taps only the first match; with no match nothing is tapped.
                return;
            }
        }
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
