// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

public class InterstitialAd extends Ad {
    public void show() {
        showFullScreen();
    }
}
