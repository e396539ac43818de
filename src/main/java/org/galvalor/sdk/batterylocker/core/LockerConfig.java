package org.galvalor.sdk.batterylocker.core;

import org.galvalor.sdk.callback.LockerCallback;
import org.galvalor.sdk.settings.SettingsCallback;

/**
 * The host app's callbacks for the lock screen (also named LockerManager; callers point here):
 * statsCallback receives the lock screen's events, settingsCallback opens the app's settings.
 */
public final class LockerConfig {
    public static LockerConfig instance;

    public final LockerCallback statsCallback;
    public final SettingsCallback settingsCallback;

    public LockerConfig(Builder builder) {
        this.statsCallback = builder.statsCallback;
        this.settingsCallback = builder.settingsCallback;
    }

    public static final class Builder {
        public LockerCallback statsCallback;
        public SettingsCallback settingsCallback;
    }
}
