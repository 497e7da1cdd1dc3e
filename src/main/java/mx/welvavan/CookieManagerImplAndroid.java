/*
 * Wraps the WebView CookieManager for native callers. Creating an instance turns cookie acceptance
 * on and wipes every stored cookie. setCookie writes one cookie, and acceptThirdPartyCookies hands
 * the flag to MXWebView. Both report success through native callbacks. Exceptions are swallowed,
 * and in that case no callback is sent.
 */
package mx.welvavan;

import android.net.Uri;
import android.webkit.CookieManager;

import org.cocos2dx.beldabex.AppActivity;
import org.cocos2dx.beldabex.CallbackGuard;
import org.cocos2dx.beldabex.MXWebView;

@SuppressWarnings("unused")
public class CookieManagerImplAndroid {
    /**
     * Every call clears all cookies, so getting a new instance after cookies were set discards
     * them.
     */
    public static CookieManagerImplAndroid getInstance() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // removeAllCookies works asynchronously; with a null callback, completion is not
            // observed.
            cookieManager.removeAllCookies(null);
            return new CookieManagerImplAndroid();
        } catch (Exception ex) {
            return null;
        }
    }

    public void acceptThirdPartyCookies(final CallbackGuard callback, final boolean value) {
        try {
            MXWebView.setAcceptThirdPartyCookies(value);
            // Reports true as soon as MXWebView returns; an exception skips the report entirely.
            this.accept_third_party_cookies_callback(callback, true);
        } catch (Exception ex) {

        }
    }

    public void clearCookies() {
        try {
            CookieManager.getInstance().removeAllCookies(null);
            // flush writes the removal to persistent storage right away instead of waiting for the
            // WebView's own sync.
            CookieManager.getInstance().flush();
        } catch (Exception ex) {

        }
    }

    /**
     * The cookie is stored for inputUrl with the domain "." plus its host, so host h gives domain
     * ".h". Key and value are joined as "key=value" with no encoding. flush persists the cookie
     * before success is reported.
     */
    public void setCookie(final CallbackGuard callback, final String baseCookieUrl, final String inputUrl, final String key, final String value) {
        try {
            String host = Uri.parse(inputUrl).getHost();
            String domain = String.format(".%s", host);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(inputUrl, String.format("%s=%s; Domain=%s", key, value, domain));
            cookieManager.flush();

            this.set_cookie_callback(callback, true);
        } catch (Exception ex) {

        }
    }

    native void set_cookie_callback(CallbackGuard callback, boolean success);
    native void accept_third_party_cookies_callback(CallbackGuard callback, boolean success);
}
