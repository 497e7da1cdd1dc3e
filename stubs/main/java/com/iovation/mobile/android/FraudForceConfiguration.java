/*
 * Stand-in for the fraud-detection SDK's configuration (com.iovation.mobile.android), which no
 * package registry serves. It holds what the app sets and nothing more.
 */
package com.iovation.mobile.android;

public final class FraudForceConfiguration {
    final String subscriberKey;
    final boolean networkCalls;

    private FraudForceConfiguration(Builder builder) {
        subscriberKey = builder.subscriberKey;
        networkCalls = builder.networkCalls;
    }

    public static final class Builder {
        private String subscriberKey = "";
        private boolean networkCalls = true;

        public Builder subscriberKey(String key) {
            subscriberKey = key;
            return this;
        }

        public Builder enableNetworkCalls(boolean enabled) {
            networkCalls = enabled;
            return this;
        }

        public FraudForceConfiguration build() {
            return new FraudForceConfiguration(this);
        }
    }
}
