/*
 * Immutable path command holding two relative offset pairs, (dx1, dy1) and (dx2, dy2), with value
 * equality over all four.
 */
package unnamed;

public final class RelativeQuadTo extends PathCommand {
    public final float dx1;
    public final float dx2;
    public final float dy1;
    public final float dy2;

    public RelativeQuadTo(float dx1, float dy1, float dx2, float dy2) {
        super(1);
        this.dx1 = dx1;
        this.dy1 = dy1;
        this.dx2 = dx2;
        this.dy2 = dy2;
    }

    /**
     * Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, matching
     * Float.hashCode so equal commands hash alike.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RelativeQuadTo otherQuad)) return false;
        if (Float.compare(this.dx1, otherQuad.dx1) != 0) return false;
        if (Float.compare(this.dy1, otherQuad.dy1) != 0) return false;
        if (Float.compare(this.dx2, otherQuad.dx2) != 0) return false;
        return Float.compare(this.dy2, otherQuad.dy2) == 0;
    }

    /**
     * Folds the four hashes in equals order with multiplier 31: h = ((h1*31 + h2)*31 + h3)*31 +
     * h4, wrapping on overflow.
     */
    @Override
    public final int hashCode() {
        int result = Float.hashCode(this.dx1);
        result = result * 31 + Float.hashCode(this.dy1);
        result = result * 31 + Float.hashCode(this.dx2);
        result = result * 31 + Float.hashCode(this.dy2);
        return result;
    }

    @Override
    public final String toString() {
        return "RelativeQuadTo(dx1=" + this.dx1 + ", dy1=" + this.dy1 +
            ", dx2=" + this.dx2 + ", dy2=" + this.dy2 + ")";
    }
}
