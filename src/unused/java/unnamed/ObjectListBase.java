/*
 * Bridges AbstractList to subclasses: the final size() and remove(int) forward to the abstract
 * count() and removeAt(int), so subclasses supply those plus get.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;

public abstract class ObjectListBase extends AbstractList implements List, MutableCollectionMarker {
    public ObjectListBase() {}

    public abstract int count();

    public abstract Object removeAt(int index);

    @Override
    public final Object remove(int index) {
        return removeAt(index);
    }

    @Override
    public final int size() {
        return count();
    }

    public ObjectListBase(int i) {}
}
