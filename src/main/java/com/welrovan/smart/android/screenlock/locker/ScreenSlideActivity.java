/*
 * Runs the lock screen activity: a two-page ViewPager opened on the lock page, a passcode field
 * and a receiver for screen on and off broadcasts. It also implements ScreenLock for
 * NotificationViewController, which onStart hands this activity and the pager; through it the
 * controller can store a tapped notification's PendingIntent, reach the connected listener via
 * getService and call onStop. onStop is the one place that finishes: it unregisters the
 * controller, hides the pager, sends any stored intent and finishes, whether reached by turning to
 * the passcode page or by a correct passcode.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.NotificationService;
import com.welrovan.smart.android.settings.LockSetting;

/**
 * The lock screen: a pager of the passcode page (0) and the lock page (1) with the notification
 * list. Turning to the passcode page stops the lock as a swipe unless a passcode is set.
 */
public class ScreenSlideActivity extends Activity implements ScreenLock {

    private static final int PAGE_PASSCODE = 0;
    private static final int PAGE_LOCK = 1;

    private ViewPager rootView;
    private PendingIntent pendingIntent;

    /**
     * Registered in onCreate and unregistered in onDestroy; every action other than screen-off is
     * taken as screen-on, which holds because the filter admits only those two.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                onScreenOff();
            } else {
                onScreenOn();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any LockSetting.get() read, including the page listener and the passcode
        // check set up below.
        LockSetting.init(this);
        setContentView(R.layout.activity_screen_slide);
        rootView = findViewById(R.id.pager_lock);
        // The array indexes match PAGE_PASSCODE and PAGE_LOCK.
        final View[] pages = {findViewById(R.id.page_passcode), findViewById(R.id.page_lock)};
        // Both pages are declared in the layout and stay in the pager.
        rootView.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return pages[position];
            }

            // Left empty, matching instantiateItem, which adds nothing to the container, so no
            // page is ever removed.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }
        });
        // false skips the scroll animation; because the page listener is added only afterwards,
        // this opening move never runs the passcode check.
        rootView.setCurrentItem(PAGE_LOCK, false);
        rootView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Without a passcode, reaching page 0 unlocks as a swipe, onStop(true); with one,
                // the page stays for entry.
                if (position == PAGE_PASSCODE && !LockSetting.get().isSecLockEnabled()) {
                    onStop(true);
                }
            }
        });
        findViewById(R.id.passcode_handler_open).setOnClickListener(
                v -> rootView.setCurrentItem(PAGE_PASSCODE));
        EditText passcode = findViewById(R.id.passcode);
        passcode.setOnEditorActionListener((v, actionId, event) -> {
            // Compared as plain strings with the stored passcode: with "1234" stored, typing
            // "0000" clears the field and the lock stays. Returning true consumes every editor
            // action.
            if (passcode.getText().toString().equals(LockSetting.get().getPasscode())) {
                onStop(false);
            } else {
                passcode.setText("");
            }
            return true;
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only on create, so each return to the foreground runs the
        // controller's init again with this activity and the pager.
        NotificationViewController.getInstance().init(this, rootView, this);
    }

    @Override
    public void onScreenOff() {
        // Returns to the lock page without animation and makes the pager visible again, so a
        // half-open passcode page or a hidden pager is undone before the next wake.
        rootView.setCurrentItem(PAGE_LOCK, false);
        show();
    }

    @Override
    public void onScreenOn() {
        NotificationViewController.update();
    }

    @Override
    public void onStop(boolean isSwipe) {
        // The controller is unregistered first, so later notification callbacks no longer reach
        // the list of a closing activity.
        NotificationViewController.unregister();
        hide();
        if (pendingIntent != null) {
            try {
                // A cancelled intent is ignored and the lock still finishes.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
        finish();
    }

    @Override
    public void setNotificationBean(NotificationViewController.NTBean nTBean) {
        // Only the tapped notification's PendingIntent is kept; it is sent when the lock next
        // stops.
        setPendingIntent(nTBean.pIntent);
    }

    @Override
    public INotificationService getService() {
        // Null while no listener is connected.
        return NotificationService.connected;
    }

    @Override
    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    @Override
    public void setPendingIntent(PendingIntent pIntent) {
        pendingIntent = pIntent;
    }
}
