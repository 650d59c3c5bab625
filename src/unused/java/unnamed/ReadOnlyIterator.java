/*
 * Walks a list (kind 0) or an array by a shared index and refuses removal. For the list, size
 * comes from w.a() and elements from get. Past the end, the list branch calls ib.n and the array
 * branch calls ib.m with the exception message; both then yield null.
 */
package unnamed;

import java.util.Iterator;

/**
 * Read-only iterator over a list (kind 0) or an array (any other kind).
 */
public class ReadOnlyIterator implements Iterator, cg0 {
    public final Object source;
    public final byte kind; // 0=list, otherwise array

    public ReadOnlyIterator(Object source, byte kind) {
        this.kind = kind;
        this.source = source;
    }

    /**
     * Next position to read; it only grows, except for the undo in the array branch.
     */
    public int index;

    @Override
    public final boolean hasNext() {
        return switch (kind) {
            case 0 -> index < ((w) source).a();
            default -> index < ((Object[]) source).length;
        };
    }

    @Override
    public final Object next() {
        return switch (kind) {
            case 0 -> {
                if (hasNext()) {
                    yield ((w) source).get(index++);
                }
                ib.n();
                yield null;
            }
            default -> {
                try {
                    yield ((Object[]) source)[index++];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Undoes the increment so index stays at the array length and hasNext stays
                    // false after the failed call.
                    index--;
                    ib.m(e.getMessage());
                    yield null;
                }
            }
        };
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
