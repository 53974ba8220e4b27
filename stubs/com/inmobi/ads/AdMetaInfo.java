// Stand-in for the InMobi SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.inmobi.ads;

public class AdMetaInfo {
}
