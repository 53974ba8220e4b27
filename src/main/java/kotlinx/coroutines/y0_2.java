/*
 * A JobSupport subclass that passes its parent to s0 in the constructor and caches the result of
 * a1() in d, which e0() returns. l0 passes NonCancellableHolder.INSTANCE to A0, and h0 always
 * returns true.
 */
package kotlinx.coroutines;

import coroutines.NonCancellableHolder;

public class y0_2 extends JobSupport implements A_2 {

    private final boolean d;

    public y0_2(x0_2 parent) {
        super(true);
        s0(parent);
        // Computed once after s0(parent) and never recomputed, so e0() keeps the value from
        // construction.
        d = a1();
    }

    // Walks up the parent chain; true as soon as one ancestor reports e0()
    private boolean a1() {
        u_2 jobState = k0();
        // A state that is not a v_2, or a v_2 whose u() is null, ends the walk with false.
        A0_2 node = jobState instanceof v_2 ? (v_2) jobState : null;
        JobSupport jobSupport = node != null ? node.u() : null;
        while (jobSupport != null) {
            if (jobSupport.e0()) return true;

            // Each step moves to the current ancestor's own state, so the walk follows v_2 links
            // until one yields no JobSupport.
            jobState = jobSupport.k0();
            node = jobState instanceof v_2 ? (v_2) jobState : null;
            jobSupport = node != null ? node.u() : null;
        }
        return false;
    }


    @Override
    public boolean l0() {
        return A0(NonCancellableHolder.INSTANCE);
    }

    @Override
    public boolean h0() {
        return true;
    }

    @Override
    public boolean e0() {
        return d;
    }
}
