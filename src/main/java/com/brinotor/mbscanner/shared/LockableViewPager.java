/*
 * ViewPager that can stop reacting to touch. When swipeable is false, both touch hooks return
 * false before the superclass sees the event, so drags never change the page, while setCurrentItem
 * calls still switch pages.
 */
package com.brinotor.mbscanner.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose page swipes can be turned off; tabs still change pages.
 */
public class LockableViewPager extends ViewPager {
    public boolean swipeable = true;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuit evaluation means the superclass runs only while swipeable is true.
        return swipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable && super.onTouchEvent(event);
    }
}
