/*
 * Drives the request-signing plugin and reads what it hands the native bridge. After initPlugin
 * with a key and a certificate path, each header request sends a JSON object to
 * get_headers_callback. The signature in that object must equal an HMAC-SHA256 of the method, the
 * URL and a newline, and the token field carries the last token read from a response. When the
 * certificate cannot be found, headers are still sent, but with no signature.
 */
package org.cocos2dx.beldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nativeside.NativeSide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiGuardTest {

    /**
     * Computes the expected signature on its own: HMAC-SHA256 of the UTF-8 text under the UTF-8
     * key, as lowercase hex. "%02x" writes two digits for each byte, so a byte of 0x0a becomes
     * "0a" and the string is always 64 characters long.
     */
    private static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The headers JSON is the second argument of the most recent get_headers_callback call, so
     * each check reads only the latest request.
     */
    private static JSONObject lastHeaders() throws Exception {
        List<NativeSide.Call> calls = NativeSide.calls("MXApiguard.get_headers_callback");
        return new JSONObject((String) calls.get(calls.size() - 1).args.get(1));
    }

    @Test
    public void initThenHeadersReachNativeSide() throws Exception {
        AppActivityTest.launch(null, null);
        MXApiguard guard = MXApiguard.getInstance();
        guard.initPlugin("key-123", "res/raw/apiguard_certificate.pem");

        // generateAPIGuardHeaders signs as POST, while getRequestHeaders below signs as GET, as
        // the two expected strings show.
        guard.generateAPIGuardHeaders("https://api.test/accounts", null);
        assertEquals(hmac("key-123", "POST https://api.test/accounts\n"), lastHeaders().getString("X-APIGuard-Signature"));

        HashMap<String, List<String>> response = new HashMap<>();
        response.put("X-APIGuard-Token", List.of("t-9"));
        // parseResponseHeaders keeps the response's token so that the next request carries it.
        guard.parseResponseHeaders("https://api.test/accounts", response, "{}", 200);
        guard.getRequestHeaders("https://api.test/cards", null);
        JSONObject headers = lastHeaders();
        assertEquals(hmac("key-123", "GET https://api.test/cards\n"), headers.getString("X-APIGuard-Signature"));
        assertEquals("t-9", headers.getString("X-APIGuard-Token"));

        // Reusing the map with a newer token checks that analyzeResponse also replaces the stored
        // token, so t-10 replaces t-9.
        response.put("X-APIGuard-Token", List.of("t-10"));
        guard.analyzeResponse("https://api.test/cards", response, "{}", 200);
        guard.getRequestHeaders("https://api.test/cards", null);
        assertEquals("t-10", lastHeaders().getString("X-APIGuard-Token"));
    }

    @Test
    public void missingCertificateLeavesRequestsUnsigned() throws Exception {
        AppActivityTest.launch(null, null);
        // Reset after launch, so lastHeaders can only see the call made in this test.
        NativeSide.reset();
        MXApiguard guard = MXApiguard.getInstance();
        // A certificate path that does not exist still yields headers, but they lack the signature
        // field.
        guard.initPlugin("other-key", "res/raw/no_such_certificate.pem");
        guard.generateAPIGuardHeaders("https://api.test/accounts", null);
        assertFalse(lastHeaders().has("X-APIGuard-Signature"));
    }
}
