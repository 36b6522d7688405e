/*
 * Handles touches on a ListView so a row can be dragged sideways and dismissed. ACTION_DOWN picks
 * the row under the finger and starts a VelocityTracker but never consumes the event; later events
 * of that gesture move the row once they pass the touch slop, and UP or CANCEL choose between
 * sliding out and snapping back, then reset the gesture state. The fields row, position, downX,
 * swiping and velocityTracker hold that one gesture, so one swipe is tracked at a time.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

/**
 * Lets a row that canDismiss follow the finger sideways. Released past half its width, or flung,
 * it slides out, onDismiss gets its position and the row is put back in place; otherwise it
 * slides back. While a row is swiped the pager does not take the gesture.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    /**
     * Optional; when set, its interception is blocked once a swipe starts.
     */
    private ViewPager viewPager;
    private View row;
    private int position;
    private float downX;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            position = listView.pointToPosition((int) event.getX(), (int) event.getY());
            // Rows that canDismiss rejects get no tracking, so their gestures pass on untouched.
            // getChildAt counts visible children only, hence the subtraction: position 7 with 5
            // first visible is child 2.
            row = position != ListView.INVALID_POSITION && callbacks.canDismiss(position)
                    ? listView.getChildAt(position - listView.getFirstVisiblePosition()) : null;
            if (row != null) {
                downX = event.getRawX();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
            }
            // false leaves the down to the list, so taps and scrolls still begin normally.
            return false;
        }
        if (row == null) return false;
        velocityTracker.addMovement(event);
        float deltaX = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A swipe starts only once the horizontal distance exceeds slop; with slop 16, a
                // 10 px drift returns false and the list keeps the event.
                if (!swiping && Math.abs(deltaX) > slop) {
                    swiping = true;
                    if (viewPager != null) viewPager.requestDisallowInterceptTouchEvent(true);
                    // The list drops its press and scroll for this gesture.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) row.setTranslationX(deltaX);
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 1000 gives pixels per second, the unit of minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                boolean wasSwiping = swiping;
                // Dismissal needs a swipe ended by UP, as CANCEL always snaps back, plus either a
                // drag past half the width, e.g. more than 200 px on a 400 px row, or a fling
                // above the minimum in the drag's own direction; velocityX * deltaX > 0 checks
                // that they share a sign.
                boolean dismiss = swiping && event.getActionMasked() == MotionEvent.ACTION_UP
                        && (Math.abs(deltaX) > row.getWidth() / 2f
                        || (Math.abs(velocityX) > minFlingVelocity && velocityX * deltaX > 0));
                // Captured for the end action, because row and position are reset below before the
                // animation ends.
                final View dismissed = row;
                final int dismissedPosition = position;
                if (dismiss) {
                    row.animate().translationX(deltaX > 0 ? row.getWidth() : -row.getWidth())
                            .withEndAction(() -> {
                                callbacks.onDismiss(listView, new int[]{dismissedPosition});
                                // Resetting the translation after onDismiss puts the view back in
                                // place for whatever it shows next.
                                dismissed.setTranslationX(0);
                            });
                } else {
                    row.animate().translationX(0);
                }
                velocityTracker.recycle();
                row = null;
                swiping = false;
                // Consumes the up only if a swipe happened, so a plain tap still reaches the list
                // as a click.
                return wasSwiping;
        }
        return false;
    }
}
