/*
 * Bridges the system notification listener to the lock screen's list: each posted or active
 * notification becomes an NTBean handed to NotificationViewController, and a removal passes on its
 * id, package and key. The static connected field is set between onListenerConnected and
 * onListenerDisconnected, so the lock screen reaches the cancel methods only while the listener is
 * bound. onUpdateAll replays every active notification before a single update call, so a list
 * built after the notifications arrived still fills.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.welrovan.smart.android.screenlock.locker.NotificationViewController;
import com.welrovan.smart.android.screenlock.locker.NotificationViewController.NTBean;

/** Hands the posted and removed notifications on to the lock screen's list. */
public class NotificationService extends NotificationListenerService implements INotificationService {

    /** The connected listener, or null: what the lock screen's getService() returns. */
    public static NotificationService connected;

    @Override
    public void onListenerConnected() {
        // Static and shared with the activity; a later connected instance replaces an earlier one.
        connected = this;
    }

    @Override
    public void onListenerDisconnected() {
        connected = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        post(sbn);
        // An update follows every single post here, but only one update follows the whole batch in
        // onUpdateAll.
        NotificationViewController.update();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        NotificationViewController.onRemoved(sbn.getId(), sbn.getPackageName(), sbn.getKey());
    }

    @Override
    public void onUpdateAll() {
        for (StatusBarNotification sbn : getActiveNotifications()) {
            post(sbn);
        }
        NotificationViewController.update();
    }

    @Override
    public void onClearAll() {
        cancelAllNotifications();
    }

    @Override
    public void onClear(int id, String key, String packageName) {
        cancelNotification(key);
    }

    private void post(StatusBarNotification sbn) {
        // A repost of a notification already shown replaces its row.
        NotificationViewController.onRemoved(sbn.getId(), sbn.getPackageName(), sbn.getKey());
        NotificationViewController.onAddNewNotification(sbn.getPackageName(), toBean(sbn));
    }

    /**
     * Reads the status bar record into a bean; the app label and icon come from PackageManager,
     * and when the package is not found appName stays the package name and appIcon stays unset.
     */
    private NTBean toBean(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        NTBean bean = new NTBean();
        bean.mId = sbn.getId();
        bean.mKey = sbn.getKey();
        bean.packageName = sbn.getPackageName();
        bean.appName = bean.packageName;
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(bean.packageName, 0);
            bean.appName = pm.getApplicationLabel(info).toString();
            bean.appIcon = pm.getApplicationIcon(info);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A missing title or text becomes an empty string, not null: a notification with only a
        // title gets content "".
        bean.title = n.extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
        bean.content = n.extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
        bean.time = n.when;
        bean.cancelable = sbn.isClearable();
        bean.pIntent = n.contentIntent;
        // Notification.getLargeIcon exists from API 23 (M); on older versions largeIcon stays
        // unset and hasLarge is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && n.getLargeIcon() != null) {
            bean.largeIcon = n.getLargeIcon().loadDrawable(this);
        }
        bean.hasLarge = bean.largeIcon != null;
        // contentView holds the custom small layout when the app set one; isCustom is true exactly
        // when it is present.
        bean.viewSmall = n.contentView;
        bean.isCustom = bean.viewSmall != null;
        return bean;
    }
}
