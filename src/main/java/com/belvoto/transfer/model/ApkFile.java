/*
 * Holds one APK entry for selection and transfer lists: package details, icon, size with its
 * display text, and an optional ApkFlag that picks the badge text and background. It reports type
 * 14, which TransProgressItem.getActionRes maps to the install icon and label.
 */
package com.belvoto.transfer.model;

import android.graphics.drawable.Drawable;

import com.belvoto.R;
import com.belvoto.transfer.utils.CommonUtils;

import java.io.File;

/**
 * Item of Apk file
 */
public final class ApkFile extends BaseItem {
    public String packageName;
    public String name;
    public Drawable icon;
    private long size;
    public String sizeStr;
    public String label;
    public ApkFlag flag;

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final long getSize() {
        return size;
    }

    /**
     * This is the only way to set the private size, and it recomputes sizeStr at the same time so
     * the two stay in step; assigning sizeStr directly leaves getSize unchanged.
     */
    public final void setSize(long size) {
        this.size = size;
        this.sizeStr = CommonUtils.formatFileSize(size);
    }

    @Override
    public int getType() {
        return 14;
    }

    @Override
    public File getFile() {
        // Builds a fresh File from the inherited path on every call.
        return new File(path);
    }

    @Override
    public String toString() {
        return "ApkFile{" +
                "path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", packageName='" + packageName + '\'' +
                ", icon=" + icon +
                ", size=" + size +
                ", sizeStr='" + sizeStr + '\'' +
                '}';
    }

    public enum ApkFlag {
        NEW(R.string.apk_flag_new, R.drawable.bg_round_yellow),
        OLD(R.string.apk_flag_old, R.drawable.bg_round_red),
        CURRENT(R.string.apk_flag_current, R.drawable.bg_round_blue),
        UPDATE(R.string.apk_flag_update, R.drawable.bg_round_green);

        public int textRes;
        public int iconRes;

        ApkFlag(int textRes, int iconRes) {
            this.textRes = textRes;
            this.iconRes = iconRes;
        }
    }
}
