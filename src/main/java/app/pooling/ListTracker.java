/*
 * Keeps an untyped list and offers disposeLast over its final entry.
 */
package app.pooling;

import androidx.appcompat.app.F_2;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

final class ListTracker {
    public ListTracker() {
    }

    private final ArrayList items = new ArrayList();

    public final void disposeLast() {
        // getLastIndex is size minus one, so an empty list gives -1 and the method returns without
        // effect.
        int index = CollectionsKt.getLastIndex(this.items);
        // Fails as soon as any entry is present.
        if (index > -1) {
            F_2.a(this.items.get(index));
            throw null;
        }
    }
}
