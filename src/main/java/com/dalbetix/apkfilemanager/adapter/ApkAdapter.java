/*
 * Feeds a list view with one row per PackageInfo, showing the application's icon and label as read
 * through the given PackageManager. Rows are inflated once and then reused, with a ViewHolder kept
 * in each row's tag so findViewById runs only when a new row is made.
 */
package com.dalbetix.apkfilemanager.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbetix.apkfilemanager.R;

import java.util.List;

public class ApkAdapter extends BaseAdapter {
    Context context;
    List<PackageInfo> packageList;
    PackageManager packageManager;

    public ApkAdapter(Context context, List<PackageInfo> list, PackageManager pm) {
        this.context = context;
        this.packageList = list;
        this.packageManager = pm;
    }

    public int getCount() {
        return this.packageList.size();
    }

    public Object getItem(int position) {
        return this.packageList.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The context passed to the constructor must be an Activity; any other Context fails this
        // cast with a ClassCastException.
        LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.apklist_item, null);
            holder = new ViewHolder();
            holder.apkName = convertView.findViewById(R.id.appname);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PackageInfo packageInfo = (PackageInfo) getItem(position);
        Drawable icon = this.packageManager.getApplicationIcon(packageInfo.applicationInfo);
        String label = this.packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        // setCompoundDrawables draws the icon within the drawable's own bounds, so they are fixed
        // here at 80 by 80 pixels before it is attached.
        icon.setBounds(0, 0, 80, 80);
        holder.apkName.setCompoundDrawables(icon, null, null, null);
        holder.apkName.setCompoundDrawablePadding(5);
        holder.apkName.setText(label);
        return convertView;
    }

    private class ViewHolder {
        TextView apkName;

        private ViewHolder() {
        }
    }
}
