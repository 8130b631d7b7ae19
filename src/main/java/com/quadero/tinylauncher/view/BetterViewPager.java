/*
 * Extends ViewPager so that fake-drag and touch-interception calls absorb exceptions from the
 * superclass instead of passing them to the caller.
 */
package com.quadero.tinylauncher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class BetterViewPager extends ViewPager {

    public BetterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void endFakeDrag() {
        try {
            super.endFakeDrag();
        } catch (NullPointerException t) {
            // On a NullPointerException, starts a fresh fake drag and ends it, discarding any
            // error from this second attempt.
            try {
                super.beginFakeDrag();
                super.endFakeDrag();
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (RuntimeException e) {
            // Any RuntimeException means the pager does not claim the gesture.
            return false;
        }
    }

    @Override
    public void fakeDragBy(float offset) {
        try {
            super.fakeDragBy(offset);
        } catch (NullPointerException e) {
            // Retries once a fake drag has begun; a second failure is dropped.
            try {
                super.beginFakeDrag();
                super.fakeDragBy(offset);
            } catch (Throwable t) {
            }
        }
    }

}
