/*
 * Pre-scroll callback; getDefaultScale returns 0 unless an implementation overrides it.
 */
package unnamed;

public interface NestedScrollCallback {
    default float getDefaultScale() {
        return 0.0f;
    }

    void onNestedPreScroll(int i, LayoutDensity density, int[] sizes, int[] positions);
}
