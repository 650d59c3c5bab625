/*
 * Runs kinds 1 and 2: g makes a new instance through q with p1 as input and runs its s with hv1.a.
 * Kind 1 empties owner.b, gives the old value to a new i7 passed to ep0.D, and tries to put the
 * result into the empty slot. Kind 2 compares the a values of two gs objects.
 */
package unnamed;

/**
 * Suspend lambdas grouped by {@code kind}: 0 stores auth tokens, 1 launches a job into the owner's
 * slot, 2 compares gs values, 3 downloads updated rule files, 4 saves accel settings.
 */
public final class RemoteRuleSync extends dn1 implements l70 {
    @Override
    public final Object g(Object p1, Object p2) {
        switch (kind) {
            case 1:
                return ((RemoteRuleSync) q((mq) p2, (sr) p1)).s(hv1.a);
            case 2:
                return ((RemoteRuleSync) q((mq) p2, (gl1) p1)).s(hv1.a);
        }
    }

    @Override
    public final mq q(mq continuation, Object obj) {
        switch (kind) {
            case 1: {
                RemoteRuleSync s = new RemoteRuleSync((es) arg, continuation, (byte) 1);
                s.input = obj;
                return s;
            }
            case 2: {
                RemoteRuleSync s = new RemoteRuleSync((gl1) arg, continuation, (byte) 2);
                s.input = obj;
                return s;
            }
        }
    }

    @Override
    public final Object s(Object obj) {
        try {
            boolean z = true;
            switch (kind) {
                case 1: {
                    hm.g0(obj);
                    sr scope = (sr) input;
                    es owner = (es) arg;
                    // getAndSet takes and clears the slot in one atomic step, so only one caller
                    // receives the previous value.
                    sf0 previous = (sf0) owner.b.getAndSet(null);
                    bl1 launch = ep0.D(scope, null, new i7(previous, owner, null, (byte) 1), 3);
                    // The store succeeds only while the slot is empty; if another caller has
                    // filled it first the method gives up and returns false, and if it is empty
                    // again it retries.
                    while (!owner.b.compareAndSet(null, launch)) {
                        if (owner.b.get() != null) {
                            z = false;
                            break;
                        }
                    }
                    return Boolean.valueOf(z);
                }
                case 2: {
                    gl1 cur = (gl1) input;
                    hm.g0(obj);
                    // Example: input a = 3 and arg a = 5 gives true; input that is not gs gives
                    // false, and arg is then never cast.
                    z = cur instanceof gs && ((gs) cur).a <= ((gs) ((gl1) arg)).a;
                    return Boolean.valueOf(z);
                }
            }
        }
    }
}
