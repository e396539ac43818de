package org.galvalor.sdk.fragment.view;

import android.graphics.drawable.Drawable;

import org.galvalor.sdk.base.SdkBase;
import org.galvalor.sdk.fragment.model.ChargingMessage;

/**
 * What the presenter asks of the lock screen's main view (ChargingView).
 */
public interface ChargingViewCallbacks {
    void setHeader(String title, Drawable icon);

    void setTimeInfo(String week, String time, String date, String period);

    void updateProgressBars(ChargingMessage memory, ChargingMessage cpu, ChargingMessage battery);

    void setAdContent(SdkBase ad, int position);

    void resetMemoryBar();

    void resetCpuBar();

    void startBatteryAnimations();

    void shakeBattery();

    void setMemoryProgress(ChargingMessage msg);

    void setCpuProgress(ChargingMessage msg);

    void showBatteryIdle();

    void setBatteryProgress(ChargingMessage msg);

    void refreshContentSafely();
}
