package com.welrovan.smart.android.screenlock;

/** What the lock screen asks of the notification listener service. */
public interface INotificationService {
    void onClearAll();
    void onUpdateAll();
    void onClear(int id, String key, String packageName);
}
