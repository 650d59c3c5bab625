/*
 * Mutable int holder whose toString shows the value and a hex hash. For example, element 5 with
 * hash 255 gives "IntRef(element = 5)@ff".
 */
package unnamed;

public final class IntRef {
    public int element = 0;

    @Override
    public final String toString() {
        int i = this.element;
        int hashCode = hashCode();
        RadixChecks.checkRadix(16);
        String num = Integer.toString(hashCode, 16);
        return "IntRef(element = " + i + ")@" + num;
    }
}
