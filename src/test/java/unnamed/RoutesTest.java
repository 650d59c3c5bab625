/*
 * Checks excludeRoutes on the whole IPv4 and IPv6 spaces with the ExcludedRoutes lists. The ranges
 * it returns, together with the excluded ones, must cover the space exactly, and none of them may
 * overlap an excluded range. Sizes are counted as BigInteger because an IPv6 /0 holds 2^128
 * addresses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    private static BigInteger size(Cidr c) {
        // Address count of a range is 2 raised to the bits after the prefix; for example a /24 on
        // a 4-byte address gives 2^8 = 256.
        return BigInteger.ONE.shiftLeft(c.getAddress().getAddress().length * 8 - c.getPrefixLength());
    }

    private static BigInteger total(List<Cidr> cidrs) {
        BigInteger sum = BigInteger.ZERO;
        for (Cidr c : cidrs) sum = sum.add(size(c));
        return sum;
    }

    /** What is left plus what is cut covers the base exactly, and nothing left touches a cut range. */
    private static void assertSubtracts(String base, List<String> cut) {
        List<Cidr> excluded = new ArrayList<>();
        for (String s : cut) excluded.add(RoutesKt.parseCidr(s));
        Cidr all = RoutesKt.parseCidr(base);
        List<Cidr> left = RoutesKt.excludeRoutes(all, excluded);
        // Equal totals alone could hide an overlap offset by a gap, so the loop below also checks
        // that the ranges do not overlap.
        assertEquals(size(all), total(left).add(total(excluded)));
        for (Cidr r : left) {
            for (Cidr e : excluded) {
                // Subtracting a cut range from a kept range changes nothing only when the two do
                // not overlap.
                assertEquals(List.of(r), RoutesKt.excludeRoutes(r, List.of(e)));
            }
        }
    }

    @Test
    public void excludedListsLeaveTheRestOnTheTunnel() {
        assertSubtracts("0.0.0.0/0", ExcludedRoutes.INSTANCE.getIpv4());
        assertSubtracts("::/0", ExcludedRoutes.INSTANCE.getIpv6());
    }
}
