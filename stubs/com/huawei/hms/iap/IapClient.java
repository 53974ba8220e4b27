// Stand-in for Huawei IAP's IapClient (com.huawei.hms:iap).
package com.huawei.hms.iap;

import com.huawei.hmf.tasks.Task;

public interface IapClient {
    Task<Object> isEnvReady();
}
