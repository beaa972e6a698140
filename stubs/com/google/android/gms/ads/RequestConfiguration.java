// Stand-in for Google Mobile Ads' RequestConfiguration: the ads SDK is not served here, and with
// no ads fetched the test-device list has no use, so it is not kept.
package com.google.android.gms.ads;

import java.util.List;

public final class RequestConfiguration {
    private RequestConfiguration() { }

    public static final class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) { return this; }
        public RequestConfiguration build() { return new RequestConfiguration(); }
    }
}
