// Stand-in for androidx.fragment:fragment's FragmentManager (AAR-only): runs committed transactions
// on the main thread and tears its fragments down when the host is destroyed.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity host;
    private final List<Fragment> added = new ArrayList<>();

    FragmentManager(FragmentActivity host) {
        this.host = host;
        host.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                for (Fragment f : new ArrayList<>(added)) {
                    remove(f);
                }
            }
        });
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(added);
    }

    void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    void replace(int containerId, Fragment fragment) {
        for (Fragment f : new ArrayList<>(added)) {
            if (f.containerId == containerId) {
                remove(f);
            }
        }
        if (host.isDestroyed()) {
            return;
        }
        ViewGroup container = host.findViewById(containerId);
        added.add(fragment);
        fragment.attach(host, containerId, container);
    }

    void remove(Fragment fragment) {
        if (added.remove(fragment)) {
            fragment.detach();
        }
    }
}
