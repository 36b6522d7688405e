/*
 * Shows the device's notifications in a list on the lock screen and keeps that list in step with a
 * notification service. init must run first: only when this app is an enabled notification
 * listener and the lock setting allows notifications does it bind an adapter, wire clear-all,
 * swipe-to-dismiss and item taps to the ScreenLock and its service, and set isAttached. After
 * that, the static callbacks onAddNewNotification, onRemoved and update change the shared
 * instance's list under one lock, and unregister detaches it. Each row either inflates the
 * notification's RemoteViews, recoloring them to suit backgroundColor, or fills a standard
 * title/text/icon layout.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.settings.LockSetting;

import java.util.ArrayList;
import java.util.List;

public class NotificationViewController {

    /**
     * The single shared instance; every static callback reaches the adapter through it.
     */
    private static final NotificationViewController instance = new NotificationViewController();
    /**
     * Guards changes to the adapter's list made by the static callbacks and by clear-all.
     */
    private static final Object mLock = new Object();
    /**
     * Read by each ViewHolder when it is built, and used in init to pick textColor.
     */
    public static int backgroundColor = 0xFF0A45A8;
    public static int textColor = Color.WHITE;

    private View container;
    private View clearNotification;
    private InfoListAdapter mAdapter;
    /**
     * Set only when init finds the listener enabled and the setting on; unregister clears it, and
     * the static callbacks then do nothing.
     */
    private boolean isAttached = false;
    private ListView listView;

    /**
     * Secure setting that holds colon-separated, flattened component names of the enabled
     * notification listeners.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    private NotificationViewController() {

    }

    public void init(final Context context,
                     final View rootView,
                     final ScreenLock screenSlide) {
        // Below API 18 nothing is set up, so mAdapter stays null and every static callback returns
        // early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        container = rootView.findViewById(R.id.notifiation_container);
        // With the default 0xFF0A45A8, luminance is 0.299*10 + 0.587*69 + 0.114*168 ≈ 62.6, which
        // is dark, so text is white.
        textColor = isColorDark(backgroundColor) ? Color.WHITE : Color.BLACK;
        // Hidden until invalidateItems finds at least one item in the adapter.
        container.setVisibility(View.INVISIBLE);
        if(isEnabled(context) && LockSetting.get().isNotificationEnabled()){
            isAttached = true;
            listView = rootView.findViewById(R.id.list_noti);
            clearNotification = rootView.findViewById(R.id.im_clear_all_notification);
            // The service is told to clear all first; the local list is then emptied whether or
            // not a service exists.
            clearNotification.setOnClickListener(v -> {
                if (screenSlide.getService() != null) {
                    screenSlide.getService().onClearAll();
                }

                onClearAll();
            });
            listView.setVisibility(View.VISIBLE);
            mAdapter = new InfoListAdapter(context);
            listView.setAdapter(mAdapter);

            // Called only after mAdapter and isAttached are set, so any static callbacks this
            // triggers are not dropped by their early returns.
            if (screenSlide.getService() != null) {
                screenSlide.getService().onUpdateAll();
            }

            initTouch(listView, screenSlide, rootView.findViewById(R.id.pager_lock));

            listView.setOnItemClickListener((parent, view, position, id) -> {
                NTBean nTBean = mAdapter.getItem(position);
                if (nTBean == null) return;
                // Only beans with a pending intent are handed to the ScreenLock. Either way the
                // tap then unlocks: through the passcode screen when the secure lock is on,
                // otherwise by stopping the lock with isSwipe true.
                if(nTBean.pIntent != null)
                    screenSlide.setNotificationBean(nTBean);
                if (LockSetting.get().isSecLockEnabled()) {
                    rootView.findViewById(R.id.passcode_handler_open).performClick();
                } else {
                    screenSlide.onStop(true);
                }
            });
        }else {
            isAttached = false;
            container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The weights sum to 1, so a gray of n per channel scores n: gray 127 is dark and gray 128 is
     * not.
     */
    public static boolean isColorDark(int color) {
        // perceived luminance below the midpoint counts as dark
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) < 128.0;
    }

    /**
     * Swiped rows are only reported to the service here. The adapter's list changes only when
     * onRemoved is later called.
     */
    private void initTouch(ListView listView, ScreenLock slide, ViewPager pagerView) {
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {

                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                for (int position : reverseSortedPositions) {
                                    NTBean noti = mAdapter.getItem(position);
                                    // A missing bean ends the whole loop, so positions after it
                                    // are not reported.
                                    if (noti == null) return;
                                    if (slide.getService() != null) {
                                        slide.getService().onClear(
                                                noti.mId,
                                                noti.mKey,
                                                noti.packageName);
                                    }
                                }
                            }

                            public boolean canDismiss(int position) {
                                try {
                                    NTBean noti = mAdapter.getItem(position);
                                    // An out-of-range position gives null, the access throws, and
                                    // the catch allows the dismiss.
                                    return noti.cancelable;
                                } catch (Exception ex) {
                                    return true;
                                }
                            }
                        });
        touchListener.setViewPager(pagerView);
        listView.setOnTouchListener(touchListener);
    }

    /**
     * Clears the list and refreshes visibility under the lock. It does nothing when detached, and
     * it swallows any exception.
     */
    private void onClearAll() {
        try {
            if (!isAttached) return;
            synchronized (mLock) {
                mAdapter.clearAll();
                invalidateItems();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the first bean of packageName that matches by id or key, then refreshes the
     * container and the clear button.
     */
    public static void onRemoved(int id, String packageName, String mKey) {
        if (instance == null || instance.mAdapter == null || !instance.isAttached) return;
        synchronized (mLock) {
            instance.mAdapter.remove(id, packageName, mKey);
            instance.invalidateItems();
        }
    }

    /**
     * Only inserts the bean at the top of the list. It neither notifies the adapter nor refreshes
     * visibility, so the row appears only after update() is called.
     */
    public static void onAddNewNotification(String postedPackageName, NTBean bean) {
        if(bean == null) return;
        try {
            if (instance == null || instance.mAdapter == null || !instance.isAttached) return;
            synchronized (mLock) {
                instance.mAdapter.add(bean);
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Redraws the list and then recomputes which views are visible; this is the step that follows
     * onAddNewNotification.
     */
    public static void update() {
        if (instance == null || instance.mAdapter == null || !instance.isAttached) return;
        synchronized (mLock) {
            instance.mAdapter.notifyDataSetChanged();
            instance.invalidateItems();
        }
    }

    /**
     * The container shows while there are rows. Clear-all shows only if at least one bean is
     * cancelable, and is otherwise hidden without affecting the list.
     */
    private void invalidateItems() {
        if (!isAttached || mAdapter == null) return;
        if (mAdapter.getCount() > 0) {
            container.setVisibility(View.VISIBLE);
            clearNotification.setVisibility(mAdapter.isAnyCancelable() ? View.VISIBLE : View.INVISIBLE);
        } else {
            container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Detaches the list from its adapter and marks the instance detached. mAdapter keeps its
     * object, so callbacks rely on isAttached to stop.
     */
    public static void unregister() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (instance != null && instance.mAdapter != null) {
            instance.isAttached = false;
            if (instance.listView != null) {
                instance.listView.setAdapter(null);
            }
        }
    }

    /**
     * Holds beans newest-first, because add inserts at index 0.
     */
    private static class InfoListAdapter extends BaseAdapter {
        private final Context nContext;
        private final List<NTBean> nInfoList;
        private final LayoutInflater nInflater;
        /**
         * Pixel height that a tall custom RemoteViews row is clamped to in bindRemote.
         */
        private final int maxHeight;

        public InfoListAdapter(Context context) {
            nContext = context;
            nInfoList = new ArrayList<>();
            nInflater = LayoutInflater.from(context);
            maxHeight = context.getResources().getDimensionPixelSize(R.dimen.max_notification_height);
        }

        /**
         * The newest bean is put at index 0.
         */
        public void add(NTBean bean) {
            nInfoList.add(0, bean);
        }

        public boolean isAnyCancelable() {
            for (NTBean bean : nInfoList) {
                if (bean.cancelable) return true;
            }
            return false;
        }

        public void removeAt(int position) {
            nInfoList.remove(position);
            notifyDataSetChanged();
        }

        /**
         * A bean matches when its package equals pckName and either its id or its key matches. For
         * example, id 5 in package "a" removes the first bean of "a" with id 5, even if its key
         * differs. key must be non-null. Breaking right after the remove stops the loop before the
         * changed list is iterated again, which would otherwise throw.
         */
        public void remove(int id, String pckName, String key) {
            for (NTBean bean : nInfoList) {
                if ((bean.mId == id || key.equals(bean.mKey)) && bean.packageName.equals(pckName)) {
                    nInfoList.remove(bean);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        public void clearAll() {
            nInfoList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // At most 50 rows show. With 60 beans, the newest 50 appear and the older ones stay in
            // the list unseen.
            return Math.min(nInfoList.size(), 50);
        }

        @Override
        public NTBean getItem(int position) {
            // An out-of-range position returns null instead of throwing, and every caller checks
            // for null.
            try {
                return nInfoList.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // A positive mId is the id, otherwise the key's hash; position is used when the bean
            // is missing.
            NTBean noti = getItem(position);
            if(noti == null)
                return position;
            else
                return noti.mId > 0? noti.mId : noti.mKey.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if(convertView == null){
                convertView = nInflater.inflate(R.layout.layout_notification_item,parent,false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder =  (ViewHolder)convertView.getTag();
            }
            // The custom RemoteViews path is used only when the bean is marked custom and has a
            // small view; everything else uses the standard layout.
            if (position < nInfoList.size()) {
                try {
                    NTBean info = nInfoList.get(position);
                    if (info.viewSmall != null && info.isCustom) {
                        holder.bindRemote(nContext, maxHeight, info);
                    } else {
                        holder.bind(info);
                    }
                } catch (Throwable ignored) {
                }
            }

            return convertView;
        }
    }

    /**
     * Returns 0 when the background is not a plain color drawable. bindRemote treats that as
     * having no background of its own.
     */
    public static int getBgColor(View view) {
        Drawable bg = view.getBackground();
        int rs = 0;
        if (bg instanceof ColorDrawable) {
            rs = ((ColorDrawable) bg).getColor();
        }
        return rs;
    }

    /**
     * Unlike isColorDark, luminance up to 186 counts as dark. A gray of 136 per channel
     * is dark here, but not in isColorDark.
     */
    static boolean isDark(int color) {
        return !(Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114 > 186);
    }

    /**
     * Recursive check that a RemoteViews tree looks system-styled: at least one text view has dark
     * text (luminance up to 186) or a standard text1/title id, or an image has the standard icon
     * id.
     */
    static boolean isSystemView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (isSystemView(parent.getChildAt(i)))
                    return true;
            }
        } else if (view instanceof TextView) {
            if (isDark(((TextView) view).getCurrentTextColor()))
                return true;
            if (view.getId() == android.R.id.text1)
                return true;
            if (view.getId() == android.R.id.title)
                return true;
        } else if (view instanceof ImageView) {
            if (view.getId() == android.R.id.icon)
                return true;
        }
        return false;
    }

    /**
     * Recolors a remote tree for the lock screen. Image buttons and non-icon images get a
     * translucent gray background, and text takes textColor. On API 29–31, text equal to the app
     * name is hidden as well.
     */
    private static void traceView(View view, NTBean info) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                traceView(parent.getChildAt(i), info);
            }
        } else if (view instanceof ImageButton) {
            view.setBackgroundColor(0x80898989);
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                String text = tv.getText().toString();
                if (isAppName(text, info)) {
                    tv.setVisibility(View.INVISIBLE);
                }
            }
            tv.setTextColor(textColor);
        } else if (view instanceof ImageView) {
            if (view.getId() != android.R.id.icon) {
                view.setBackgroundColor(0x80898989);
            }
        }
    }

    /**
     * With appName "Mail" and title "Inbox", the text "Mail" is the app name and is hidden. If
     * title is also "Mail", it returns false so the title stays visible. A null appName never
     * matches.
     */
    public static boolean isAppName(String text, NTBean info) {
        if (text.equals(info.appName)) {
            return !info.appName.equals(info.title);
        }
        return false;
    }

    /**
     * Holds one notification for the list. mId, mKey and packageName identify it for removal,
     * dismissal and equality.
     */
    public static class NTBean {
        public int mId;
        public String title = "";
        public String appName;
        public String packageName;
        public String content = "";
        public String mKey;
        public boolean cancelable;
        public long time = 0;
        public RemoteViews viewSmall;
        public Drawable appIcon;
        public Drawable largeIcon;
        public PendingIntent pIntent;
        public boolean isCustom = false;
        public boolean hasLarge;

        @Override
        public String toString() {
            return "{" +
                    "mId=" + mId +
                    ",packageName=" + packageName +
                    ",mKey=" + mKey +
                    ",cancelable=" + cancelable +
                    '}';
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null) return false;
            try {
                if(obj instanceof NTBean){
                    NTBean nt = (NTBean) obj;
                    // Beans are equal when id and package match and the other bean's key ends with
                    // this one's. Null fields throw, are caught, and fall back to identity.
                    return nt.mId == mId && nt.mKey.endsWith(mKey) && nt.packageName.equals(packageName);
                }
            } catch (Exception ignored) {
            }
            return super.equals(obj);
        }
    }

    /**
     * Caches one row's views and applies backgroundColor and textColor once, in the constructor. A
     * later color change therefore affects only rows inflated afterward.
     */
    public static class ViewHolder {

        private final ViewGroup contentView;
        private final ViewGroup content;
        private final TextView titleTextView;
        private final TextView contentTextView;
        private final TextView timeView;
        private final TextView textAppName;
        private final ImageView largeIcon;
        private final ImageView appIcon;
        ViewHolder(final View rootView) {
            contentView = rootView.findViewById(R.id.noti_content_view);
            content = rootView.findViewById(R.id.noti_content);
            titleTextView = rootView.findViewById(R.id.noti_title);
            contentTextView = rootView.findViewById(R.id.noti_subtitle);
            timeView = rootView.findViewById(R.id.noti_time);
            textAppName = rootView.findViewById(R.id.noti_appname);
            largeIcon = rootView.findViewById(R.id.noti_large_icon);
            appIcon = rootView.findViewById(R.id.noti_icon);
            GradientDrawable background = new GradientDrawable();
            background.setColor(backgroundColor);
            background.setCornerRadius(Tool.dp2px(8, rootView.getContext()));
            contentView.setBackground(background);
            content.setBackground(background);
            // Title and app name use alpha 220, body 200 and time 180 out of 255, so less
            // important text is fainter.
            titleTextView.setTextColor(setAlpha(textColor,220));
            contentTextView.setTextColor(setAlpha(textColor,200));
            timeView.setTextColor(setAlpha(textColor,180));
            textAppName.setTextColor(setAlpha(textColor,220));
        }

        /**
         * Scales each channel by amt, capped at 255, and returns an opaque color. For example,
         * 0x0A45A8 with 1.5 gives (15, 103, 252).
         */
        public static int adjustColor(int color,float amt) {
            int r = Math.min(255, (int) (Color.red(color) * amt));
            int g = Math.min(255, (int) (Color.green(color) * amt));
            int b = Math.min(255, (int) (Color.blue(color) * amt));

            return Color.rgb(r, g, b);
        }
        /**
         * Keeps the RGB and replaces the alpha. For example, white with alpha 220 becomes
         * 0xDCFFFFFF.
         */
        public static int setAlpha(int color, int alpha) {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            return Color.argb(alpha,r,g,b);
        }

        /**
         * Renders the notification's own RemoteViews in place of the standard layout. The height
         * is reset to wrap content on each bind, so a clamp from a recycled row does not stick.
         * After layout, a view taller than twice maxHeight is cut to maxHeight: with maxHeight
         * 100, a height of 250 becomes 100 and 180 stays 180.
         */
        void bindRemote(final Context context,int maxHeight, NTBean nTBean) {
            contentView.removeAllViews();
            contentView.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            View remoteView = nTBean.viewSmall.apply(context, contentView);
            contentView.addView(remoteView);
            final ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            remoteView.post(() -> {
                if (contentView.getHeight() > maxHeight * 2) {
                    params.height = maxHeight;
                    contentView.setLayoutParams(params);
                }
            });
            int bgColor = NotificationViewController.getBgColor(remoteView);
            // Recolors when the view looks system-styled or has no plain background color, so its
            // text stays readable on backgroundColor.
            if (NotificationViewController.isSystemView(remoteView) || bgColor == 0) {
                NotificationViewController.traceView(remoteView, nTBean);
            }
        }

        void bind(NTBean nTBean) {
            // Removes any remote view left from a recycled row before showing the standard layout.
            contentView.removeAllViews();
            contentView.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            textAppName.setText(nTBean.appName);
            titleTextView.setText(nTBean.title);
            contentTextView.setText(nTBean.content);
            // A time of 0 shows no time.
            CharSequence time = nTBean.time > 0 ? DateUtils.getRelativeTimeSpanString(nTBean.time) : "";
            timeView.setText(time);
            if (nTBean.largeIcon != null) {
                largeIcon.setVisibility(View.VISIBLE);
                largeIcon.setImageDrawable(nTBean.largeIcon);
            } else {
                largeIcon.setVisibility(View.GONE);
            }
            appIcon.setImageDrawable(nTBean.appIcon);
        }
    }

    /**
     * Reports whether any enabled listener component belongs to this app's package. An empty
     * setting, a parse error or an API below 18 gives false.
     */
    public static boolean isEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;
        try {
            String pkgName = context.getPackageName();
            final String flat = Settings.Secure.getString(context.getContentResolver(),
                    ENABLED_NOTIFICATION_LISTENERS);
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (String n : names) {
                    final ComponentName cn = ComponentName.unflattenFromString(n);
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public static NotificationViewController getInstance() {
        return instance;
    }
}
