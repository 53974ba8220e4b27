// Stand-in for the TradPlus SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.tradplus.ads.base.bean;

public class TPAdInfo {
    public String adSourceName;
    public String adSourceId;
    public String true_adunit_id;
}
