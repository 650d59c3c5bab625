/*
 * Values view over a TrieMapBuilder: count, contains and clear act on the map itself, so clearing
 * here empties the map, and add always throws.
 */
package unnamed;

import java.util.Iterator;

public final class ValueCollection extends MutableCollectionBase implements MutableCollectionMarker {
    public final TrieMapBuilder map;

    public ValueCollection(TrieMapBuilder map) {
        this.map = map;
    }

    @Override
    public final int count() {
        return map.entryCount;
    }

    @Override
    public final boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        map.clear();
    }

    @Override
    public final boolean contains(Object element) {
        return map.containsValue(element);
    }

    /**
     * Each call builds eight new NodeCursor objects, so separate iterators share no cursor state.
     */
    @Override
    public final Iterator iterator() {
        NodeCursorBase[] cursors = new NodeCursorBase[8];
        for (int i = 0; i < 8; i++) {
            cursors[i] = new NodeCursor((byte) 2);
        }
        return new ValueIterator(map, cursors);
    }
}
