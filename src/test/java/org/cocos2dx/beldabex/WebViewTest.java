/*
 * Robolectric tests of MXWebViewHelper, which creates MXWebView views keyed by an integer tag
 * under the activity's content view and installs their clients. The tests cover three areas:
 * loading with headers and layout, URL interception (custom schemes, tel: links, native approval),
 * and page events relayed to NativeSide. They also cover file chooser results routed through the
 * activity's onActivityResult, and pop-up windows whose PDF links are downloaded with the page's
 * cookies and opened in a viewer. They inspect the views through ShadowWebView and serve files
 * from a local HTTP server.
 */
package org.cocos2dx.beldabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The same number serves as the view tag and as the request code that the file chooser result
     * is delivered under.
     */
    private static final int TAG = 5;
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = AppActivityTest.launch(null, null).get();
        NativeSide.reset();
    }

    private MXWebView viewUnderTag() {
        // The int is boxed to an Integer tag, and the first view with that tag found under the
        // content view is returned, or null when there is none; the pop-up test relies on it
        // finding the pop-up while one is open.
        return (MXWebView) activity.findViewById(android.R.id.content).findViewWithTag(TAG);
    }

    @Test
    public void createLoadEventsAndRemove() throws Exception {
        // The setup runs through the GL-thread helper, the way the native side would call these
        // methods.
        AppActivityTest.onGLThread(activity, () -> {
            MXWebViewHelper.createWebView(TAG);
            MXWebViewHelper.addHTTPHeader(TAG, "User-Agent", "Game/1");
            MXWebViewHelper.addHTTPHeader(TAG, "X-Session", "s1");
            MXWebViewHelper.loadUrl(TAG, "https://bank.test/home");
            MXWebViewHelper.setWebViewRect(TAG, 10, 20, 300, 400);
            MXWebViewHelper.addJavascriptInterfaceScheme(TAG, "mxapp");
        });
        MXWebView view = viewUnderTag();
        assertTrue(MXWebViewHelper.hasWebviews());
        ShadowWebView shadow = shadowOf((WebView) view);
        assertEquals("https://bank.test/home", shadow.getLastLoadedUrl());
        assertEquals("s1", shadow.getLastAdditionalHttpHeaders().get("X-Session"));
        // User-Agent is not sent as a request header; it is put in front of the WebView's own user
        // agent, joined by a space.
        assertFalse(shadow.getLastAdditionalHttpHeaders().containsKey("User-Agent"));
        assertTrue(view.getSettings().getUserAgentString().startsWith("Game/1 "));
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The rect becomes the left and top margins plus the width and height of the view's layout
        // params.
        assertArrayEquals(new int[]{10, 20, 300, 400}, new int[]{rect.leftMargin, rect.topMargin, rect.width, rect.height});

        WebViewClient client = shadow.getWebViewClient();
        // A URL in the registered "mxapp" scheme is intercepted and later reported through
        // onJsCallback.
        assertTrue(client.shouldOverrideUrlLoading(view, "mxapp://pay?amount=5"));
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5550101"));
        // A tel: link is intercepted and handed to the system as an activity intent carrying the
        // same URI.
        assertEquals("tel:5550101", shadowOf(activity).getNextStartedActivity().getData().toString());
        // Without a native answer set, the native side does not approve, so an ordinary URL is
        // intercepted.
        assertTrue("blocked by the native side", client.shouldOverrideUrlLoading(view, "https://evil.test/"));
        NativeSide.setAnswer("MXWebViewHelper.shouldStartLoading", true);
        // Once the native side approves, the WebView is left to load the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://bank.test/next"));
        client.onPageFinished(view, "https://bank.test/next");
        client.onReceivedError(view, -2, "no host", "https://down.test/");
        shadow.getWebChromeClient().onReceivedTitle(view, "Accounts");
        // An empty task on the GL thread waits for that thread to get past the events queued
        // above, so they are recorded before they are read.
        AppActivityTest.onGLThread(activity, () -> { });
        assertEquals("mxapp://pay?amount=5", AppActivityTest.argsOf("MXWebViewHelper.onJsCallback").get(1));
        // The first argument of each relayed event is the view's tag; the second carries the URL
        // or title.
        assertEquals(TAG, AppActivityTest.argsOf("MXWebViewHelper.didFinishLoading").get(0));
        assertEquals("https://down.test/", AppActivityTest.argsOf("MXWebViewHelper.didFailLoading").get(1));
        assertEquals("Accounts", AppActivityTest.argsOf("MXWebViewHelper.didReceiveTitle").get(1));

        MXWebViewHelper.removeWebView(TAG);
        // Removing the tag takes the view out of the layout and leaves no web views registered.
        assertNull(viewUnderTag());
        assertFalse(MXWebViewHelper.hasWebviews());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        MXWebViewHelper.createWebView(TAG);
        MXWebView view = viewUnderTag();
        // One-element arrays let the chooser callback lambdas record what they receive.
        Uri[][] chosen = new Uri[1][];
        boolean[] answered = new boolean[1];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            // A single empty accept type asks for no particular type, and the helper then offers
            // its own list of five MIME types.
            @Override public String[] getAcceptTypes() { return new String[]{""}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(); }
        };
        shadowOf((WebView) view).getWebChromeClient().onShowFileChooser(view, uris -> {
            chosen[0] = uris;
            answered[0] = true;
        }, params);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals(5, chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri a = Uri.parse("content://docs/a.png");
        Uri b = Uri.parse("content://docs/b.png");
        Intent result = new Intent();
        result.setClipData(new android.content.ClipData("files", new String[]{"image/png"}, new android.content.ClipData.Item(a)));
        // Two ClipData items must reach the page as one Uri array in the same order.
        result.getClipData().addItem(new android.content.ClipData.Item(b));
        activity.onActivityResult(TAG, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{a, b}, chosen[0]);

        answered[0] = false;
        // Delivering the same result again, with no chooser pending, must not call the callback a
        // second time.
        activity.onActivityResult(TAG, Activity.RESULT_OK, result);
        assertFalse("one answer per chooser", answered[0]);

        shadowOf((WebView) view).getWebChromeClient().onShowFileChooser(view, uris -> {
            chosen[0] = uris;
            answered[0] = true;
        }, params);
        // A cancelled result with no data still answers the chooser, with null.
        activity.onActivityResult(TAG, Activity.RESULT_CANCELED, null);
        assertTrue("a cancelled chooser is answered", answered[0]);
        assertNull(chosen[0]);
    }

    @Test
    public void popupPdfLinkDownloadsWithThePageCookiesAndOpensAViewer() throws Exception {
        byte[] pdf = "%PDF-1.4 statement".getBytes(StandardCharsets.US_ASCII);
        String[] cookieSent = new String[1];
        // Port 0 on the loopback address lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("missing.pdf")) {
                // A missing file gets 404 with no body (length -1), so the failure path can be
                // tested.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The Cookie header is kept to check that the download carried the page's cookies.
            cookieSent[0] = exchange.getRequestHeaders().getFirst("Cookie");
            exchange.getResponseHeaders().add("Set-Cookie", "seen=1");
            exchange.sendResponseHeaders(200, pdf.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pdf);
            }
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            // A session cookie is set for the server's origin, so the download is expected to send
            // it.
            CookieManager.getInstance().setCookie(base, "session=s1");
            MXWebViewHelper.createWebView(TAG);
            MXWebView opener = viewUnderTag();

            // The message carries a WebViewTransport, as WebView does when a page opens a new
            // window; onCreateWindow is called with isDialog false and a user gesture.
            Message open = Message.obtain(new Handler(Looper.getMainLooper()), 0, opener.new WebViewTransport());
            assertTrue(shadowOf((WebView) opener).getWebChromeClient().onCreateWindow(opener, false, true, open));
            // While the pop-up exists, the tag lookup finds it instead of the opener.
            MXWebView popup = viewUnderTag();
            assertTrue(popup != opener);

            NativeSide.setAnswer("MXWebViewHelper.shouldStartLoading", true);
            // Even with native approval, the PDF link is intercepted and downloaded rather than
            // loaded in the pop-up.
            assertTrue(shadowOf((WebView) popup).getWebViewClient().shouldOverrideUrlLoading(popup, base + "/docs/statement.pdf"));
            // After the download, the pop-up is gone and the tag leads back to the opener.
            assertSame(opener, viewUnderTag());
            assertEquals("session=s1", cookieSent[0]);
            // The Set-Cookie from the response is stored back in the WebView cookie jar.
            assertTrue(CookieManager.getInstance().getCookie(base + "/docs/statement.pdf").contains("seen=1"));
            // The PDF is saved as tmp.pdf in the app's external "tmp" files directory, byte for
            // byte.
            assertArrayEquals(pdf, Files.readAllBytes(new File(activity.getExternalFilesDir("tmp"), "tmp.pdf").toPath()));
            // The started activity wraps the viewer intent in EXTRA_INTENT, and the viewer gets a
            // content URI from the app's file provider authority.
            Intent viewer = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/pdf", viewer.getType());
            assertEquals("org.cocos2dx.beldabex.provider", viewer.getData().getAuthority());

            // A download that fails with 404 returns false, so the opener loads the URL itself.
            assertFalse("a failed download is left to the page", shadowOf((WebView) opener).getWebViewClient().shouldOverrideUrlLoading(opener, base + "/docs/missing.pdf"));
            assertNull("and opens no viewer", shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }
}
