/*
 * Pairs a final source with two volatile fields whose writes other threads can see.
 */
package unnamed;

public final class CacheHolder {

    public final w00 source;
    public volatile ac primary;
    public volatile pe secondary;

    public CacheHolder ( w00 source ) {
        this.source = source;
    }
}
