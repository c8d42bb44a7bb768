/*
 * Robolectric tests that start MainActivity on an emptied storage folder through AppHost and check
 * what FileList shows. They cover folder navigation and the back key, the text of folder, file and
 * APK rows, the title switch between folder and app mode, and select mode.
 */
package com.dalbetix.apkfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.dalbetix.apkfilemanager.adapter.FileAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Browsing folders, the rows, the title switch and selection. */
public class FileListTest extends AppHost {

    @Test
    public void aFolderOpensBackGoesUpAndADoubleBackAtTheRootCloses() throws Exception {
        // The only entry in Downloads is the folder "sub", so row 0 is that folder.
        write(new File(DOWNLOADS, "sub/inner.txt"), "x");
        MainActivity activity = start();
        TextView path = activity.findViewById(R.id.path_textview);

        click(list(activity), 0);
        assertEquals(new File(DOWNLOADS, "sub").getPath(), path.getText().toString());
        assertEquals("inner.txt", adapter(activity).getItem(0).getFileName());

        activity.onBackPressed();
        assertEquals(DOWNLOADS.getPath(), path.getText().toString());
        // The second back moves from Download up to the storage root.
        activity.onBackPressed();
        assertEquals(STORAGE.getPath(), path.getText().toString());

        // At the root FileList has no parent to open, so the first back only shows the exit toast
        // and the second one finishes.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.backkey_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsShowFoldersThenFilesAndAnApksVersionAndInstallState() throws Exception {
        new File(DOWNLOADS, "folder").mkdirs();
        // 1536 bytes are 1.5 × 1024, which shows as "1.5 KB".
        write(new File(DOWNLOADS, "b.txt"), "x".repeat(1536));
        Files.copy(SAMPLE_APK.toPath(), new File(DOWNLOADS, "a.apk").toPath());
        MainActivity activity = start();

        assertEquals("folder", row(activity, 0));
        // Folders come first, then files by name, so a.apk is row 1 and b.txt row 2; the APK row
        // adds its version and install state.
        assertEquals("a.apk " + sampleSize() + " 1.3 Not installed", row(activity, 1));
        assertEquals("b.txt 1.5 KB", row(activity, 2));
        assertEquals(activity.getColor(R.color.red), installedLabel(activity, 1).getCurrentTextColor());

        Start.install(SAMPLE_APK);
        // Rows are built at load time, so the folder is reloaded after installing to pick up the
        // new state.
        list(activity).setPath(DOWNLOADS.getPath(), true, false);
        assertEquals("a.apk " + sampleSize() + " 1.3 (current version: 1.3) Installed", row(activity, 1));
        assertEquals(activity.getColor(R.color.green), installedLabel(activity, 1).getCurrentTextColor());
    }

    @Test
    public void titleSwitchShowsTheUserAppsAndTheModeIsRestoredOnTheNextStart() throws Exception {
        File installed = addInstalledSample();
        write(new File(DOWNLOADS, "notes.txt"), "x");
        MainActivity activity = start();
        Switch titleSwitch = activity.findViewById(R.id.title_switch);

        titleSwitch.performClick();
        assertEquals(2, list(activity).getViewMode());
        assertEquals(View.GONE, activity.findViewById(R.id.path_textview).getVisibility());
        assertTrue(indexOf(activity, installed) >= 0);
        activity.onBackPressed();
        // In app mode back goes straight to the exit toast instead of opening a parent folder.
        assertEquals(activity.getString(R.string.backkey_message), ShadowToast.getTextOfLatestToast());

        // A second start on the same preferences restores app mode from the saved key.
        MainActivity next = start();
        Switch nextSwitch = next.findViewById(R.id.title_switch);
        assertTrue(nextSwitch.isChecked());
        assertEquals(2, list(next).getViewMode());

        nextSwitch.performClick();
        assertEquals(0, list(next).getViewMode());
        assertEquals(View.VISIBLE, next.findViewById(R.id.path_textview).getVisibility());
        // Leaving app mode reloads Downloads, the folder kept from before.
        assertEquals("notes.txt", adapter(next).getItem(0).getFileName());
        // The mode is saved as a string under key_mode.
        assertEquals("0", Util.getPreferences(RuntimeEnvironment.getApplication(), "key_mode", null));
    }

    @Test
    public void selectModeChecksRowsSelectAllAndBackLeavesItUnchecked() throws Exception {
        write(new File(DOWNLOADS, "a.txt"), "a");
        write(new File(DOWNLOADS, "b.txt"), "b");
        write(new File(DOWNLOADS, "c.txt"), "c");
        MainActivity activity = start();

        // A long press enters select mode and checks the pressed row.
        longPress(activity, 0);
        assertEquals(FileAdapter.TouchMode.SELECT, adapter(activity).getMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tool_layout).getVisibility());
        assertTrue(adapter(activity).getItem(0).getChecked());

        click(list(activity), 1);
        assertTrue(adapter(activity).getItem(1).getChecked());
        click(list(activity), 1);
        assertFalse(adapter(activity).getItem(1).getChecked());

        activity.findViewById(R.id.selecte_all_button).performClick();
        for (int i = 0; i < 3; i++) {
            assertTrue(adapter(activity).getItem(i).getChecked());
        }

        activity.onBackPressed();
        // Advances the main looper's clock by one second, running any work posted with a delay,
        // before checking that select mode has ended.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.tool_layout).getVisibility());
        assertEquals(FileAdapter.TouchMode.NOMAL, adapter(activity).getMode());
        for (int i = 0; i < 3; i++) {
            assertFalse(adapter(activity).getItem(i).getChecked());
        }
        assertFalse(activity.isFinishing());
    }

    /**
     * Uses the app's own formatter, so the expected text matches whatever the sample APK's length
     * is.
     */
    private static String sampleSize() {
        return APKManager.getInstance().convertToStringRepresentation(SAMPLE_APK.length());
    }

    private static TextView installedLabel(MainActivity activity, int i) {
        return adapter(activity).getView(i, null, list(activity)).findViewById(R.id.isinstalled);
    }
}
