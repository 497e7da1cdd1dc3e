/*
 * FrameLayout that reports each touch passing down to its children. It calls markTime, stores the
 * event in the callback and runs it, then returns the default interception result.
 */
package org.cocos2dx.beldabex;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

class FragmentContainer extends FrameLayout {
    private FragmentTouchCallback onTouch;
    public FragmentContainer(Context context, FragmentTouchCallback onTouch) {
        super(context);
        this.onTouch = onTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ((AppActivity) getContext()).markTime();
        boolean intercepted = super.onInterceptTouchEvent(ev);
        try {
            this.onTouch.touchEvent = ev;
            this.onTouch.call();
        } catch (Exception e) {
        }
        return intercepted;
    }
}
