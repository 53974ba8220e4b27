// Stand-in for the Yandex Mobile Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.yandex.mobile.ads.common;

public class ImpressionData {
}
