package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The lock's settings, kept in the SharedPreferences file "lock_setting": "notification_enabled"
 * (default true) and "passcode" (none by default). init binds them to a context before get() is
 * read.
 */
public class LockSetting {

    private static final LockSetting instance = new LockSetting();
    private SharedPreferences prefs;

    public static void init(Context context) {
        instance.prefs = context.getSharedPreferences("lock_setting", Context.MODE_PRIVATE);
    }

    public static LockSetting get() {
        return instance;
    }

    public boolean isNotificationEnabled() {
        return prefs.getBoolean("notification_enabled", true);
    }

    public String getPasscode() {
        return prefs.getString("passcode", "");
    }

    /** A secure lock is on while a passcode is stored. */
    public boolean isSecLockEnabled() {
        return !getPasscode().isEmpty();
    }
}
