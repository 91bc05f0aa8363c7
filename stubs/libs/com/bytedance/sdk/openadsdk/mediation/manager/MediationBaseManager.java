// Stand-in for the Pangle ad SDK: mediation state of a loaded ad; not the SDK's code.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationBaseManager {
    boolean isReady();

    MediationAdEcpmInfo getShowEcpm();
}
