package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;

public final class t02 {

    /**
     * Shared instance picked for the running platform level.
     */
    public static t02 DEFAULT;

    public final p02 impl;

    static {
        // Picked once, when the class loads, from the running platform level.
        if (Build.VERSION.SDK_INT >= 34) {
            DEFAULT = n02.w;
        } else if (Build.VERSION.SDK_INT >= 30) {
            DEFAULT = l02.v;
        } else {
            DEFAULT = p02.b;
        }
    }

    public t02() {
        impl = new p02(this);
    }

    public t02(WindowInsets insets) {
        // Checked from the highest level down, so each device gets the newest implementation it
        // supports.
        if (Build.VERSION.SDK_INT >= 35) {
            impl = new o02(this, insets);
        } else if (Build.VERSION.SDK_INT >= 34) {
            impl = new n02(this, insets);
        } else if (Build.VERSION.SDK_INT >= 31) {
            impl = new m02(this, insets);
        } else if (Build.VERSION.SDK_INT >= 30) {
            impl = new l02(this, insets);
        } else if (Build.VERSION.SDK_INT >= 29) {
            impl = new j02(this, insets);
        } else if (Build.VERSION.SDK_INT >= 28) {
            impl = new i02(this, insets);
        } else {
            impl = new h02(this, insets);
        }
    }

    /**
     * Returns {@code insets} reduced by the given amounts on each side, never below zero. The same
     * instance is returned when nothing changes.
     *
     * @param insets the original insets.
     * @param left   the amount of pixels to remove from the left side.
     * @param top    the amount of pixels to remove from the top side.
     * @param right  the amount of pixels to remove from the right side.
     * @param bottom the amount of pixels to remove from the bottom side.
     */
    public static dd0 subtract(dd0 insets, int left, int top, int right,
                        int bottom) {
        // Each side is clamped at zero. Example: a side of 10 minus 4 gives 6; minus 15 gives 0,
        // not -5.
        int newLeft = Math.max(0, insets.a - left);
        int newTop = Math.max(0, insets.b - top);
        int newRight = Math.max(0, insets.c - right);
        int newBottom = Math.max(0, insets.d - bottom);
        // Returning the same instance lets callers detect "unchanged" by identity.
        return (newLeft == insets.a && newTop == insets.b && newRight == insets.c && newBottom == insets.d) ? insets
                : dd0.b(newLeft, newTop, newRight, newBottom);
    }

    /**
     * Wraps platform {@link WindowInsets}; when {@code view} is attached, the wrapper also receives the
     * view's root insets, root view and system UI visibility.
     *
     * @param view   the view that dispatched the {@code insets}.
     * @param insets platform insets instance. This value must not be {@code null}.
     */
    public static t02 fromWindowInsets(
            View view, WindowInsets insets) {
        t02 compatInsets = new t02(Objects.requireNonNull(insets));

        // For a detached view only the platform insets are wrapped; root insets, root view and
        // system UI visibility are not set.
        if (view != null && view.isAttachedToWindow()) {
            p02 impl = compatInsets.impl;
            impl.w(dy1.a(view));
            View rootView = view.getRootView();
            impl.d(rootView);
            impl.o(rootView);
            impl.p();
            impl.y(view.getWindowSystemUiVisibility());
        }
        return compatInsets;
    }

    /**
     * Returns the platform {@link WindowInsets} this instance wraps.
     *
     * @return the wrapped platform insets, or {@code null} if there are none.
     */
    public final WindowInsets toWindowInsets() {
        // Only g02 implementations hold a platform instance; every other implementation yields
        // null.
        if (impl instanceof g02) {
            return ((g02) impl).c;
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof t02)) {
            return false;
        }
        t02 other = (t02) o;
        return Objects.equals(impl, other.impl);
    }

    @Override
    public int hashCode() {
        // A null impl hashes to 0; equals compares impls with Objects.equals, which also handles
        // null.
        return impl == null ? 0 : impl.hashCode();
    }

}
