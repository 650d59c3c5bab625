/*
 * Persistent map where put hands back a new t11 built from the changed root, or this instance when
 * the update makes no change. The type-checked overrides answer false, null or the default for
 * keys or values of the wrong type without calling the parent.
 */
package unnamed;

import java.util.Map;

/**
 * Immutable map from x61 keys to tw1 values. {@link #put} returns the updated map, or this one when
 * nothing changed.
 */
public final class t11 extends u11 implements xo {

    public t11(yt1 root, int size) {
        super(root, size);
    }

    public static final t11 EMPTY = new t11(yt1.e, 0);

    public final t11 put(x61 key, tw1 value) {
        int hash = key.hashCode();
        // A null result means the key already mapped to this value.
        q60 op = e.u(hash, 0, key, value);
        if (op == null) {
            return this;
        } else {
            yt1 newRoot = (yt1) op.f;
            // Size grows by one only when op.e is set: f = 3 becomes 4, and otherwise stays 3.
            int newSize = f + (op.e ? 1 : 0);
            return new t11(newRoot, newSize);
        }
    }


    @Override
    public final boolean containsKey(Object obj) {
        return (obj instanceof x61) && super.containsKey((x61) obj);
    }

    @Override
    public final boolean containsValue(Object obj) {
        return (obj instanceof tw1) && super.containsValue((tw1) obj);
    }

    @Override
    public final Object get(Object obj) {
        return (obj instanceof x61) ? (tw1) super.get((x61) obj) : null;
    }

    @Override
    public final Object getOrDefault(Object obj, Object defaultValue) {
        return (obj instanceof x61) ? (tw1) super.getOrDefault((x61) obj, (tw1) defaultValue) : defaultValue;
    }
}
