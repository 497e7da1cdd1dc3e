/*
 * Callable run by FragmentContainer, which first sets touchEvent to each intercepted event.
 */
package org.cocos2dx.beldabex;

import android.view.MotionEvent;

import java.util.concurrent.Callable;

abstract class FragmentTouchCallback implements Callable<Void> {
    public MotionEvent touchEvent;
}
