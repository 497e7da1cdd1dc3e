package org.cocos2dx.beldabex;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records what the app hands Firebase Analytics, which would otherwise send it to Google's servers.
 */
@Implements(FirebaseAnalytics.class)
public class AnalyticsRecorder {
    public static final List<String> userIds = new ArrayList<>();
    public static final List<Object[]> events = new ArrayList<>();

    @Implementation
    protected void setUserId(String id) {
        userIds.add(id);
    }

    @Implementation
    protected void logEvent(String name, Bundle params) {
        events.add(new Object[]{name, params});
    }
}
