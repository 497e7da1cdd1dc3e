/*
 * Exposes a scrollable view to accessibility services as virtual nodes that the base helper builds
 * from JSON. Two rescans of the node list pick "sentinel" nodes: the labelled off-screen node just
 * before the visible run and the first one after it. Sentinels are reported with 1x1 bounds pinned
 * to the visible corners, so focus navigation can reach them. Focusing a sentinel scrolls its real
 * rect into view. Scroll actions page the view by its full height or width, move focus and
 * announce the page number.
 */
package org.cocos2dx.beldabex;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.List;

import org.json.JSONArray;

public class ScrollViewAccessibilityHelper extends AccessibilityViewHelper {
    public ScrollViewAccessibilityHelper(AccessibilityView view, String cocosTag, AppActivity activity) {
        super(view, cocosTag, activity);
    }

    // Epsilon for rounding errors
    private int epsilon = 2;
    /**
     * Virtual id of the labelled off-screen node nearest above the visible run, or -1 if there is
     * none.
     */
    private int mTopSentinelId = -1;
    /**
     * Virtual id of the first labelled off-screen node after the visible run, or -1 if there is
     * none.
     */
    private int mBottomSentinelId = -1;

    @Override
    public void populateNodesFromJSON(JSONArray jsonArray) {
        // Reset sentinel nodes before parsing the new tree. This is to prevent a
        // old sentinel node id assigned to a completely new node from the new tree.
        mTopSentinelId = -1;
        mBottomSentinelId = -1;

        super.populateNodesFromJSON(jsonArray);

        // Scan in list order. For nodes A and B off-screen, C and D visible and E and F
        // off-screen, top ends as B and bottom as E, and the loop returns at F.
        boolean foundVisibleNode = false;
        for (int i = 0; i < mNodes.size(); i++) {
            MXAccessibilityNode node = mNodes.get(i);
            // Unlabelled nodes neither become sentinels nor mark the start of the visible run.
            if (node.mLabel.isEmpty()) {
                continue;
            }

            if (mTopSentinelId >= 0 && mBottomSentinelId >= 0) {
                return;
            }

            if (isRectVisible(node.mRect)) {
                foundVisibleNode = true;
                continue;
            }

            // The top sentinel is overwritten until the first visible node appears, so it ends on
            // the off-screen node closest to the visible run.
            if (!foundVisibleNode) {
                mTopSentinelId = node.mVirtualViewID;
            } else if (mBottomSentinelId < 0) {
                mBottomSentinelId = node.mVirtualViewID;
            }
        }
    }

    /**
     * Called after the virtual view of the scrollview is scrolled.
     *
     * @param vertical       true if the scroll is vertical, false if horizontal
     * @param scrollForward  true if the scroll is in forward order.
     */
    @Override
    public void onVirtualViewScrolled(boolean vertical, boolean scrollForward) {
        if (mNodes.isEmpty()) {
            // No nodes to scroll to
            return;
        }

        // One page equals the view's extent along the scroll axis.
        int viewDimension = vertical ? mView.getHeight() : mView.getWidth();
        if (viewDimension <= 0) {
            // This view is not ready. we cannot scroll to anywhere relevant.
            // This is probably because this is called before the view is actually measured
            return;
        }

        int firstVisibleBoundaryVirtualOffset;
        int lastVisibleBoundaryVirtualOffset;
        if (vertical) {
            // The content size is taken from the last node's edge, so the page count depends on
            // the last node reaching furthest.
            int contentHeight = mNodes.get(mNodes.size() - 1).mRect.bottom;
            int firstVisibleBoundaryScrollOffset = mView.getScrollY() + epsilon;
            int lastVisibleBoundaryScrollOffset = contentHeight - epsilon;
            // Integer division turns pixel offsets into page indexes. With height 1000, scrollY
            // 998 and content 3000, the first page is 1 and the last is 2.
            firstVisibleBoundaryVirtualOffset = firstVisibleBoundaryScrollOffset / viewDimension;
            lastVisibleBoundaryVirtualOffset = lastVisibleBoundaryScrollOffset / viewDimension;
        } else {
            int contentWidth = mNodes.get(mNodes.size() - 1).mRect.right;
            int firstVisibleBoundaryScrollOffset = mView.getScrollX() + epsilon;
            int lastVisibleBoundaryScrollOffset = contentWidth - epsilon;
            firstVisibleBoundaryVirtualOffset = firstVisibleBoundaryScrollOffset / viewDimension;
            lastVisibleBoundaryVirtualOffset = lastVisibleBoundaryScrollOffset / viewDimension;
        }

        // In that example, forward targets page 2 and backward targets page 0. Forward from page 2
        // gives 3, which exceeds the last page, so the method stops.
        int targetTopmostVisibleOffset = firstVisibleBoundaryVirtualOffset + (scrollForward ? 1 : -1);
        if (targetTopmostVisibleOffset > lastVisibleBoundaryVirtualOffset || targetTopmostVisibleOffset < 0) {
            // We have reached the end.
            return;
        }
        final int newScrollOffset = targetTopmostVisibleOffset * viewDimension;

        // Without an accessibility-focused node, the method returns without scrolling.
        MXAccessibilityNode focusedNode = getNodeByID(getAccessibilityFocusedVirtualViewId());
        if (focusedNode == null) {
            return;
        }

        int newFocusNodeIndex = focusedNode.mNodeIndex;
        if (vertical) {
            if (scrollForward) {
                // Advances from the focused node to the first node whose top reaches the new
                // offset, or to the last node.
                while (newFocusNodeIndex < mNodes.size() - 1 &&
                        mNodes.get(newFocusNodeIndex).mRect.top < newScrollOffset) {
                    newFocusNodeIndex++;
                }
            } else {
                // Walks back to the last node that starts before the new offset.
                while (newFocusNodeIndex > 0 &&
                        mNodes.get(newFocusNodeIndex).mRect.top >= newScrollOffset) {
                    newFocusNodeIndex--;
                }
                // Steps one node forward onto the first node of the new page. Index 0 is kept, so
                // at the start focus lands on the first node.
                if (newFocusNodeIndex != 0) {
                    newFocusNodeIndex++;
                }
            }
        } else {
            if (scrollForward) {
                while (newFocusNodeIndex < mNodes.size() - 1 &&
                        mNodes.get(newFocusNodeIndex).mRect.left < newScrollOffset) {
                    newFocusNodeIndex++;
                }
            } else {
                while (newFocusNodeIndex > 0 &&
                        mNodes.get(newFocusNodeIndex).mRect.left >= newScrollOffset) {
                    newFocusNodeIndex--;
                }
                // Unlike the vertical case, this also steps forward from index 0 when node 0
                // starts before the offset.
                if (newFocusNodeIndex != 0 ||  mNodes.get(0).mRect.left < newScrollOffset) {
                    newFocusNodeIndex++;
                }
            }
        }

        // The pre-increments turn zero-based indexes into one-based page numbers, so page 1 of
        // last page 2 reads "Showing page 2 of 3". They run after newScrollOffset is computed, so
        // that offset keeps the zero-based value.
        final String text = "Showing page " + ++targetTopmostVisibleOffset + " of "
                + ++lastVisibleBoundaryVirtualOffset;

        final int virtualViewToFocus = mNodes.get(newFocusNodeIndex).mVirtualViewID;
        // Runs the scroll, the scroll event, the focus move and the announcement on the UI thread,
        // in that order.
        mAppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Scrolls only along the paged axis and sets the other axis to 0.
                mView.scrollTo(vertical ? 0 : newScrollOffset, vertical ? newScrollOffset : 0);
                mView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED);
                // Integer.MIN_VALUE means "no virtual view", the same value getVirtualViewAt
                // returns on a miss.
                if (virtualViewToFocus != Integer.MIN_VALUE) {
                    getAccessibilityNodeProvider(mView).performAction(
                        virtualViewToFocus,
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                        null
                    );
                }
                mView.announceForAccessibility(text);
            }
        });
    }

    @Override
    protected int getVirtualViewAt(float x, float y) {
        for (MXAccessibilityNode node : mNodes) {
           // Touch coordinates are relative to the view, so the scroll offset is added to match
           // node rects in content coordinates. The first node in list order that contains the
           // point wins.
           float scrolledX = mView.getScrollX() + x;
           float scrolledY = mView.getScrollY() + y;
           if (node.mRect.contains((int)scrolledX, (int)scrolledY)) {
               return node.mVirtualViewID;
           }
       }
       return Integer.MIN_VALUE;
    }

    @Override
    protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
        // There could be two invalid nodes at the time that this is called.
        // invalidate them and create new ones.
        if (mTopSentinelId > 0) {
            invalidateVirtualView(mTopSentinelId);
        }
        if (mBottomSentinelId > 0) {
            invalidateVirtualView(mBottomSentinelId);
        }
        mTopSentinelId = -1;
        mBottomSentinelId = -1;

        boolean foundVisibleNode = false;
        for (int i = 0; i < mNodes.size(); i++) {
            MXAccessibilityNode node = mNodes.get(i);
            // Ids are added before the label check, so unlabelled nodes are reported too. The
            // early return comes right after an add. With nodes A to G and sentinels B and E, ids
            // A to F are reported and G is left out.
            virtualViewIds.add(node.mVirtualViewID);

            if (node.mLabel.isEmpty()) {
                continue;
            }

            if (mTopSentinelId >= 0 && mBottomSentinelId >= 0) {
                return;
            }

            if (isRectVisible(node.mRect)) {
                foundVisibleNode = true;
                continue;
            }

            if (!foundVisibleNode) {
                mTopSentinelId = node.mVirtualViewID;
            } else if (mBottomSentinelId < 0) {
                mBottomSentinelId = node.mVirtualViewID;
            }
        }
    }

    @Override
    protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
        MXAccessibilityNode node = getNodeByID(virtualViewId);
        if (node == null) {
            return;
        }

        // Every event for a known node is marked scrollable.
        event.setScrollable(true);

        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            onVirtualViewFocused(virtualViewId);
            if (mView == null) {
                return;
            }

            // Only focusing a sentinel scrolls. A visible node needs no scrolling.
            if (virtualViewId != mTopSentinelId && virtualViewId != mBottomSentinelId) {
                return;
            }

            // Brings the sentinel's real rect into view. The next getVisibleVirtualViews call then
            // picks new sentinels around the new visible run.
            scrollToNode(node.mRect);
        }
    }

    private boolean isRectVisible(Rect rect) {
        Rect screenRect = new Rect();
        // When no part of the view is visible, every node counts as hidden.
        if (!mView.getLocalVisibleRect(screenRect)) {
            return false;
        }

        // A node only partly on screen counts as not visible, so it can become a sentinel.
        return screenRect.contains(rect);
    }

    private void scrollToNode(Rect target) {
        Rect screenRect = new Rect();
        mView.getLocalVisibleRect(screenRect);

        // The branches are checked in order and only the first match scrolls. A node that is both
        // above the screen and beside it is moved only vertically. Above aligns the node's top
        // with the view's top, and below aligns its bottom with the view's bottom.
        if (screenRect.top > target.top) {
            // Above the current screen
            mView.scrollTo(mView.getScrollX(), target.top);
        } else if (screenRect.bottom < target.bottom) {
            // Below the current screen
            mView.scrollTo(mView.getScrollX(), target.bottom - mView.getHeight());
        } else if (screenRect.left < target.left) {
            // On the right side.
            mView.scrollTo(target.left, mView.getScrollY());
        } else if (screenRect.left > target.left) {
            // On the left side.
            mView.scrollTo(target.right - mView.getWidth(), mView.getScrollY());
        }
    }

    @Override
    protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        MXAccessibilityNode accessibilityNode = getNodeByID(virtualViewId);
        if (accessibilityNode == null) {
            // Ids no longer in the node list are filled in as inaccessible nodes.
            populateInaccessibleNode(node);
            return;
        }

        // The base class fills in the node first, and the bounds set below override its bounds for
        // unlabelled nodes and sentinels.
        super.onPopulateNodeForVirtualView(virtualViewId, node);

        if (accessibilityNode.mNodeIndex >= mNodes.size()) {
            // Indexing OOB. This means that the tree has been updated.
            // We should have a new node requested soon and this one destructed.
            return;
        }

        if (accessibilityNode.mLabel.isEmpty()) {
            // Unlabelled nodes get empty bounds.
            node.setBoundsInParent(new Rect(0, 0, 0, 0));
            return;
        }

        Rect screenRect = new Rect();
        mView.getLocalVisibleRect(screenRect);

        // The top sentinel is placed as a 1x1 rect at the visible top-left corner, and the bottom
        // sentinel at the bottom-right corner. Their content is off-screen, but the service still
        // treats them as on-screen and can move focus to them. Other labelled nodes keep the
        // bounds the base class set.
        if (virtualViewId == mTopSentinelId) {
            node.setBoundsInParent(
                new Rect(
                    screenRect.left,
                    screenRect.top,
                    screenRect.left + 1,
                    screenRect.top + 1
                )
            );
        } else if (virtualViewId == mBottomSentinelId) {
            node.setBoundsInParent(
                new Rect(
                    screenRect.right - 1,
                    screenRect.bottom - 1,
                    screenRect.right,
                    screenRect.bottom
                )
            );
        }
    }
}
