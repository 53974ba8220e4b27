// Stand-in for androidx.fragment:fragment's FragmentTransaction (AAR-only): the replace operation,
// run after commit on the main thread.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        ops.add(() -> manager.replace(containerViewId, fragment));
        return this;
    }

    public int commit() {
        List<Runnable> run = new ArrayList<>(ops);
        manager.post(() -> {
            for (Runnable op : run) op.run();
        });
        return 0;
    }
}
