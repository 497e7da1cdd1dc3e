/*
 * Creates, finds and removes MXWebViews inside one shared frame layout, each found by an Integer
 * view tag, and forwards their load, title and JavaScript events to native methods. createWebView
 * and the per-tag setters post their work to the activity's UI thread, so calls keep their order.
 * The setters go through onWebView, which looks the view up only when the runnable runs.
 * replaceWebView, hasWebviews, handleActivityResult and refresh run on the caller's thread.
 * appActivity and the layout must both be set before the posting calls are used.
 */
package org.cocos2dx.beldabex;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.function.Consumer;

/**
 * Keeps the app's MXWebViews in the activity's frame layout, each under its view tag, and hands
 * their events to the native side.
 */
public class MXWebViewHelper {
    public static AppActivity appActivity;
    private static FrameLayout sLayout;

    /**
     * The layout field is static, so every static method uses the layout of the most recently
     * constructed helper. All of them except hasWebviews need one to have been constructed.
     */
    public MXWebViewHelper(FrameLayout layout) {
        sLayout = layout;
    }

    private static native boolean shouldStartLoading(int viewTag, String url);
    private static native void didFinishLoading(int viewTag, String url);
    private static native void didFailLoading(int viewTag, String url);
    private static native void onJsCallback(int viewTag, String message);
    private static native void didReceiveTitle(int viewTag, String title);

    /**
     * @return true when the native side blocks the load.
     */
    public static boolean _shouldStartLoading(int viewTag, String url) {
        // Native true (start loading) becomes false here, and native false becomes true.
        return !shouldStartLoading(viewTag, url);
    }

    public static void _didFinishLoading(int viewTag, String url) {
        didFinishLoading(viewTag, url);
    }

    public static void _didFailLoading(int viewTag, String url) {
        didFailLoading(viewTag, url);
    }

    public static void _onJsCallback(int viewTag, String message) {
        onJsCallback(viewTag, message);
    }

    public static void _didReceiveTitle(int viewTag, String title) {
        didReceiveTitle(viewTag, title);
    }

    public static void createWebView(final int tag) {
        appActivity.runOnUiThread(() -> {
            MXWebView webView = new MXWebView(appActivity, tag);
            // The tag goes to the view's constructor and is also set as its view tag. The int is
            // boxed to an Integer, which findViewWithTag later matches by equals.
            webView.setTag(tag);
            sLayout.addView(webView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        });
    }

    public static void removeWebView(final int tag) {
        onWebView(tag, webView -> {
            // The view leaves the layout before it is destroyed.
            sLayout.removeView(webView);
            webView.destroy();
        });
    }

    public static void loadUrl(int tag, String url) {
        onWebView(tag, webView -> webView.loadUrl(url));
    }

    public static void addHTTPHeader(int tag, String header, String value) {
        onWebView(tag, webView -> webView.addHTTPHeader(header, value));
    }

    public static void setWebViewRect(int tag, int left, int top, int width, int height) {
        onWebView(tag, webView -> webView.setWebViewRect(left, top, width, height));
    }

    public static void setJavascriptInterfaceScheme(int tag, String scheme) {
        onWebView(tag, webView -> webView.setJavascriptInterfaceScheme(scheme));
    }

    public static void addJavascriptInterfaceScheme(int tag, String scheme) {
        onWebView(tag, webView -> webView.addJavascriptInterfaceScheme(scheme));
    }

    public static void removeJavascriptInterfaceScheme(int tag, String scheme) {
        onWebView(tag, webView -> webView.removeJavascriptInterfaceScheme(scheme));
    }

    public static void setScalesPageToFit(int tag, boolean scalesPageToFit) {
        onWebView(tag, webView -> webView.setScalesPageToFit(scalesPageToFit));
    }

    /**
     * Puts webView in the place of the view under tag, with its layout.
     */
    public static void replaceWebView(MXWebView webView, int tag) {
        // Runs on the caller's thread rather than being posted to the UI thread.
        MXWebView old = getWebView(tag);
        webView.setTag(tag);
        // With no view under the tag, the new one is appended with default layout params.
        // Otherwise it takes the old view's child index and params, so its stacking and rect stay
        // the same.
        if (old == null) {
            sLayout.addView(webView);
            return;
        }
        int index = sLayout.indexOfChild(old);
        ViewGroup.LayoutParams params = old.getLayoutParams();
        sLayout.removeView(old);
        sLayout.addView(webView, index, params);
    }

    public static boolean hasWebviews() {
        // The sLayout null test inside the loop condition makes this return false before any
        // layout is set.
        for (int i = 0; sLayout != null && i < sLayout.getChildCount(); i++) {
            if (sLayout.getChildAt(i) instanceof MXWebView) {
                return true;
            }
        }
        return false;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is read as a view tag. The result goes to the web view whose tag equals
        // it, and is dropped when there is none.
        MXWebView webView = getWebView(requestCode);
        if (webView != null) {
            webView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Lays the web views out again, as the keyboard changes the room they have.
     */
    public void refresh() {
        for (int i = 0; i < sLayout.getChildCount(); i++) {
            View child = sLayout.getChildAt(i);
            if (child instanceof MXWebView) {
                // Setting the same params again makes the view request a new layout, which is the
                // whole effect of this loop.
                child.setLayoutParams(child.getLayoutParams());
            }
        }
    }

    /**
     * Runs action on the UI thread on the view under tag, if there is one.
     */
    private static void onWebView(final int tag, final Consumer<MXWebView> action) {
        appActivity.runOnUiThread(() -> {
            // The lookup runs inside the runnable, so a view added by an earlier posted
            // createWebView is found. A tag with no view, or one removed meanwhile, skips the
            // action.
            MXWebView webView = getWebView(tag);
            if (webView != null) {
                action.accept(webView);
            }
        });
    }

    private static MXWebView getWebView(int tag) {
        View view = sLayout.findViewWithTag(tag);
        // A view under the tag that is not an MXWebView counts as none.
        return view instanceof MXWebView ? (MXWebView) view : null;
    }
}
