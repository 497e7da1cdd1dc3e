/*
 * A View that hands key, hover, focus and touch input to an AccessibilityViewHelper delegate and
 * reports its scroll offsets to MXAccessibilityManager under a component string. dispatchKeyEvent
 * chooses between two key filters, depending on how many delegate nodes exist and whether the
 * accessibility-focused virtual view is at either end of them. Inside the list, arrow keys become
 * TAB or SHIFT+TAB for the delegate, so they step between virtual views. Touch gestures on a
 * focused virtual view become delegate scroll or click calls. setDelegate must run before any
 * event arrives, since the key, hover, focus and touch handlers all dereference the delegate.
 */
package org.cocos2dx.beldabex;

import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static android.view.KeyEvent.KEYCODE_TAB;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class AccessibilityView extends View {

    private AccessibilityViewHelper mMXAccessibilityDelegate;

    private String mComponentPtr; //pointer to actual component

    public void setDelegate(AccessibilityViewHelper anAVDelegate){
        mMXAccessibilityDelegate = anAVDelegate;
    }
    public AccessibilityView(Context aContext, String aComponentPtr){
        super(aContext);
        mComponentPtr = aComponentPtr;
        // Registers an initial scroll origin of 0,0, so the manager has a position before any
        // scroll happens.
        MXAccessibilityManager.viewScrolled(mComponentPtr,0,0);
    }

    private boolean handleKeyEvent(KeyEvent event)
    {
        // The delegate sees the event first, and the default View dispatch runs only when the
        // delegate does not consume it.
        return (mMXAccessibilityDelegate.dispatchKeyEvent(event)) || (super.dispatchKeyEvent(event));
    }

    private KeyEvent alterEventFields(KeyEvent originalEvent, int keycode, int metaState)
    {
        return alterEventFields(originalEvent, keycode, metaState, originalEvent.getAction());
    }

    private KeyEvent alterEventFields(KeyEvent originalEvent, int keyCode, int metaState, int action)
    {
        // Keeps the original times and repeat count but uses the given key code, action and meta
        // state.
        return new KeyEvent(originalEvent.getDownTime(), originalEvent.getEventTime(),
                action, keyCode, originalEvent.getRepeatCount(), metaState);
    }

    /**
     *  Method maps certain keys to keys that the accessibility delegate handles
     *
     * @param event  event to filter
     */
    private boolean modifiedDispatchKeyEvent(KeyEvent event)
    {
        boolean retVal;
        // This filter is used when there is at most one node, or when focus is at an edge and the
        // key would move past it. Navigation keys then skip the delegate and go straight to the
        // default dispatch.
        switch (event.getKeyCode())
        {
            case KEYCODE_TAB:
            case KEYCODE_DPAD_UP:
            case KEYCODE_DPAD_DOWN:
            case KEYCODE_DPAD_RIGHT:
            case KEYCODE_DPAD_LEFT:
                retVal = super.dispatchKeyEvent(event);
                break;
            case KEYCODE_ENTER:  //to get accessibility delegate to work, DPAD_CENTER/KEYCODE_DPAD_CENTER must be used
                if (event.getAction() == ACTION_UP)
                {
                    // Releasing ENTER reaches the delegate as a DPAD_CENTER press, while pressing
                    // ENTER goes to the default dispatch.
                    KeyEvent modKeyEvent = alterEventFields(event, KEYCODE_DPAD_CENTER, event.getMetaState(), KeyEvent.ACTION_DOWN);
                    retVal = handleKeyEvent(modKeyEvent);
                }
                else
                    retVal = super.dispatchKeyEvent(event);

                break;
            default:
                // Keys not listed above still go to the delegate first.
                retVal = handleKeyEvent(event);
                break;
        }
        return retVal;
    }

    /**
     *  Maps the UP, DOWN, LEFT and RIGHT arrow keys of an external keyboard to TAB and
     *  SHIFT+TAB so the accessibility delegate moves between the virtual views
     *
     * @param event  event to filter
     */
    private boolean modifiedScrollDispatchKeyEvent(KeyEvent event)
    {
        boolean retVal;
        switch (event.getKeyCode())
        {
            case KEYCODE_ENTER: //to get accessibility delegate to work, DPAD_CENTER/KEYCODE_DPAD_CENTER must be used
                if (event.getAction() == ACTION_UP)
                {
                    KeyEvent modKeyEvent = alterEventFields(event, KEYCODE_DPAD_CENTER, event.getMetaState(), KeyEvent.ACTION_DOWN);
                    retVal = handleKeyEvent(modKeyEvent);
                }
                else
                    retVal = super.dispatchKeyEvent(event);

                break;
            case KEYCODE_DPAD_RIGHT:
            case KEYCODE_DPAD_DOWN:
                // Right and Down become a forward TAB with the shift bit cleared; a DPAD_DOWN with
                // meta state 0 becomes a plain TAB.
                KeyEvent modKeyEvent = alterEventFields(event, KEYCODE_TAB, event.getMetaState() & (~KeyEvent.META_SHIFT_ON));
                retVal = handleKeyEvent(modKeyEvent);
                break;
            case KEYCODE_DPAD_LEFT:
            case KEYCODE_DPAD_UP:
                // Left and Up become a backward TAB by setting META_SHIFT_ON; meta state 0 becomes
                // META_SHIFT_ON.
                modKeyEvent = alterEventFields(event, KEYCODE_TAB, event.getMetaState() | KeyEvent.META_SHIFT_ON);
                retVal = handleKeyEvent(modKeyEvent);
                break;
            default:
                retVal = handleKeyEvent(event);
                break;
        }
        return retVal;
    }

    /**
     * Used when there is at most one node. Directional focus is turned into FOCUS_BACKWARD or
     * FOCUS_FORWARD, and the same direction is passed to both the View and the delegate.
     */
    private void modifiedOnFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        switch (direction)
        {
            case FOCUS_LEFT:
            case FOCUS_UP:
                super.onFocusChanged(gainFocus,FOCUS_BACKWARD,previouslyFocusedRect);
                mMXAccessibilityDelegate.onFocusChanged(gainFocus,FOCUS_BACKWARD,previouslyFocusedRect);
                break;
            case FOCUS_DOWN:
            case FOCUS_RIGHT:
                super.onFocusChanged(gainFocus,FOCUS_FORWARD,previouslyFocusedRect);
                mMXAccessibilityDelegate.onFocusChanged(gainFocus,FOCUS_FORWARD,previouslyFocusedRect);
                break;
            default:
                //call super's onFocusChanged
                super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
                //send directly to the accessibility delegate so we can ensure the accessibility focus
                //has been updated
                mMXAccessibilityDelegate.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
                break;
        }
    }

    private boolean isBackwardNavigation(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        // hasModifiers is true only when SHIFT is the sole modifier, so CTRL+SHIFT+TAB is not
        // backward. isForwardNavigation, in turn, treats it as forward.
        return (keyCode == KEYCODE_DPAD_LEFT) || (keyCode == KEYCODE_DPAD_UP) || (keyCode == KEYCODE_TAB &&  event.hasModifiers(KeyEvent.META_SHIFT_ON));
    }

    private boolean isForwardNavigation(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        return (keyCode == KEYCODE_DPAD_RIGHT) || (keyCode == KEYCODE_DPAD_DOWN) || (keyCode == KEYCODE_TAB && !event.hasModifiers(KeyEvent.META_SHIFT_ON));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean retVal;

        int virtualID = mMXAccessibilityDelegate.getAccessibilityFocusedVirtualViewId();

        // Example with three nodes: focus on id 2 plus DPAD_DOWN marks the last edge, so the key
        // takes the default path. Focus on id 1 plus DPAD_DOWN is turned into TAB for the
        // delegate.
        boolean isAtFirstVirtualView = (virtualID == 0) && isBackwardNavigation(event);
        boolean isAtLastVirtualView = (virtualID == mMXAccessibilityDelegate.mNodes.size()-1) && isForwardNavigation(event);

        // When no virtual view has focus, the id matches neither edge, so with more than one node
        // the scroll filter is used.
        if ((mMXAccessibilityDelegate.mNodes.size() <= 1) || isAtFirstVirtualView || isAtLastVirtualView)
            retVal = modifiedDispatchKeyEvent(event);
        else
            retVal = modifiedScrollDispatchKeyEvent(event);

        return retVal;
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event)
    {
        // Hover goes to the delegate first, so it can map pointer positions to virtual views.
        if (mMXAccessibilityDelegate.dispatchHoverEvent(event)) return true;

        return super.dispatchHoverEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        // With several nodes the focus direction is passed on unchanged; otherwise it is remapped.
        if (mMXAccessibilityDelegate.mNodes.size() > 1)
        {
            super.onFocusChanged(gainFocus,direction,previouslyFocusedRect);
            //send directly to the accessibility delegate so we can ensure the accessibility focus
            //has been updated
            mMXAccessibilityDelegate.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
        else
            // handle modified focus for views with only one virtual view
            modifiedOnFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * These gesture fields are static, so they are shared by all AccessibilityView instances.
     */
    static private boolean touchMoved;
    static private float  xStart;
    static private float  yStart;
    /**
     * Measured in the same units as MotionEvent getX and getY, compared against the larger of the
     * two axis deltas.
     */
    static private float  mScrollThreshold =10;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int virtualID = mMXAccessibilityDelegate.getAccessibilityFocusedVirtualViewId();
        boolean retVal;
        // Returning false leaves the touch unconsumed, so the default handling can proceed.
        if (virtualID == Integer.MIN_VALUE) // no virtual view has accessibility focus
            retVal= false;
        else {

            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();

            // ACTION_MASK strips the pointer index, so multi-pointer actions are matched by kind.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    xStart = x;
                    yStart = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMoved = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchMoved) { // move event occurred since the down
                        boolean isVertical;
                        boolean isPositive;
                        float xDelta = Math.abs(x - xStart);
                        float yDelta = Math.abs(y - yStart);
                        isVertical = yDelta > xDelta;
                        // isPositive means the finger moved up (vertical) or left (horizontal).
                        // Example: down at (100,200) and up at (105,150) gives xDelta 5 and yDelta
                        // 50. That is vertical and positive, and 50 > 10 gives
                        // onVirtualViewScrolled(true, true).
                        isPositive = isVertical ? y < yStart : x < xStart;
                        float delta = isVertical ? yDelta : xDelta;
                        if (delta > mScrollThreshold) { // delta is beyond threshold
                            mMXAccessibilityDelegate.onVirtualViewScrolled(isVertical, isPositive);
                        } else { // a jitter within the threshold is still a tap
                            mMXAccessibilityDelegate.onVirtualViewClicked();
                        }
                    } else { // no move occurred since the down
                        // Any release with no MOVE since the down, or with moves within the
                        // threshold, counts as a click on the focused virtual view.
                        mMXAccessibilityDelegate.onVirtualViewClicked();
                    }
                    // Resetting after each release keeps an old MOVE from turning the next tap
                    // into a scroll.
                    touchMoved = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture clears the move flag without firing a click or scroll.
                    touchMoved = false;
                    break;
            }
            // Every event is consumed while a virtual view has focus, including actions the switch
            // ignores.
            retVal = true;
        }
        return retVal;
    }

    @Override
    protected void onScrollChanged(int newLeft, int newTop, int oldLeft, int oldTop) {
        super.onScrollChanged(newLeft, newTop, oldLeft, oldTop);
        // Reports the new left and top offsets so the manager tracks this view's current scroll
        // position.
        MXAccessibilityManager.viewScrolled(mComponentPtr,newLeft,newTop);

    }
}
