package unnamed;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable settings value; equals and hashCode use the same four fields.
 */
public final class AccelSettings {

    public final AccelMode mode;

    public final String nodeId;

    public final PerAppMode perAppMode;

    public final Set<String> perAppPackages;

    public AccelSettings ( AccelMode mode, String nodeId, PerAppMode perAppMode, Set<String> perAppPackages ) {
        this.mode = mode;
        this.nodeId = nodeId;
        this.perAppMode = perAppMode;
        this.perAppPackages = perAppPackages;
    }

    /**
     * Default settings.
     */
    public AccelSettings () {
        // Smart mode, node "auto", per-app mode off, empty package set.
        this( AccelMode.SMART, "auto", PerAppMode.OFF, Collections.emptySet() );
    }

    /**
     * Copies {@code settings}; each set bit of {@code keep} takes that field from {@code settings} instead of the argument.
     */
    public static AccelSettings copy ( AccelSettings settings, AccelMode mode, String nodeId, PerAppMode perAppMode, LinkedHashSet perAppPackages, int keep ) {
        Set packages = perAppPackages;
        // Example: keep = 5 (bits 1 and 4) keeps mode and perAppMode from settings and takes nodeId and
        // the packages from the arguments.
        if (( keep & 1 ) != 0 ) {
            mode = settings.mode;
        }
        if (( keep & 2 ) != 0 ) {
            nodeId = settings.nodeId;
        }
        if (( keep & 4 ) != 0 ) {
            perAppMode = settings.perAppMode;
        }
        if (( keep & 8 ) != 0 ) {
            packages = settings.perAppPackages;
        }
        return new AccelSettings( mode, nodeId, perAppMode, packages );
    }

    @Override
    public boolean equals ( Object object ) {
        if ( this == object ) return true;
        if ( object instanceof AccelSettings == false ) return false;
        final AccelSettings that = ( AccelSettings ) object;
        // Mode fields are enums, so reference comparison is enough.
        if ( this.mode != that.mode ) return false;
        if ( !Objects.equals( this.nodeId, that.nodeId ) ) return false;
        if ( this.perAppMode != that.perAppMode ) return false;
        if ( !Objects.equals( this.perAppPackages, that.perAppPackages ) ) return false;
        return true;
    }

    @Override
    public int hashCode () {
        // Built from the same fields as equals, so equal settings hash alike.
        return ( ( ( mode.hashCode() * 31 + nodeId.hashCode() ) * 31 + perAppMode.hashCode() ) * 31 + perAppPackages.hashCode() );
    }

    @Override
    public String toString () {
        return "AccelSettings(mode="
                + mode
                + ", nodeId="
                + nodeId
                + ", perAppMode="
                + perAppMode
                + ", perAppPackages="
                + perAppPackages
                + ")";
    }
}
