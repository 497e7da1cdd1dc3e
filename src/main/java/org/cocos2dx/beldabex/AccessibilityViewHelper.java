/*
 * Makes the nodes of a natively drawn component reachable by accessibility services as virtual
 * views of one AccessibilityView. The node list comes from JSON, either in full through
 * populateNodesFromJSON or one entry at a time through setNodeAt. Each change invalidates the
 * matching virtual views so the framework queries them again. ExploreByTouchHelper calls the
 * overrides to hit-test, list, describe and act on nodes by virtual view id. Clicks, scrolls and
 * focus go to MXAccessibilityManager with the component pointer string and the node's index.
 */
package org.cocos2dx.beldabex;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes the nodes of one native component, drawn by the GL view, as virtual views of its
 * AccessibilityView, and reports clicks, scrolls and focus on them to the native side.
 */
public class AccessibilityViewHelper extends ExploreByTouchHelper {
    /**
     * Replaced as a whole on each full update; list order decides which node wins a hit test.
     */
    public List<MXAccessibilityNode> mNodes = new ArrayList<>();
    /**
     * Passed with every MXAccessibilityManager call so the native side knows which component is
     * meant.
     */
    public String mNativeComponentPtr;
    protected AccessibilityView mView;
    protected AppActivity mAppContext;

    public AccessibilityViewHelper(AccessibilityView view, String nativeComponentPtr, AppActivity activity) {
        super(view);
        mView = view;
        mNativeComponentPtr = nativeComponentPtr;
        mAppContext = activity;
        // Registering as the view's accessibility delegate makes the framework ask this helper for
        // the view's virtual children.
        view.setDelegate(this);
        ViewCompat.setAccessibilityDelegate(view, this);
    }

    public AccessibilityView getView() {
        return mView;
    }

    /**
     * The view's rect in its parent, from the margins and size that the manager gives it.
     */
    private Rect getViewRect() {
        // Uses the margins and size from the layout params, so the rect is in parent coordinates;
        // with no params it falls back to the view's own size at (0, 0).
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mView.getLayoutParams();
        if (lp == null) {
            return new Rect(0, 0, mView.getWidth(), mView.getHeight());
        }
        return new Rect(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height);
    }

    public void populateNodesFromJSON(JSONArray jsonArray) {
        Rect viewRect = getViewRect();
        // A new list is filled and swapped in at the end, so mNodes never holds a half-built list.
        List<MXAccessibilityNode> nodes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                MXAccessibilityNode node = new MXAccessibilityNode(jsonArray.getJSONObject(i), viewRect, i);
                if ("header".equals(node.mType)) {
                    MXAccessibilityManager.recordHeader(mNativeComponentPtr, node.mVirtualViewID);
                }
                nodes.add(node);
            } catch (JSONException e) {
                Log.d("Accessibility", "Exception in populateNodesFromJSON, Reason: " + e.getMessage());
            }
        }
        mNodes = nodes;
        // invalidateRoot makes the framework query every virtual view again.
        invalidateRoot();
    }

    public void setNodeAt(int index, JSONObject json) {
        // Out-of-range indices are ignored; the list never grows here.
        if (index < 0 || index >= mNodes.size()) {
            return;
        }
        MXAccessibilityNode node = new MXAccessibilityNode(json, getViewRect(), index);
        mNodes.set(index, node);
        // Only this virtual view is refreshed, and unlike a full load, a header set here is not
        // recorded with the manager.
        invalidateVirtualView(node.mVirtualViewID);
    }

    public void setFocus(int id) {
        // Asks for accessibility focus through the helper's node provider, which
        // ExploreByTouchHelper answers by calling back into this class.
        getAccessibilityNodeProvider(mView).performAction(id, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    public MXAccessibilityNode getNodeByID(int id) {
        // A linear search that returns null when no node has the id.
        for (MXAccessibilityNode node : mNodes) {
            if (node.mVirtualViewID == id) {
                return node;
            }
        }
        return null;
    }

    public void onVirtualViewClicked() {
        // Acts on the node that holds accessibility focus, not on a passed id; nothing is sent
        // when no node has the focused id.
        MXAccessibilityNode node = getNodeByID(getAccessibilityFocusedVirtualViewId());
        if (node != null) {
            MXAccessibilityManager.nodeSelected(mNativeComponentPtr, node.mNodeIndex);
        }
    }

    /**
     * Scrolls the native component from the focused node; the native side answers with the text
     * to announce, if any.
     */
    public void onVirtualViewScrolled(boolean vertical, boolean scrollForward) {
        MXAccessibilityNode node = getNodeByID(getAccessibilityFocusedVirtualViewId());
        if (node == null) {
            return;
        }
        String announcement = MXAccessibilityManager.nodeScrolled(mNativeComponentPtr, node.mNodeIndex, scrollForward);
        // Null or empty text means there is nothing to announce.
        if (announcement != null && !announcement.isEmpty()) {
            mView.announceForAccessibility(announcement);
        }
    }

    public void onVirtualViewFocused(int virtualViewId) {
        MXAccessibilityManager.onVirtualViewFocused(mNativeComponentPtr, virtualViewId);
    }

    /**
     * Fills a node that no longer exists, with the text and bounds that every node needs.
     */
    public void populateInaccessibleNode(AccessibilityNodeInfoCompat node) {
        // ExploreByTouchHelper requires every populated node to have text and bounds, so a missing
        // node gets an empty description and an empty rect.
        node.setContentDescription("");
        node.setBoundsInParent(new Rect(0, 0, 0, 0));
    }

    @Override
    protected int getVirtualViewAt(float x, float y) {
        for (MXAccessibilityNode node : mNodes) {
            // The first node in list order that contains the point wins, so overlaps resolve to
            // the earlier node; coordinates are cut down to whole pixels.
            if (node.mRect.contains((int) x, (int) y)) {
                return node.mVirtualViewID;
            }
        }
        return INVALID_ID;
    }

    @Override
    protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
        // Every node is reported, whatever its rect.
        for (MXAccessibilityNode node : mNodes) {
            virtualViewIds.add(node.mVirtualViewID);
        }
    }

    @Override
    protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
        MXAccessibilityNode node = getNodeByID(virtualViewId);
        // Events need a description as well, so a missing node gets an empty one.
        event.setContentDescription(node == null ? "" : node.mLabel);
        // Focus reaching a node is passed to the native side from here.
        if (node != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            onVirtualViewFocused(virtualViewId);
        }
    }

    @Override
    protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        MXAccessibilityNode accessibilityNode = getNodeByID(virtualViewId);
        if (accessibilityNode == null) {
            populateInaccessibleNode(node);
            return;
        }
        // Label and value are joined with a comma: the label Volume with the value 50% reads as
        // "Volume, 50%", and an empty value leaves just the label.
        node.setContentDescription(accessibilityNode.mValue.isEmpty() ? accessibilityNode.mLabel : accessibilityNode.mLabel + ", " + accessibilityNode.mValue);
        node.setHintText(accessibilityNode.mHint);
        node.setBoundsInParent(accessibilityNode.mRect);
        node.setEnabled(!accessibilityNode.mDisabled);
        node.setSelected(accessibilityNode.mSelected);
        node.setHeading("header".equals(accessibilityNode.mType));
        // Every node can take focus, a click and both scroll actions, whatever its type.
        node.setFocusable(true);
        node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        node.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
        node.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD);
    }

    @Override
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        MXAccessibilityNode node = getNodeByID(virtualViewId);
        // Unknown ids and other actions return false, so the action counts as not handled.
        if (node == null) {
            return false;
        }
        switch (action) {
            case AccessibilityNodeInfoCompat.ACTION_CLICK:
                MXAccessibilityManager.nodeSelected(mNativeComponentPtr, node.mNodeIndex);
                return true;
            case AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD:
            case AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD:
                // The direction comes from the action; any text nodeScrolled returns is not
                // announced on this path, unlike in onVirtualViewScrolled.
                MXAccessibilityManager.nodeScrolled(mNativeComponentPtr, node.mNodeIndex,
                        action == AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
                return true;
            default:
                return false;
        }
    }
}
