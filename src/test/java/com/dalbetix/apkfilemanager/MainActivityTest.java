/*
 * Robolectric tests of MainActivity's start: the folder opened by default, a saved app mode, the
 * hidden ad banner, and the all-files access request with both answers from the settings screen.
 * setAllFilesAccess sets the app-op mode before start, or before the result comes back. That mode
 * decides whether the activity asks for access, finishes or loads the list.
 */
package com.dalbetix.apkfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.dalbetix.apkfilemanager.model.FileItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The start, the banner and all-files access. */
public class MainActivityTest extends AppHost {

    @Test
    public void startOpensDownloadsInFolderModeAndHidesTheBannerWithoutAnAd() throws Exception {
        write(new File(DOWNLOADS, "notes.txt"), "hello");
        MainActivity activity = start();

        assertEquals(DOWNLOADS.getPath(), ((TextView) activity.findViewById(R.id.path_textview)).getText().toString());
        assertEquals(0, list(activity).getViewMode());
        // Downloads holds only notes.txt, so there is exactly one row.
        assertEquals(1, adapter(activity).getCount());
        assertEquals("notes.txt", adapter(activity).getItem(0).getFileName());
        assertFalse(((Switch) activity.findViewById(R.id.title_switch)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.tool_layout).getVisibility());
        // With no ad loaded, the banner view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ads).getVisibility());
    }

    @Test
    public void savedModeTwoStartsWithTheUserAppList() throws Exception {
        addInstalledSample();
        // Saved before start, in the same string form that the title switch writes.
        Util.savePreferences(RuntimeEnvironment.getApplication(), "key_mode", "2");
        MainActivity activity = start();

        assertTrue(((Switch) activity.findViewById(R.id.title_switch)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.path_textview).getVisibility());
        assertEquals(2, list(activity).getViewMode());
        // The row is found by path, since its position in the app list is not fixed.
        int sample = indexOf(activity, new File(APPS, "sample/base.apk"));
        assertTrue(((FileItem) adapter(activity).getItem(sample)).isInstalled());
    }

    @Test
    public void withoutAllFilesAccessTheSettingsScreenIsAskedAndComingBackWithoutItCloses() {
        // MODE_ERRORED denies all-files access, so start sends the user to the settings screen.
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity activity = start();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, request.intent.getAction());
        // Returning with RESULT_CANCELED while access is still denied closes the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void comingBackWithAllFilesAccessLoadsTheList() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity activity = start();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // Access is granted and the file written only after the first start, so seeing new.txt
        // shows the list was loaded on return.
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        write(new File(DOWNLOADS, "new.txt"), "new");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertFalse(activity.isFinishing());
        assertEquals("new.txt", adapter(activity).getItem(0).getFileName());
    }

    private static void setAllFilesAccess(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        // The op name, together with this app's uid and package, selects the op that the all-files
        // access check reads.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                "android:manage_external_storage", Process.myUid(), context.getPackageName(), mode);
    }
}
