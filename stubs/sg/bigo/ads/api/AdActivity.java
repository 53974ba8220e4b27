// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

import android.app.Activity;

public class AdActivity extends Activity {
}
