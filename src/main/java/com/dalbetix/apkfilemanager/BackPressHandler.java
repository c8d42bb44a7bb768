/*
 * Implements press-back-twice-to-exit for one Activity: the first press records the time and shows
 * a short toast, and a second press within 2000 ms finishes the activity and cancels that toast.
 */
package com.dalbetix.apkfilemanager;

import android.app.Activity;
import android.widget.Toast;

public class BackPressHandler{

    private long backKeyPressedTime = 0;
    private Toast toast;

    private Activity activity;

    public BackPressHandler(Activity context) {
        this.activity = context;
    }

    public void onBackPressed() {
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) 
        {
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) 
        {
            activity.finish();
            toast.cancel();
        }
    }

    private void showGuide() 
    {
        toast = Toast.makeText(activity,activity.getString(R.string.backkey_message), Toast.LENGTH_SHORT);
        toast.show();
    }
}
