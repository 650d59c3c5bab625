/*
 * Holds two constants built once at class load: its own instance and an EmptyMarker.
 */
package unnamed;

public final class Singletons {
    public static final Singletons INSTANCE = new Singletons();
    public static final EmptyMarker EMPTY = new EmptyMarker();
}
