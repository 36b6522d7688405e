/*
 * Tests the lock screen end to end under Robolectric: each test grants listener access, connects a
 * NotificationService, starts ScreenSlideActivity when needed and feeds notifications through the
 * service as the system would. Helpers post into the shadow's active set, dispatch real touch
 * sequences for swipes and read rows from the list adapter or its views. The looper is idled after
 * each step so posted work and animations finish before asserting. Settings live in the same
 * "lock_setting" preferences the app reads, so a test sets a passcode or turns notifications off
 * by writing them directly.
 */
package com.welrovan.smart.android.screenlock.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.NotificationService;
import com.welrovan.smart.android.screenlock.locker.NotificationViewController.NTBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The jobs of the lock screen, run through ScreenSlideActivity and NotificationService. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Connected in setUp, so NotificationService.connected is set before any activity starts.
     */
    private NotificationService service;
    /**
     * Stays null until start(); post() checks it to decide whether to deliver.
     */
    private ScreenSlideActivity activity;

    @Before
    public void setUp() {
        grantAccess(true);
        service = Robolectric.setupService(NotificationService.class);
        service.onListenerConnected();
    }

    private void grantAccess(boolean granted) {
        // An empty value grants no listener, which the hidden-list test uses to revoke access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                granted ? new ComponentName(app, NotificationService.class).flattenToString() : "");
    }

    private void start() {
        // setupActivity runs create, start and resume, so the controller's init from onStart has
        // run on return.
        activity = Robolectric.setupActivity(ScreenSlideActivity.class);
        idle();
    }

    private static void idle() {
        // Advancing the clock a second, not just draining the queue, lets animations started by a
        // swipe run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Notification.Builder notification(String title) {
        return new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(title + " text");
    }

    /** Makes the notification active, as Android would; delivers it when the lock is up. */
    private StatusBarNotification post(int id, Notification.Builder builder) {
        // Before start() the notification is only made active, which lets the startup test check
        // that init sends it again.
        shadowOf(service).addActiveNotification(app.getPackageName(), id, builder.build());
        StatusBarNotification[] active = service.getActiveNotifications();
        StatusBarNotification sbn = active[active.length - 1];
        if (activity != null) service.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    private ListView list() {
        return activity.findViewById(R.id.list_noti);
    }

    private String titleAt(int position) {
        // Reads the bean from the adapter, so it works for rows that are not laid out.
        return ((NTBean) list().getAdapter().getItem(position)).title;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void setPasscode(String passcode) {
        // commit writes synchronously, so the activity's next LockSetting read sees the value.
        app.getSharedPreferences("lock_setting", 0).edit().putString("passcode", passcode).commit();
    }

    /**
     * Starts 20 px inside the view's left edge at mid height, moves right in 10 px steps 100 ms
     * apart and lifts at the full distance: 200 gives 20 moves before the up.
     */
    private void swipe(View row, int distance) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + 20, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Events go through the activity, so both the pager and the list's touch listener see them
        // as from a finger.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dx = 10; dx <= distance; dx += 10) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + distance, y, 0));
        idle();
    }

    @Test
    public void startWiresTheListWithAccessAndSetting() {
        // Posted before start(), so activity is null and the service is not told; only the active
        // set holds it.
        post(1, notification("Early"));
        start();
        assertEquals("on init the service re-sends the active ones", "Early", titleAt(0));
        assertEquals(View.VISIBLE, visibility(R.id.notifiation_container));
    }

    @Test
    public void withoutAccessOrSettingTheListStaysHidden() {
        // Access and the setting are each checked alone: first no access with notifications on,
        // then access with notification_enabled false.
        grantAccess(false);
        start();
        post(1, notification("A"));
        assertNull(list().getAdapter());
        assertEquals(View.INVISIBLE, visibility(R.id.notifiation_container));

        grantAccess(true);
        app.getSharedPreferences("lock_setting", 0).edit().putBoolean("notification_enabled", false).commit();
        start();
        post(2, notification("B"));
        assertNull(list().getAdapter());
        assertEquals(View.INVISIBLE, visibility(R.id.notifiation_container));
    }

    @Test
    public void postedNotificationsShowNewestFirst() {
        start();
        // With no rows the container stays invisible until the first one.
        assertEquals(View.INVISIBLE, visibility(R.id.notifiation_container));
        post(1, notification("A"));
        post(2, notification("B"));
        View row = list().getChildAt(0);
        assertEquals("B", ((TextView) row.findViewById(R.id.noti_title)).getText().toString());
        assertEquals("B text", ((TextView) row.findViewById(R.id.noti_subtitle)).getText().toString());
        // The app name is the label of the test package, under which the notification is posted.
        assertEquals("Smart Lock", ((TextView) row.findViewById(R.id.noti_appname)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.noti_time)).getText().toString().isEmpty());
        assertEquals(View.VISIBLE, visibility(R.id.notifiation_container));

        post(3, notification("C"));
        assertEquals("C", titleAt(0));
        assertEquals("B", titleAt(1));
        assertEquals("A", titleAt(2));
        // setWhen(0) gives a bean with time 0; the top row view showed a time before, so this
        // checks it is cleared and not left over.
        post(3, notification("C").setWhen(0));
        assertEquals("a recycled row shows no time for a bean without one", "",
                ((TextView) list().getChildAt(0).findViewById(R.id.noti_time)).getText().toString());
    }

    @Test
    public void theListShowsAtMost50Rows() {
        start();
        // 51 posts, one more than the expected cap of 50.
        for (int id = 1; id <= 51; id++) post(id, notification("N" + id));
        assertEquals(50, list().getAdapter().getCount());
    }

    @Test
    public void customLayoutIsInflatedAndRecoloured() {
        start();
        // The app's own row layout is used as the RemoteViews so noti_title can be found after
        // inflation.
        RemoteViews custom = new RemoteViews(app.getPackageName(), R.layout.layout_notification_item);
        custom.setTextViewText(R.id.noti_title, "Custom");
        custom.setTextColor(R.id.noti_title, Color.BLACK);
        post(1, notification("A").setCustomContentView(custom));
        ViewGroup remote = list().getChildAt(0).findViewById(R.id.noti_content_view);
        assertEquals(1, remote.getChildCount());
        TextView title = remote.findViewById(R.id.noti_title);
        assertEquals("Custom", title.getText().toString());
        // The black set in the RemoteViews must be replaced by the controller's text colour.
        assertEquals(NotificationViewController.textColor, title.getCurrentTextColor());
    }

    @Test
    public void removedNotificationLeavesAndRepostReplaces() {
        start();
        StatusBarNotification a = post(1, notification("A"));
        StatusBarNotification b = post(2, notification("B"));
        // Reposting id 1 replaces A instead of adding a row, and the new row goes first.
        post(1, notification("A2"));
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("A2", titleAt(0));

        service.onNotificationRemoved(a);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("B", titleAt(0));
        service.onNotificationRemoved(b);
        // Removing the last row hides the container again.
        assertEquals(View.INVISIBLE, visibility(R.id.notifiation_container));
    }

    @Test
    public void clearAllCancelsAllAndEmptiesTheList() {
        start();
        post(1, notification("A"));
        post(2, notification("B"));
        // The button must cancel at the service as well as empty the adapter; both are checked,
        // plus no leftover child views.
        activity.findViewById(R.id.im_clear_all_notification).performClick();
        idle();
        assertEquals(0, service.getActiveNotifications().length);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(0, list().getChildCount());
        assertEquals(View.INVISIBLE, visibility(R.id.notifiation_container));
    }

    @Test
    public void swipeCancelsACancelableRowOnly() {
        start();
        // An ongoing notification is not clearable, so its bean is not cancelable and a swipe must
        // leave it.
        post(1, notification("Fixed").setOngoing(true));
        assertEquals("no clear-all while no row is cancelable", View.INVISIBLE, visibility(R.id.im_clear_all_notification));
        swipe(list().getChildAt(0), 200);
        // Translation 0 means the row never moved or snapped back.
        assertEquals(0f, list().getChildAt(0).getTranslationX(), 0);
        assertEquals(1, service.getActiveNotifications().length);

        StatusBarNotification a = post(2, notification("A"));
        assertEquals(View.VISIBLE, visibility(R.id.im_clear_all_notification));
        // Row 0 is now A, the newest and cancelable.
        swipe(list().getChildAt(0), 200);
        assertEquals("the pager does not page", 1, ((ViewPager) activity.findViewById(R.id.pager_lock)).getCurrentItem());
        assertEquals(1, service.getActiveNotifications().length);
        // Only the ongoing one, id 1, stays active after the swipe cancelled A.
        assertEquals(1, service.getActiveNotifications()[0].getId());
        // The removal is delivered by hand; the list is then expected to keep only the ongoing
        // row.
        service.onNotificationRemoved(a);
        assertEquals("Fixed", titleAt(0));
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void tapWithoutSecureLockStopsAndSendsTheIntent() {
        start();
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent("open.chat"), PendingIntent.FLAG_IMMUTABLE);
        post(1, notification("A").setContentIntent(open));
        // Without a passcode a tap unlocks at once and fires the stored content intent, read back
        // from the shadow application.
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals("open.chat", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void tapWithSecureLockAsksForThePasscode() {
        setPasscode("1234");
        start();
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent("open.chat"), PendingIntent.FLAG_IMMUTABLE);
        post(1, notification("A").setContentIntent(open));
        list().performItemClick(list().getChildAt(0), 0, 0);
        // With a passcode the tap moves to the passcode page instead, and the intent waits for the
        // right code.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager_lock)).getCurrentItem());
        EditText passcode = activity.findViewById(R.id.passcode);
        passcode.setText("0000");
        // onEditorAction runs the listener set in onCreate; a wrong code empties the field and
        // keeps the activity open.
        passcode.onEditorAction(0);
        assertEquals("", passcode.getText().toString());
        assertFalse(activity.isFinishing());

        passcode.setText("1234");
        passcode.onEditorAction(0);
        assertTrue(activity.isFinishing());
        assertEquals("open.chat", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void swipingOffTheLockPageUnlocksAndUnregisters() {
        start();
        StatusBarNotification a = post(1, notification("A"));
        ViewPager pager = activity.findViewById(R.id.pager_lock);
        // Dragging the pager right by 250 px turns to page 0, and with no passcode that stops the
        // lock as a swipe.
        swipe(pager, 250);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.isFinishing());
        // The list has no adapter once the lock has stopped.
        assertNull(list().getAdapter());
        service.onNotificationRemoved(a);
        // After unregistering, a removal no longer reaches the list, so the container stays as it
        // was.
        assertEquals("later callbacks are ignored", View.VISIBLE, visibility(R.id.notifiation_container));
    }

    @Test
    public void screenOffShowsTheLockPageAndScreenOnRefreshes() {
        setPasscode("1234");
        start();
        ViewPager pager = activity.findViewById(R.id.pager_lock);
        // The passcode page is opened first, so screen-off must bring the pager back to page 1.
        activity.findViewById(R.id.passcode_handler_open).performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, pager.getVisibility());

        NTBean bean = new NTBean();
        bean.mId = 1;
        bean.packageName = app.getPackageName();
        // The bean goes to the controller directly, without an update call, so nothing shows until
        // screen-on calls update.
        NotificationViewController.onAddNewNotification(bean.packageName, bean);
        assertEquals(View.INVISIBLE, visibility(R.id.notifiation_container));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.notifiation_container));
    }

    @Test
    public void colourHelpers() {
        // isColorDark: a deep blue counts as dark, mid grey 136 does not.
        assertTrue(NotificationViewController.isColorDark(0xFF0A45A8));
        assertFalse(NotificationViewController.isColorDark(Color.rgb(136, 136, 136)));
        // setAlpha replaces the alpha byte: 220 is 0xDC over white.
        assertEquals(0xDCFFFFFF, NotificationViewController.ViewHolder.setAlpha(Color.WHITE, 220));
        // adjustColor scales each channel and caps it at 255: 200 times 1.5 is 300, capped to 255;
        // 100 gives 150 and 50 gives 75.
        assertEquals(Color.rgb(255, 150, 75),
                NotificationViewController.ViewHolder.adjustColor(Color.rgb(200, 100, 50), 1.5f));
        View view = new View(app);
        view.setBackgroundColor(Color.RED);
        // A plain colour background yields its colour; a GradientDrawable yields 0.
        assertEquals(Color.RED, NotificationViewController.getBgColor(view));
        view.setBackground(new GradientDrawable());
        assertEquals(0, NotificationViewController.getBgColor(view));
        NTBean bean = new NTBean();
        bean.appName = "Chat";
        bean.title = "Anna";
        // isAppName is true only when the text equals appName and differs from the title.
        assertTrue(NotificationViewController.isAppName("Chat", bean));
        assertFalse(NotificationViewController.isAppName("Anna", bean));
        bean.title = "Chat";
        assertFalse(NotificationViewController.isAppName("Chat", bean));
    }
}
