/*
 * Single callback that an ad has finished loading; it carries no data.
 */
package app.ad;

public interface AdLoadListener2 {
    void onAdLoaded();
}
