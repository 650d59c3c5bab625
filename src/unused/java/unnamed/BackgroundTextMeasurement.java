/*
 * Measures and lays out one paragraph inside a nested mutable snapshot of the current state
 * snapshot. The work's state reads and writes stay inside that snapshot until it is applied. The
 * whole run is wrapped in a trace section, which the outer finally always closes.
 */
package unnamed;

import android.os.Trace;

public final class BackgroundTextMeasurement implements Runnable {
    public final TextStyleSpec request;
    public final DirectionSpec density;
    public final String text;
    public final DensitySpec style;
    public final FontResolver resolver;
    public final boolean singleLine;

    public BackgroundTextMeasurement(TextStyleSpec request, DirectionSpec density, String str, DensitySpec style, FontResolver resolver, boolean z) {
        this.request = request;
        this.density = density;
        this.text = str;
        this.style = style;
        this.resolver = resolver;
        this.singleLine = z;
    }

    @Override
    public final void run() {
        Trace.beginSection("BackgroundTextMeasurement");
        try {
            StateSnapshot currentSnapshot = SnapshotRegistry.current();
            MutableStateSnapshot mutable = currentSnapshot instanceof MutableStateSnapshot ? (MutableStateSnapshot) currentSnapshot : null;
            MutableStateSnapshot snapshot;
            // A current snapshot that is not mutable, or a failed nesting, cannot host writes. In
            // that case the run stops with IllegalStateException before any measuring.
            if (mutable == null || (snapshot = mutable.takeNestedMutable(null, null)) == null) {
                throw new IllegalStateException("Cannot create a mutable snapshot of an read-only snapshot");
            }
            try {
                StateSnapshot previous = snapshot.makeCurrent();
                try {
                    ParagraphMeasurer measurer = new ParagraphMeasurer(this.text, StyleResolver.resolveDefaults(this.request, this.density), EmptyAnnotations.EMPTY, EmptyAnnotations.EMPTY, this.resolver, this.style, this.singleLine);
                    measurer.measure();
                    measurer.layout();
                } finally {
                    // Restoring the previous current snapshot in finally keeps the calling
                    // thread's snapshot correct even when measuring throws.
                    StateSnapshot.restoreCurrent(previous);
                }
            } catch (Throwable th) {
                // On failure the nested snapshot is discarded without being applied, and the error
                // propagates.
                snapshot.dispose();
                throw th;
            }
            // Only a run that finished measuring applies its changes, and the apply result is
            // checked before the snapshot is disposed.
            snapshot.apply().check();
            snapshot.dispose();
        } finally {
            Trace.endSection();
        }
    }
}
