// Stand-in for Huawei IAP's entry point (com.huawei.hms:iap). There is no AppGallery or HMS Core
// here, so the client's environment check always fails: no IAP call is ever ready, so nothing can
// be bought or reported as bought.
package com.huawei.hms.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return () -> new FailedTask(new Exception("HMS Core IAP is not available on this device"));
    }

    private static final class FailedTask extends Task<Object> {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Exception exception;

        FailedTask(Exception exception) {
            this.exception = exception;
        }

        @Override
        public Task<Object> addOnSuccessListener(OnSuccessListener<Object> listener) {
            return this;
        }

        @Override
        public Task<Object> addOnFailureListener(OnFailureListener listener) {
            mainHandler.post(() -> listener.onFailure(exception));
            return this;
        }
    }
}
