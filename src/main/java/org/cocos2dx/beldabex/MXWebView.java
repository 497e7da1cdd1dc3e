/*
 * Wraps an Android WebView for a Cocos2d-x game and reports page events to MXWebViewHelper, keyed
 * by this view's tag. The view client checks each navigation in turn. URLs whose scheme is
 * registered go to the helper on the GL thread. tel, sms, geo and Google Maps links open outside
 * apps, and newwindow.aspx links are rewritten. Any other URL blocks the UI thread while the GL
 * thread decides, with a PDF download-and-view as the fallback. The chrome client reports titles,
 * asks the activity for location permission, swaps in popup views under the opener's tag and runs
 * the file chooser, whose result returns through handleActivityResult.
 */
package org.cocos2dx.beldabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MXWebView extends WebView {

    private static final String TAG = "MXWebViewHelper";

    private static final int SELECT_FILE = 1;
    /**
     * Static and read only in the constructor, so a change applies to views built afterwards, not
     * to existing ones.
     */
    private static boolean acceptThirdPartyCookie = true;
    /**
     * Identifies this view in every MXWebViewHelper callback and is also passed as the request
     * code when the file chooser starts.
     */
    private int mViewTag;
    private String mJSScheme;
    /**
     * Maps each header name to every value added for it; getAllHeaders joins them for each load.
     */
    private Map<String, List<String>> httpHeaders;
    /**
     * The URL schemes intercepted in cocosShouldOverrideUrlLoading; a match is sent to the helper
     * as a JS callback instead of being loaded.
     */
    private ArrayList<String> mJSSchemes;
    /**
     * Ensures a User-Agent header is merged into the settings only on the first load that carries
     * one.
     */
    private boolean setUserAgent = true;
    /**
     * Set only on popup views; loadPdfUrl puts this opener back in the helper when a popup turns
     * out to be a PDF link.
     */
    private MXWebView parentWebView = null;
    /**
     * Kept as a field so handleActivityResult can reach the chooser's pending callback.
     */
    private MXWebChromeClient mWebChromeClient = null;

    public static void setAcceptThirdPartyCookies(boolean enabled) {
        acceptThirdPartyCookie = enabled;
    }

    public void setParentWebView(MXWebView parentWebView) {
        this.parentWebView = parentWebView;
    }

    public void setJavascriptInterfaceScheme(String scheme) {
        // Null is stored as an empty string.
        this.mJSScheme = (scheme != null ? scheme : "");
    }

    public void addJavascriptInterfaceScheme(String scheme) {
        // Null becomes an empty string and duplicates are kept, so a scheme added twice needs two
        // removals.
        mJSSchemes.add(scheme != null ? scheme : "");
    }

    /**
     * Removes only the first matching entry; null is ignored.
     */
    public void removeJavascriptInterfaceScheme(String scheme) {
        if (scheme != null) {
            int index = mJSSchemes.indexOf(scheme);
            if (index >= 0) {
                mJSSchemes.remove(index);
            }
        }
    }

    /**
     * Configures settings, cookies and both clients; multiple-window support is enabled so that
     * window.open reaches onCreateWindow.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public MXWebView(Context context, int viewTag) {
        super(context);
        mViewTag = viewTag;
        mJSScheme = "";
        httpHeaders = new HashMap<>();
        mJSSchemes = new ArrayList<>();

        // Take focus so that key events reach the web view
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        // This switch is static on WebView and so affects every web view in the process, not just
        // this one.
        setWebContentsDebuggingEnabled(false);

        this.getSettings().setSupportZoom(false);
        this.getSettings().setAllowFileAccess(false);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setSupportMultipleWindows(true);// support multi windows
        this.getSettings().setGeolocationEnabled(true);

        // CookieManager is a process-wide singleton, so turning cookies on here enables them for
        // all web views.
        CookieManager cookieManager = CookieManager.getInstance();
        if (!cookieManager.acceptCookie()) {
            cookieManager.setAcceptCookie(true);
        }
        // Unlike the global cookie switch, the third-party setting is made per view.
        cookieManager.setAcceptThirdPartyCookies(this, acceptThirdPartyCookie);
        Log.d("WebView", "AcceptThirdPartyCookies: " + acceptThirdPartyCookie);

        try {
            // Remove the legacy search box bridge through reflection, where the API level allows it
            Method methodRemoveJavascriptInterface = this.getClass().getMethod("removeJavascriptInterface", new Class[]{String.class});
            methodRemoveJavascriptInterface.invoke(this, "searchBoxJavaBridge_");
        } catch (Exception ex) {
            Log.d(TAG, "This API level does not support `removeJavascriptInterface`");
        }

        // Stored before it is installed so activity results can be forwarded to the same instance.
        this.mWebChromeClient = new MXWebChromeClient();
        this.setWebViewClient(new MXWebViewClient());
        this.setWebChromeClient(this.mWebChromeClient);
    }

    public MXWebView(Context context) {
        // Views built this way carry tag -1.
        this(context, -1);
    }

    public int getViewTag() {
        return mViewTag;
    }

    public String getJSScheme() {
        return mJSScheme;
    }

    public void setJSScheme(String scheme) {
        // Unlike setJavascriptInterfaceScheme, a null is stored as given.
        mJSScheme = scheme;
    }

    /**
     * Returns the live list, so changes made by the caller change which schemes are intercepted.
     */
    public ArrayList<String> getJSSchemes() {
        return mJSSchemes;
    }

    /**
     * Refills the existing list rather than replacing it, so references handed out by getJSSchemes
     * stay current.
     */
    public void setJSSchemes(ArrayList<String> schemes) {
        mJSSchemes.clear();
        for (String scheme : schemes) {
            mJSSchemes.add(scheme);
        }
    }

    class MXWebChromeClient extends WebChromeClient {
        private ValueCallback<Uri[]> mFilePathCallback = null;

        @Override
        public void onReceivedTitle(WebView view, final String title) {
            super.onReceivedTitle(view, title);
            Log.d("WebView", String.format("onReceivedTitle Title: %s", title));
            // Called on the thread WebView uses for callbacks, not posted to the GL thread like
            // the page events.
            MXWebViewHelper._didReceiveTitle(mViewTag, title);
        }

        // 设置地理位置权限
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Log.d("WebView", "geolocation permission");
            try {
                // Assumes the global context is an AppActivity. If the cast or request throws, the
                // exception is swallowed and the prompt never gets an answer. The grant is passed
                // with retain=false, so it is not remembered.
                AppActivity activity = (AppActivity) AppActivity.getContext();
                activity.requestLocationPermission(aBoolean -> {
                    callback.invoke(origin, aBoolean, false);
                });
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.d("Webview", message + " -- From line " + lineNumber + " of " + sourceID);
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @SuppressLint("LogConditional")
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks the message handled, so WebView does not log it itself.
            Log.d("Webview", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            return true;
        }

        /**
         * The popup inherits the opener's tag and replaces it in the helper. It then goes back
         * through the transport message, and returning true tells WebView that a window was
         * created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.d("WebView", "onCreateWindow");
            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
            MXWebView openerWebView = (MXWebView) view;
            MXWebView popupWebView = new MXWebView(activity, openerWebView.getViewTag());
            popupWebView.setParentWebView(openerWebView);
            MXWebViewHelper.replaceWebView(popupWebView, openerWebView.getViewTag());
            WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
            webViewTransport.setWebView(popupWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Only one callback is held; a second chooser before a result overwrites the first.
            // Returning true obliges the code to answer it later, which handleActivityResult does.
            mFilePathCallback = filePathCallback;

            String[] validTypes = getValidFileTypes(fileChooserParams);
            boolean multiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
            Intent intent = fileChooserParams.createIntent();
            // The wildcard type admits any file; the EXTRA_MIME_TYPES list set next narrows what
            // the picker offers.
            intent.setType("*/*"); // so that we can select any files

            intent.putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypes(validTypes));
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);

            // Replaces the action from createIntent with GET_CONTENT, limited to openable content.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            MXWebViewHelper.appActivity.startActivityForResult(intent, mViewTag);

            return true;
        }

        private String[] getMimeTypes(String[] formats) {
            String[] defaultMime = {"image/*", "video/*", "audio/*", "text/*", "application/*"};
            // An accept list of [""] yields the five wildcard defaults, while ["image/png"] is
            // passed through unchanged.
            return arrayEmpty(formats) ? defaultMime : formats;
        }


        private boolean arrayEmpty(String[] arr) {
            // Counts a one-element array holding an empty string as empty, since a file input with
            // no accept attribute can report it that way.
            return arr.length == 0 || (arr.length == 1 && arr[0].length() == 0);
        }

        /**
         * requestCode is ignored. A cancel or missing intent answers null, and clearing the
         * callback afterwards makes any later result a no-op.
         */
        private void handleActivityResult(int requestCode, int resultCode, Intent intent) {
            if (mFilePathCallback == null) {
                return;
            }

            if (resultCode == Activity.RESULT_OK && intent != null) {
                Uri[] paths = getSelectedFiles(intent);
                mFilePathCallback.onReceiveValue(paths);
            } else {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = null;
        }

        private Uri[] getSelectedFiles(Intent data) {
            // we have one file selected
            if (data.getData() != null) {
                return WebChromeClient.FileChooserParams.parseResult(Activity.RESULT_OK, data);
            }
            // we have multiple files selected
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                Uri[] results = new Uri[count];
                for (int i = 0; i < count; i++) {
                    results[i] = data.getClipData().getItemAt(i).getUri();
                }
                return results;
            }
            Log.d(TAG, "getSelectedFiles: no files");
            // Null reaches the page as no selection.
            return null;
        }

        private String[] getValidFileTypes(FileChooserParams fileChooserParams) {
            // Returned as the page gave them, without filtering or conversion.
            return fileChooserParams.getAcceptTypes();
        }
    }

    class MXWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return cocosShouldOverrideUrlLoading(view, url);
        }

        /**
         * This method could be triggered when Js call window.location or location.href in this WebView
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share one routine; returning true stops WebView from loading the URL
            // itself.
            return cocosShouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        private boolean cocosShouldOverrideUrlLoading(final WebView view, String url) {
            Cocos2dxActivity activity = (Cocos2dxActivity) getContext();

            try {
                // A malformed URL makes URI.create throw. A relative URL has a null scheme, so the
                // equalsIgnoreCase calls below throw too. Either way the catch logs it and the URL
                // goes on to the GL-thread check.
                URI uri = URI.create(url);
                if (uri != null && mJSSchemes.contains(uri.getScheme())) {
                    final String urlStr = url;
                    // Posted without waiting, so the navigation is cancelled at once and the
                    // callback runs later on the GL thread.
                    activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("WebView", String.format("shouldOverrideUrlLoading JSScheme for URL: %s", urlStr));
                            MXWebViewHelper._onJsCallback(mViewTag, urlStr);
                        }
                    });

                    return true;
                }

                // If no app handles the intent, startActivity throws; the catch then lets the URL
                // fall through to the GL-thread check.
                if (uri.getScheme().equalsIgnoreCase("tel") || uri.getScheme().equalsIgnoreCase("sms") || (uri.getHost() != null && uri.getHost().equalsIgnoreCase("maps.google.com"))) {
                    Log.d("WebView", String.format("shouldOverrideUrlLoading for URL: %s", url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);

                    return true;
                }

                if (uri.getScheme().equalsIgnoreCase("geo")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);

                    return true;
                }

                // Rewrite newwindow.aspx links to the target given in their url= parameter
                if (uri.getScheme().equalsIgnoreCase("https") && Pattern.matches("^https.*newwindow\\.aspx.*", url)) {
                    int urlPos = url.indexOf("url=");
                    if (-1 != urlPos) {
                        urlPos += 4;
                        int ampPos = url.indexOf("&", urlPos);
                        if (-1 == ampPos) {
                            ampPos = url.length();
                        }

                        String newUrl = String.format("%s://%s/%s", uri.getScheme(), uri.getHost(), url.substring(urlPos, ampPos));
                        Log.d("WebView", String.format("shouldOverrideUrlLoading Switch URL from %s to %s", url, newUrl));
                        url = newUrl;
                        view.loadUrl(newUrl);

                        return true;
                    }
                }
            } catch (Exception ex) {
                Log.d("WebView", String.format("shouldOverrideUrlLoading called: %s", ex.toString()));
            }

            // The one-element array lets the GL-thread worker write its answer back across
            // threads. It starts at true, so if the wait is interrupted before an answer arrives,
            // the navigation is blocked.
            boolean[] returnValue = new boolean[1];
            returnValue[0] = true;

            CountDownLatch latch = new CountDownLatch(1);
            activity.runOnGLThread(new ShouldStartLoadingWorker(latch, returnValue, mViewTag, url));

            try {
                // Blocks the calling UI thread until the latch reaches zero, so the worker must
                // count it down or this call never returns.
                latch.await();

                Log.d("WebView", String.format("shouldOverrideUrlLoading URL: %s", url));
                Log.d("WebView", "shouldOverrideUrlLoading return value[0]: " + returnValue[0]);
            } catch (InterruptedException ex) {
                Log.d("WebView", "'shouldOverrideUrlLoading' failed");
            }

            // A PDF is checked for only when the GL side allows the load. A handled PDF then
            // returns true so the page does not open it, and any other URL returns false and loads
            // normally.
            if (!returnValue[0]) {
                returnValue[0] = loadPdfUrl(url);
            }

            return returnValue[0];
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ((Cocos2dxActivity) getContext()).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("WebView", "Finished page: " + url);
                    MXWebViewHelper._didFinishLoading(mViewTag, url);
                }
            });
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Log.d("WebView", "OnPageStarted");
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handler cancels the load. The failure is then posted to the UI thread
            // and reported with the view's current URL, which may not be the resource that failed.
            super.onReceivedSslError(view, handler, error);
            view.post(new Runnable() {
                public void run() {
                    Log.d("WebView", "SSL ERROR");
                    MXWebViewHelper._didFailLoading(mViewTag, view.getUrl());
                }
            });
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            final Cocos2dxActivity activity = (Cocos2dxActivity) getContext();
            // The error code and description are only logged; the helper receives just the tag and
            // failing URL.
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("WebView", String.format("Received Error code %d for url %s", errorCode, failingUrl));
                    MXWebViewHelper._didFailLoading(mViewTag, failingUrl);
                }
            });
        }
    }

    public void addHTTPHeader(String header, String val) {
        // Values build up per name and duplicates are kept; each load sends them joined.
        if (!httpHeaders.containsKey(header)) {
            //multiple values can be sent for every single header
            httpHeaders.put(header, new ArrayList<String>());
        }
        httpHeaders.get(header).add(val);
    }

    /**
     * Collects the added request headers, joining the values of each header with commas.
     */
    private Map<String, String> getAllHeaders() {
        Map<String, String> allHeaders = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> entry : this.httpHeaders.entrySet()) {
            // The flag keeps the comma off the first value: ["a","b","c"] gives "a,b,c", and a
            // header with no values gives "".
            boolean first = true;
            String values = "";
            for (String value: entry.getValue()) {
                if (first) {
                    values += value;
                    first = false;
                } else {
                    values += "," + value;
                }
            }
            allHeaders.put(entry.getKey(), values);
        }

        return allHeaders;
    }

    public void loadUrl(String url) {
        this.loadUrl(url, this.getAllHeaders());
    }

    public void loadUrl(String url, Map<String, String> headers) {
        Log.d("WebView", String.format("Loading URL: %s", url));
        // Writes into the caller's map, so it must be mutable, and stored headers replace caller
        // values of the same name.
        headers.putAll(this.getAllHeaders());
        // A header "Game/1" on a default agent "Mozilla/5.0 ..." gives "Game/1 Mozilla/5.0 ...".
        // It is applied on the first such load only, later User-Agent values are dropped, and the
        // header is never sent as given.
        if (headers.containsKey("User-Agent")) {
            if (this.setUserAgent) {
                this.setUserAgent = false;
                String userAgent = String.format("%s %s", headers.get("User-Agent"), this.getSettings().getUserAgentString());
                this.getSettings().setUserAgentString(userAgent);
            }
            headers.remove("User-Agent");
        }
        super.loadUrl(url, headers);
    }

    public boolean loadPdfUrl(String urlString) {
        Context context = Cocos2dxActivity.getContext();
        Cocos2dxActivity activity = (Cocos2dxActivity) context;
        boolean isPdf = false;

        try {
            if (Pattern.matches(".*\\.(pdf|PDF).*", urlString)) {
                // A popup that led to a PDF gives its tag back to the opener so the helper shows
                // the page that was open before.
                if (this.parentWebView != null) {
                    MXWebViewHelper.replaceWebView(this.parentWebView, this.mViewTag);
                }

                File outputFile;
                File outputDir = context.getExternalFilesDir("tmp");
                // The same file name is reused, so each PDF overwrites the previous one.
                outputFile = new File(outputDir, "tmp.pdf");
                Log.d("WebView", "We have a PDF URL that needs to be downloaded");
                final boolean[] returnValue = new boolean[1];
                returnValue[0] = false;
                final CountDownLatch latch = new CountDownLatch(1);
                activity.runOnGLThread(new DownloadFile(latch, returnValue, urlString, outputFile.getPath()));

                // Needs a FileProvider with authority packageName + ".provider" that covers the
                // tmp directory. If it is missing this throws, the method returns false, and the
                // download keeps running in the background.
                Uri outputFileUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider", outputFile);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(outputFileUri, "application/pdf");
                viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent intent = Intent.createChooser(viewIntent, "Display PDF Reader");
                // The chooser is built while the download runs. The wait makes sure the file is
                // written before a viewer opens it; a failed download opens none and lets the page
                // load the link.
                latch.await();
                // A failed download throws into the catch below, so false is returned and the page
                // loads the link itself.
                if (!returnValue[0]) {
                    throw new IOException("PDF download failed");
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // If starting the chooser fails, the package on the inner intent is cleared
                    // and it is tried once more; a second failure is caught and the method returns
                    // false.
                    viewIntent.setPackage(null);
                    context.startActivity(intent);
                }
                isPdf = true;
            }
        } catch (Exception ex) {
            Log.d("WebView", String.format("handle_pdf_url failed: %s", ex.toString()));
        }

        return isPdf;
    }

    public void setScalesPageToFit(boolean scalesPageToFit) {
        // Only zoom support is toggled; viewport or overview settings are not changed.
        this.getSettings().setSupportZoom(scalesPageToFit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history first, then goes to the GL surface; either way the key
        // counts as consumed and WebView does not handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack()) {
                goBack();
            } else if (this.getContext() != null && this.getContext() instanceof Cocos2dxActivity) {
                Cocos2dxActivity activity = (Cocos2dxActivity) this.getContext();

                // We have to send the back button press event to the Cocos2dxGLSurfaceView class to handle it
                return activity.getGLSurfaceView().onKeyDown(keyCode, event);
            } else {
                Log.w("Webview", "Unhandled back button press");
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Each touch calls markTime on the activity before normal handling; the cast throws if the
        // global context is not an AppActivity.
        AppActivity activity = (AppActivity) AppActivity.getContext();
        activity.markTime();

        return super.onTouchEvent(event);
    }

    public void setWebViewRect(int left, int top, int maxWidth, int maxHeight) {
        // The WRAP_CONTENT sizes are replaced right away by explicit ones: (10, 20, 300, 400)
        // places a 300 by 400 view 10 pixels from the left and 20 from the top of a FrameLayout
        // parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.width = maxWidth;
        layoutParams.height = maxHeight;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        this.setLayoutParams(layoutParams);
    }

    /**
     * The request code is passed along but the chooser ignores it, so the result answers whichever
     * callback is pending.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser may return no intent; its callback is still answered.
        mWebChromeClient.handleActivityResult(requestCode, resultCode, data);
    }

    public void reloadCookies() {
    }
}
