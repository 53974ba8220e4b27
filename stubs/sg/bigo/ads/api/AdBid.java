// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

public class AdBid {
    private final double price;

    public AdBid(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }
}
