/*
 * Re-exposes two generated resource ids from R as public int constants of this class.
 */
package app.pooling;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

public abstract class ViewTags {
    public static final int is_pooling_container_tag = R.id.is_pooling_container_tag;
    public static final int pooling_container_listener_holder_tag = R.id.pooling_container_listener_holder_tag;
}
