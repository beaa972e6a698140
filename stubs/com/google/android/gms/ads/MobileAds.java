// Stand-in for Google Mobile Ads' MobileAds: the ads SDK is not served here, so set-up does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() { }
    public static void setRequestConfiguration(RequestConfiguration configuration) { }
    public static void initialize(Context context) { }
}
