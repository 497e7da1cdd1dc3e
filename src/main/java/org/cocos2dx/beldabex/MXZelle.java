/*
 * Builds a bridge view from the given flow, target, threshold and amount and hands it to the
 * stored AppActivity as a fragment tagged "ZELLE". showZelle and closeZelle then find that
 * fragment by the same tag. The activity and context are static and shared by every caller.
 * setActivity has to run before any instance method, because each of them calls the static
 * appActivity.
 */
package org.cocos2dx.beldabex;

import android.content.Context;

import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge;
import com.pridalia.dps.mobile.sdk.bridge.model.Zelle;
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView;


public class MXZelle {
    protected static Context appContext;
    protected static AppActivity appActivity;
    /**
     * Created lazily by getInstance. The class keeps no per-instance state, so the instance only
     * gives callers access to these methods.
     */
    protected static MXZelle instance;


    public static MXZelle getInstance() {
        if (instance == null) {
            instance = new MXZelle();
        }
        return instance;
    }
    public void openZelle(String flow, String target, String threshold, String amount, int closeButtonViewTag) {
        // The fourth argument fixes the kind string to "zelle". The remaining flags and nulls are
        // passed unchanged.
        Zelle zelle = new Zelle(flow, target,  threshold, "zelle", amount, false, null, null, null);
        Bridge bridge = new Bridge(appActivity, zelle);
        BridgeView bridgeView = bridge.view();

        // The tag "ZELLE" must match the tag used by showZelle and closeZelle. The touch callback
        // does nothing and returns null.
        appActivity.addFragmentWithTag(bridgeView, "ZELLE", 0, closeButtonViewTag, new FragmentTouchCallback() {
            @Override
            public Void call() {
                return null;
            }
        });
    }

   public static void setActivity(AppActivity activity){
        appActivity = activity;
        // The activity is also stored as the shared Context.
        setContext(activity);
    }

    public void showZelle(boolean show) {
        if (show) {
            appActivity.showFragmentWithTag("ZELLE");
        } else {
            appActivity.hideFragmentWithTag("ZELLE");
        }
    }

    public void closeZelle(boolean animated) {
        appActivity.removeFragmentWithTag("ZELLE", animated);
    }


    /**
     * Set Application Context
     *
     * @param context is the application context
     */
    private static void setContext(Context context) {
        appContext = context;
    }

}
