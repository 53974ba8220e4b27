// Stand-in for androidx.fragment:fragment's FragmentActivity (AAR-only): a ComponentActivity that
// hosts Fragments through its FragmentManager.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

public class FragmentActivity extends ComponentActivity {
    private FragmentManager fragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(this);
        }
        return fragmentManager;
    }
}
