/*
 * Routes java.net cookie handling to the process-wide WebView cookie manager. put copies each
 * Set-Cookie or Set-Cookie2 value from a response into it, and get reads it back as one Cookie
 * header. The store passed to the constructor goes only to the superclass; these two methods
 * neither read nor write it.
 */
package org.cocos2dx.beldabex;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler backed by the WebView's cookie store, so that plain HTTP connections
 * send and keep the same cookies as the app's web pages.
 */
class WebkitCookieManagerProxy extends CookieManager {
    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        if (uri == null || responseHeaders == null) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            String key = entry.getKey();
            // Header names match case-insensitively. The null key, which HttpURLConnection uses
            // for the status line, is skipped.
            if (key != null && (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2"))) {
                for (String cookie : entry.getValue()) {
                    webkitCookieManager.setCookie(uri.toString(), cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        // requestHeaders is unused. A null uri or no stored cookie gives an empty map.
        String cookie = uri == null ? null : webkitCookieManager.getCookie(uri.toString());
        if (cookie == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }
}
