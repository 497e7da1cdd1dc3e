/*
 * Holds one virtual accessibility node: its virtual view id, index, label, bounds, type, value,
 * hint and four trait flags. The JSON constructor requires child_rect, label, traits and
 * layout_tag, treats type, value and hint as optional, and stores the bounds relative to the
 * parent rect.
 */
package org.cocos2dx.beldabex;

import android.graphics.Rect;

import org.json.JSONObject;

public class MXAccessibilityNode {
    //Public data members
    public int mVirtualViewID;
    public int mNodeIndex;
    public String mLabel;
    public Rect mRect;
    public boolean mCollapsed = false;
    public boolean mToggled = false;
    public boolean mDisabled = false;
    public boolean mSelected = false;
    public String mType;
    public String mValue;
    public String mHint;

    public MXAccessibilityNode(int id, int nodeIndex, String nodeLabel, Rect nodeRect, String type, String value, String hint) {
        mVirtualViewID = id;
        mNodeIndex = nodeIndex;
        mLabel = nodeLabel;
        mRect = nodeRect;
        mType = type;
        mValue = value;
        mHint = hint;
    }

    /**
     * Any exception is swallowed and leaves the node partly filled. For example, a missing label
     * or traits leaves the id at 0 and the label, rect, type, value and hint as null.
     */
    public MXAccessibilityNode(JSONObject json, Rect parentRect, int nodeIndex) {
        try {
           JSONObject nodeRectJSONObject = json.getJSONObject("child_rect");

           //Parse child rect
           int left = nodeRectJSONObject.getInt("left");
           int top = nodeRectJSONObject.getInt("top");
           int right = nodeRectJSONObject.getInt("right");
           int bottom = nodeRectJSONObject.getInt("bottom");

           //Make the rect relative to the parent rect
           Rect offsetRect = new Rect(left - parentRect.left, top - parentRect.top, right - parentRect.left, bottom - parentRect.top);

           //Get label
           String type = "";
           String nodeLabel = json.getString("label");

           // type, value and hint default to empty strings when absent, while label must be
           // present.
           if (json.has("type")) {
               type = json.getString("type");
           }

           String value = "";
           if (json.has("value")) {
               value = json.getString("value");
           }

           String hint = "";
           if (json.has("hint")) {
               hint = json.getString("hint");
           }

           JSONObject traits = json.getJSONObject("traits");
           // Each trait keeps its false default unless it is present.
           if (traits.has("collapsed")){
               mCollapsed = traits.getBoolean("collapsed");
           }

          if (traits.has("toggled")) {
              mToggled = traits.getBoolean("toggled");
          }

          if (traits.has("disabled")) {
              mDisabled = traits.getBoolean("disabled");
          }

          if (traits.has("selected")) {
              mSelected = traits.getBoolean("selected");
          }

          mVirtualViewID = json.getInt("layout_tag");

          mNodeIndex = nodeIndex;
          mLabel = nodeLabel;
          mRect = offsetRect;
          mType = type;
          mValue = value;
          mHint = hint;
        } catch (Exception e) {}           
    }
}
