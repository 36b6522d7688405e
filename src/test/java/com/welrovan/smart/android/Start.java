/*
 * Drives the whole app once under Robolectric as a runnable demonstration: it grants listener
 * access through the secure setting, starts and connects NotificationService, opens
 * ScreenSlideActivity, posts two notifications and lets the main looper run. It then prints each
 * visible row's app name, title, text and time, and renders the window's decor view into a PNG. No
 * assertions are made; the output is the printed rows and the image.
 */
package com.welrovan.smart.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovan.smart.android.screenlock.NotificationService;
import com.welrovan.smart.android.screenlock.locker.ScreenSlideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program under Robolectric, its Android host here: grants this package notification
 * access, starts the lock screen, connects the listener service, posts two notifications, prints
 * the rows and saves target/lock-screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        // The service is connected before the activity starts, so getService() returns it as soon
        // as the lock screen comes up.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onListenerConnected();
        ScreenSlideActivity activity = Robolectric.setupActivity(ScreenSlideActivity.class);
        post(service, 1, "Anna", "Lunch at noon?");
        post(service, 2, "Build", "All tests passed");
        // Runs the queued main-thread work so the posts reach the list before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.list_noti);
        // Only laid-out children are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder("row " + i + ":");
            for (int id : new int[]{R.id.noti_appname, R.id.noti_title, R.id.noti_subtitle, R.id.noti_time}) {
                row.append(" | ").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            System.out.println(row);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist; try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream("target/lock-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/lock-screen.png");
    }

    /**
     * Adds the notification to the shadow's active set, then finds it by id among the active ones
     * and delivers it as the system would.
     */
    private static void post(NotificationService service, int id, String title, String text) {
        Notification n = new Notification.Builder(service, "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).build();
        shadowOf(service).addActiveNotification(service.getPackageName(), id, n);
        for (android.service.notification.StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getId() == id) service.onNotificationPosted(sbn);
        }
    }
}
