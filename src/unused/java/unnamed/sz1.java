/*
 * Listens for window insets on a view and, once the view is laid out, compares each inset type
 * with the insets seen last time to find the types that grew (showing) or shrank (hiding). For
 * those types it picks an interpolator and a duration, builds a 0-to-1 ValueAnimator whose
 * listeners receive the start and new insets, and passes it with min/max bounds to a runnable
 * registered for pre-draw and attach events. lastInsets is the state kept between calls: the
 * constructor seeds it from the view's root insets, and both paths after the comparison replace it
 * with the new insets.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Interpolator;

import java.util.Objects;

/**
 * Applies window insets to a view and animates the inset types that were shown or hidden since the
 * previous insets.
 */
public final class sz1 implements View.OnApplyWindowInsetsListener {

    public final oz1 state;
    /**
     * Insets from the previous call; each new set is compared against it.
     */
    public t02 lastInsets;

    public sz1(View view, oz1 state) {
        this.state = state;
        t02 rootInsets = dy1.a(view);
        t02 copy;
        if (rootInsets != null) {
            // Copy the current root insets with the builder matching the platform level.
            int sdk = Build.VERSION.SDK_INT;
            // Example: on level 33 the b02 builder (level 31 and up) makes the copy.
            copy = (sdk >= 36 ? new e02(rootInsets)
                    : sdk >= 35 ? new d02(rootInsets)
                    : sdk >= 34 ? new c02(rootInsets)
                    : sdk >= 31 ? new b02(rootInsets) : sdk >= 30 ? new a02(rootInsets) : sdk >= 29 ? new zz1(rootInsets) : new yz1(rootInsets)).b();
        } else {
            copy = null;
        }
        lastInsets = copy;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (!view.isLaidOut()) {
            // Not laid out yet: only remember the insets as the starting point for later animations.
            lastInsets = t02.fromWindowInsets(view, insets);
            return tz1.j(view, insets);
        }
        t02 rootInsets = t02.fromWindowInsets(view, insets);
        p02 impl = rootInsets.impl;
        // Falls back first to the view's root insets and then to the new insets, so the first
        // comparison has a baseline.
        if (lastInsets == null) {
            lastInsets = dy1.a(view);
        }
        if (lastInsets == null) {
            lastInsets = rootInsets;
            return tz1.j(view, insets);
        }
        oz1 currentState = tz1.k(view);
        // Returns without touching lastInsets, so the next change is still measured from the older
        // insets.
        if (currentState != null && Objects.equals(currentState.e, rootInsets)) {
            // An animation already targets these insets.
            return tz1.j(view, insets);
        }
        int[] showing = {0};
        int[] hiding = {0};
        // Walk every inset type bit up to 512.
        for (int type = 1; type <= 512; type <<= 1) {
            dd0 newInsets = impl.h(type);
            dd0 oldInsets = lastInsets.impl.h(type);
            // A type counts as shown if any side grew and as hidden if any side shrank; if some
            // sides grew while others shrank, both are true and the type is left out. Example:
            // bottom 0 to 120 marks it showing.
            boolean isNewShown = newInsets.a > oldInsets.a || newInsets.b > oldInsets.b
                    || newInsets.c > oldInsets.c || newInsets.d > oldInsets.d;
            boolean isOldShown = newInsets.a < oldInsets.a || newInsets.b < oldInsets.b
                    || newInsets.c < oldInsets.c || newInsets.d < oldInsets.d;
            if (isNewShown != isOldShown) {
                if (isNewShown) {
                    showing[0] |= type;
                } else {
                    hiding[0] |= type;
                }
            }
        }
        int animatingTypes = showing[0] | hiding[0];
        if (animatingTypes == 0) {
            // No inset type was shown or hidden.
            lastInsets = rootInsets;
            return tz1.j(view, insets);
        }
        // Captured before lastInsets is replaced, so the animator still sees the old insets.
        t02 start = lastInsets;
        // Type bit 8 gets its own interpolators and a shorter duration; 0x207 groups the other animated types.
        Interpolator interpolator = (showing[0] & 8) != 0 ? tz1.e
                : (hiding[0] & 8) != 0 ? tz1.f
                : (showing[0] & 0x207) != 0 ? tz1.g
                : (hiding[0] & 0x207) != 0 ? tz1.h : null;
        // Example: showing 8|1 picks tz1.e and 160 ms; hiding only 1 picks tz1.h and 250 ms; a
        // change only in type 16 leaves the interpolator null at 250 ms.
        long durationMillis = (animatingTypes & 8) != 0 ? 160L : 250L;
        xz1 animation = new xz1(animatingTypes, interpolator, durationMillis);
        animation.a.e(0f);
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f).setDuration(animation.a.b());
        dd0 endR = impl.h(animatingTypes);
        dd0 startR = start.impl.h(animatingTypes);
        // Start takes the smaller and end the larger value on each side, so bottom 0 and 120 give
        // 0 to 120 whether the type shows or hides.
        dd0 startInsets = dd0.b(
                Math.min(endR.a, startR.a),
                Math.min(endR.b, startR.b),
                Math.min(endR.c, startR.c),
                Math.min(endR.d, startR.d));
        dd0 endInsets = dd0.b(
                Math.max(endR.a, startR.a),
                Math.max(endR.b, startR.b),
                Math.max(endR.c, startR.c),
                Math.max(endR.d, startR.d));
        hz1 bounds = new hz1(startInsets, endInsets, (byte) 1);
        tz1.g(view, animation, rootInsets, false);
        va.addUpdateListener(new pz1(animation, rootInsets, start, animatingTypes, view));
        va.addListener(new qz1(animation, view));
        rz1 runnable = new rz1(view, animation, bounds, va);
        bx0 listener = new bx0(view, runnable);
        view.getViewTreeObserver().addOnPreDrawListener(listener);
        view.addOnAttachStateChangeListener(listener);
        // Later calls compare against these insets.
        lastInsets = rootInsets;
        return tz1.j(view, insets);
    }
}
