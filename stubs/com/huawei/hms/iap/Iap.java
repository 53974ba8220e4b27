// Stand-in for Huawei IAP's entry point (com.huawei.hms:iap). There is no AppGallery or HMS Core
// here, so the client's environment check always fails: no IAP call is ever ready, so nothing can
// be bought or reported as bought.
package com.huawei.hms.iap;

import android.content.Context;

import com.huawei.hmf.tasks.CompletableTask;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        CompletableTask<Object> envCheck = new CompletableTask<>();
        envCheck.complete(null, new Exception("HMS Core IAP is not available on this device"));
        return () -> envCheck;
    }
}
