/*
 * Lock-screen callbacks used by the notification list: lifecycle and visibility control, the
 * notification service, and the tapped notification's bean or pending intent.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.PendingIntent;

import com.welrovan.smart.android.screenlock.INotificationService;

public interface ScreenLock {
    void onStart();
    void onScreenOff();
    void onScreenOn();
    void onStop(boolean isSwipe);
    void setNotificationBean(NotificationViewController.NTBean nTBean);
    INotificationService getService();
    void show();
    void hide();

    void setPendingIntent(PendingIntent pIntent);
}
