// Stand-in for the Pangle ad SDK: the manager returned after init; not the SDK's code.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {
    String getSDKVersion();

    TTAdNative createAdNative(Context context);
}
