/*
 * Mirrors a UI drawn by native code into Android accessibility. Native code sends JSON describing
 * components. Each non-native component becomes an AccessibilityView added to the activity, plus a
 * helper holding its virtual child nodes, stored in mAccessibleViews under its native component
 * pointer in insertion order. setAccessibilityElements and setFocusedElement block their caller
 * until the UI thread has done the work, while updateComponent, updateElement and clearElements
 * only post it. focusedNode and firstHeader are (pointer, virtual view id) pairs, and focus
 * changes are reported back to native code through focusChanged.
 */
package org.cocos2dx.beldabex;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXAccessibilityManager {
    /**
     * Set by setActivity and used to post UI work and to add or remove views. While it is null,
     * the posting methods throw inside their try blocks and do nothing.
     */
    private static AppActivity appContext;
    /**
     * The pointer and virtual view id of the last focused node, where id 0 means the helper's
     * whole view. clearElements sets it to null, so readers check both for null and that the
     * pointer is still registered.
     */
    private static Pair<String, Integer> focusedNode = new Pair<>("0", 0);
    /**
     * The first header recorded since clearElements set this to null. handleManualFocus falls back
     * to it when no registered node is focused.
     */
    private static Pair<String, Integer> firstHeader = new Pair<>("0", 0);
    // Read from the native thread while the UI thread fills and clears it.
    private static Map<String, AccessibilityViewHelper> mAccessibleViews = Collections.synchronizedMap(new LinkedHashMap<>());

    public static void setActivity(AppActivity activity) {
        appContext = activity;
    }
    
    /**
     * Focuses the node whose virtual view id equals elementId, or, when elementId is 0, the first
     * helper in insertion order. It returns whether focusedNode ends up with that id. The caller
     * waits for the UI thread; an empty map or an exception yields false.
     */
    public static boolean setFocusedElement(int elementId) {
        try {
            if (!mAccessibleViews.isEmpty()) {
                    doUIWorkSynchronously(new Runnable() {
                        @Override
                        public void run() {
                            if (elementId != 0) {
                                // The first helper in map order that holds the id wins. Its node
                                // becomes focusedNode and the helper moves focus to it.
                                boolean found = false;
                                for (String key : mAccessibleViews.keySet()) {
                                    AccessibilityViewHelper candidate = mAccessibleViews.get(key);
                                    for (MXAccessibilityNode node : candidate.mNodes) {
                                        if (node.mVirtualViewID == elementId) {
                                            focusedNode = new Pair<>(candidate.mNativeComponentPtr, node.mVirtualViewID);
                                            candidate.setFocus(elementId);
                                            found = true;
                                            break;
                                        }
                                    }                                   
                                    if (found)
                                        break;
                                }
                            } else if (!mAccessibleViews.isEmpty()) {
                                // A clear queued before this runnable may have emptied the map.
                                Map.Entry<String, AccessibilityViewHelper> helperEntry = mAccessibleViews.entrySet().iterator().next();
                                AccessibilityViewHelper helper = helperEntry.getValue();
                                helper.sendAccessibilityEvent(helper.getView(), AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                focusedNode = new Pair<>(helper.mNativeComponentPtr, 0);
                            }
                            // Wakes the thread waiting in doUIWorkSynchronously, which waits on
                            // this same Runnable object.
                            synchronized (this) {
                                notify();   
                            }
                        }
                    });

                // Example: elementId 7 found in helper P sets focusedNode to (P, 7), so the method
                // returns true. An unknown id leaves focusedNode unchanged, so the result is true
                // only if focusedNode already held that id.
                if (focusedNode != null && focusedNode.second == elementId)
                    return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the focused virtual view id, or -1 when nothing is focused or its component is no
     * longer registered.
     */
    public static int getFocusedElement() {
        int ret = -1;
        try {       
            if (focusedNode != null && mAccessibleViews.containsKey(focusedNode.first))
                ret = focusedNode.second;
        } catch (Exception e) {
        }
        return  ret;
    }

    /**
     * Applies focus again to the recorded node, but only if its component is still registered.
     */
    public static void onKeyboardHide() {
        if (focusedNode != null && mAccessibleViews.containsKey(focusedNode.first))
            mAccessibleViews.get(focusedNode.first).setFocus(focusedNode.second);
    }

    /**
     * The map is cleared later on the UI thread, while the views are removed and both pairs set to
     * null at once on the calling thread. Work already queued on the UI thread can still see the
     * old entries.
     */
    public static void clearElements() {
        try {
            appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAccessibleViews.clear();
                }
            });
            appContext.removeAllAccessibilityViews();
            focusedNode = null;
            firstHeader = null;
        } catch (Exception e) {
        }
    }

    /**
     * Reads left, top, right and bottom. Any missing or non-integer field logs a line and gives
     * Rect(0, 0, 0, 0).
     */
    private static Rect parseRect(JSONObject rectJSONObject) {
        try {
            int left = rectJSONObject.getInt("left");
            int top = rectJSONObject.getInt("top");
            int right = rectJSONObject.getInt("right");
            int bottom = rectJSONObject.getInt("bottom");
            return new Rect(left, top, right, bottom);
        }

        catch (Exception e) {
            Log.d("Accessibility", "Exception in parseRect, Reason: " + e.getMessage());
        }

        return new Rect(0, 0, 0, 0);
    }

    private static AccessibilityView createView(JSONObject view) {
        try {
            // A native view only has its tag passed to updateNativeViewFocusOrder; it gets no
            // AccessibilityView and no helper.
            if (view.getBoolean("is_native")) {
                int nativeTag = view.getInt("native_view_tag");
                appContext.updateNativeViewFocusOrder(nativeTag);
                return null;
            }
            boolean isScrollView = view.getBoolean("is_scrollable");
            Rect parentRect = parseRect(view.getJSONObject("parent_rect"));
            String nativePtr = view.getString("native_component_ptr");   
            AccessibilityView v = new AccessibilityView(appContext, nativePtr);
            
            // Sizes and places the view to the parent rect. For example, left 10, top 20, right
            // 110 and bottom 70 give a 100 by 50 view with margins of 10 and 20.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(parentRect.width(), parentRect.height());
            layoutParams.setMargins(parentRect.left, parentRect.top, 0, 0);
            v.setLayoutParams(layoutParams);

            appContext.addAccessibilityView(v);

            AccessibilityViewHelper helper;
            //If a scroll view was detected, use the scroll view helper
            if (isScrollView) {
                helper = new ScrollViewAccessibilityHelper(v, nativePtr, appContext);
            } else {
                helper = new AccessibilityViewHelper(v, nativePtr, appContext);
            }

            // The helper is registered before child_nodes is read, so a missing child_nodes array
            // still leaves the view and helper in place.
            mAccessibleViews.put(nativePtr, helper);
            JSONArray children = view.getJSONArray("child_nodes");
            helper.populateNodesFromJSON(children);
    
            return v;
        } catch (Exception e) {
            Log.d("Accessibility", "Exception in createView, Reason: " + e.getMessage());
        }
        
        return null;
    }

    /**
     * Called on the UI thread from setAccessibilityElements, so the Handler created below posts to
     * the main looper. It does nothing when no components are registered.
     */
    private static void handleManualFocus(final String announcement){
        if (mAccessibleViews.isEmpty()) return;
        
        if (appContext.getGLSurfaceView().isSoftKeyboardShown()) {
            //If the keyboard is already shown, make the announcement now
            makeAnnouncement(announcement);
        } else {
            //Otherwise announce after a short delay and focus the first header if nothing is focused
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    makeAnnouncement(announcement);
                    // The map is checked again after the 500 ms delay, because clearElements may
                    // have emptied it in the meantime.
                    if (mAccessibleViews.isEmpty()) return;
                    
                    // Focus on a registered component is kept. Only when there is none does the
                    // first header's view get focus, recorded with id 0.
                    if (focusedNode != null && mAccessibleViews.containsKey(focusedNode.first)) {
                        return;
                    }
                    
                    if (firstHeader != null) {
                        AccessibilityViewHelper helper = mAccessibleViews.get(firstHeader.first);
                        if (helper != null) {
                            helper.sendAccessibilityEvent(helper.getView(), AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            focusedNode = new Pair<>(helper.mNativeComponentPtr, 0);
                        }
                    }
                };
            }, 500);
        }
    }
    
    /**
     * Parses data as a JSON array of component objects and builds each one on the UI thread while
     * the caller waits. If the array itself cannot be read, the rest of the work and the
     * announcement are skipped.
     */
    public static void setAccessibilityElements(final String data, final String announcement) {
        try {
            doUIWorkSynchronously(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray jsonData = new JSONArray(data);
                        int viewCount = jsonData.length();
                        for (int i = 0; i < viewCount; i++) {
                            JSONObject view = jsonData.getJSONObject(i);
                            createView(view);
                        }
            
                        handleManualFocus(announcement);
                    } catch (Exception e) {
                        Log.d("Accessibility", "Exception in addAccessibilityElements, Reason: " + e.getMessage());
                    }
                    
                    // Sits outside the inner try, so a parse failure still releases the caller
                    // waiting in doUIWorkSynchronously.
                    synchronized (this) {
                        notify();
                    }
                }
            });
        } catch(Exception e) {}
    }

    /**
     * Posts a resize and a node refresh for one registered component and does not wait for them.
     * An empty map or an unknown pointer is ignored.
     */
    public static void updateComponent(final String data) {
        try {
            appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mAccessibleViews.isEmpty()) return;

                        JSONObject view = new JSONObject(data);
                        String nativePtr = view.getString("native_component_ptr");
                        AccessibilityViewHelper helper = mAccessibleViews.get(nativePtr);
                        if (helper == null)
                            return;
                
                        Rect parentRect = parseRect(view.getJSONObject("parent_rect"));
                
                        AccessibilityView v = helper.getView();
    
                        //Update parent rect
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)v.getLayoutParams();
                        // The existing LayoutParams object is changed in place, so the
                        // requestLayout call below is what applies the new size and margins.
                        layoutParams.width = parentRect.width();
                        layoutParams.height = parentRect.height();
                        layoutParams.setMargins(parentRect.left, parentRect.top, 0, 0);
                
                        //Reset and add the child nodes
                        JSONArray children = view.getJSONArray("child_nodes");
                
                        //Repopulate the nodes for this id
                        helper.populateNodesFromJSON(children);
                        
                        v.requestLayout();
                    }
    
                    catch (JSONException e) {
                        Log.d("Accessibility", "Exception in updateComponent, Reason: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
    
        }
    }
    
    /**
     * Posts the parsed object and index to the named component's setNodeAt without waiting. An
     * unknown pointer or malformed JSON changes nothing.
     */
    public static void updateElement(final String nativeComponentPtr, final int index, final String data) {
        try {
            appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject view = new JSONObject(data);
                        AccessibilityViewHelper helper = mAccessibleViews.get(nativeComponentPtr);
    
                        if (helper == null)
                            return;
                        helper.setNodeAt(index, view);
                    } catch (JSONException e) {
                        Log.d("Accessibility", "Exception in updateElement, Reason: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {}
    }

    public static void makeAnnouncement(final String announcement) {
        try {
            // An empty announcement returns at once. A null one throws inside the try and is
            // ignored. Nothing is spoken while accessibility is disabled.
            if (announcement.isEmpty()) return;

            appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AccessibilityManager am = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
                    
                    if (!am.isEnabled()) return;
                    
                    //Interrupt current speech and announce after a short delay
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            am.interrupt();
                            appContext.getGLSurfaceView().announceForAccessibility(announcement);
                        };
                    }, 100);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Records a header only while firstHeader is null, which happens after clearElements. The
     * initial ("0", 0) pair is not null, so nothing is recorded before the first clear.
     */
    public static void recordHeader(final String nativeComponentPtr, final int virtualViewId) {
        if (firstHeader != null)
            return;
        
        firstHeader = new Pair<>(nativeComponentPtr, virtualViewId);
    }

    /**
     * Records the newly focused node, then reports it to native code.
     */
    public static void onVirtualViewFocused(final String nativeComponentPtr, final int virtualViewId) {
        focusedNode = new Pair<>(nativeComponentPtr, virtualViewId);
        focusChanged();
    }

    /**
     * Implemented in native code. onVirtualViewFocused calls focusChanged after it updates
     * focusedNode.
     */
    public static native void focusChanged();
    public static native void nodeSelected(String nativeComponentPtr, int index);
    public static native String nodeScrolled(String nativeComponentPtr, int index, boolean forwardDirection);
    public static native void viewScrolled(String nativeComponentPtr, int scrollX, int scrollY);

    //////////////////// UTILITY METHOD(S)
    private static void doUIWorkSynchronously(Runnable code) {
        // The caller takes the Runnable's monitor before posting it, so the UI thread's
        // synchronized notify has to wait until wait() releases that monitor.
        synchronized (code) {
            try {
                appContext.runOnUiThread(code);
                // An interruption or any other exception is printed, and the caller carries on
                // even if the UI work has not finished.
                code.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
