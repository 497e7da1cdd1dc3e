/*
 * Stand-in for the API protection SDK (com.apiguard3), which no package registry serves. It reads
 * the app's certificate resource, signs requests with the API key (HMAC-SHA256 of method, URL and
 * body) and keeps the token that responses hand back; it makes no network calls.
 */
package com.apiguard3;

import android.app.Application;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signatures are produced only after an initialize whose certificate check passed, since a failure
 * clears the key and later calls return an empty map. The token sent back is the last
 * X-APIGuard-Token value seen in a response, with the header name matched regardless of case and a
 * multi-valued header joined with ", ".
 */
public final class APIGuard {
    public static final String SIGNATURE_HEADER = "X-APIGuard-Signature";
    public static final String TOKEN_HEADER = "X-APIGuard-Token";

    private static final APIGuard INSTANCE = new APIGuard();
    private String apiKey;
    private String token;

    public interface InitializationCallback {
        void onInitializationSuccess();

        void onInitializationFailure(String reason);

        void checkCertificates(List<Certificate> x509Certificates, String apiKey) throws IOException;

        void log(String message);
    }

    public static APIGuard getSharedInstance() {
        return INSTANCE;
    }

    public void initialize(Application application, InitializationCallback callback, int certificateResource, String key) {
        List<Certificate> certificates;
        try (InputStream in = application.getResources().openRawResource(certificateResource)) {
            certificates = new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(in));
            callback.checkCertificates(certificates, key);
        } catch (Resources.NotFoundException | IOException | GeneralSecurityException e) {
            apiKey = null;
            callback.onInitializationFailure("certificate resource " + certificateResource + ": " + e.getMessage());
            return;
        }
        apiKey = key;
        callback.log("initialized with " + certificates.size() + " certificate(s)");
        callback.onInitializationSuccess();
    }

    public Map<String, String> generateHeaders(String url, String method, byte[] body, Object handler) {
        Map<String, String> headers = new HashMap<>();
        if (apiKey == null) {
            return headers;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((method + " " + url + "\n").getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                mac.update(body);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal()) {
                hex.append(String.format("%02x", b));
            }
            headers.put(SIGNATURE_HEADER, hex.toString());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (token != null) {
            headers.put(TOKEN_HEADER, token);
        }
        return headers;
    }

    public Map<String, String> getRequestHeaders(String url, Object handler) {
        return generateHeaders(url, "GET", null, handler);
    }

    public void analyzeResponse(String url, Map<String, List<String>> headers, byte[] body, int responseCode) {
        Map<String, String> joined = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            joined.put(entry.getKey(), String.join(", ", entry.getValue()));
        }
        parseResponseHeaders(joined);
    }

    public void parseResponseHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (TOKEN_HEADER.equalsIgnoreCase(entry.getKey())) {
                token = entry.getValue();
            }
        }
    }
}
