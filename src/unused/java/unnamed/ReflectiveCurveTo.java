/*
 * Immutable value of four float coordinates with value equality, a matching hash and a readable
 * toString.
 */
package unnamed;

public final class ReflectiveCurveTo extends f11 {

    public final float x1;

    public final float y1;

    public final float x2;

    public final float y2;

    public ReflectiveCurveTo ( float x1, float y1, float x2, float y2 ) {
        super( 2 );
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public int hashCode () {
        // Folds x1, y1 and x2 in turn through d51.a with multiplier 31, then adds the hash of y2.
        return d51.a( x2, d51.a( y1, Float.hashCode( x1 ) * 31, 31 ), 31 ) + Float.hashCode( y2 );
    }

    @Override
    public String toString () {
        return d51.n( "ReflectiveCurveTo(x1=", x1, ", y1=", y1, ", x2=" )
                .append( x2 )
                .append( ", y2=" )
                .append( y2 )
                .append( ")" )
                .toString();
    }

    @Override
    public boolean equals ( Object o ) {
        if ( this == o ) return true;
        if ( o instanceof ReflectiveCurveTo == false ) return false;
        final ReflectiveCurveTo that = ( ReflectiveCurveTo ) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which matches
        // Float.hashCode, so equal objects hash equally.
        if ( Float.compare( this.x1, that.x1 ) != 0 ) return false;
        if ( Float.compare( this.y1, that.y1 ) != 0 ) return false;
        if ( Float.compare( this.x2, that.x2 ) != 0 ) return false;
        if ( Float.compare( this.y2, that.y2 ) != 0 ) return false;
        return true;
    }
}
