package org.galvalor.sdk.settings;

/**
 * Opens the host app's settings from the lock screen's menu (also named ActionListener.onAction;
 * callers point here).
 */
public interface SettingsCallback {
    void openSettings();
}
