// Stand-in for Google Mobile Ads (play-services-ads, an AAR) (not on Maven Central): only the members this app calls.
package com.google.android.gms.ads;

/** The stand-in's native ads carry no media: no main image. */
public class MediaContent {
}
