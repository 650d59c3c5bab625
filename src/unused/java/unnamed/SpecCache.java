/*
 * Returns a Spec for an axis and bias. The default pair shares DEFAULT. Any other pair is
 * remembered per composition group and rebuilt only when an argument changes.
 */
package unnamed;

public abstract class SpecCache {
    public static final Spec DEFAULT = new Spec(SpecDefaults.AXIS, ApiService.StartBias);

    public static final Spec remember(SpecAxis axis, SpecBias bias, GroupComposer composer, int changed) {
        Spec spec;
        if (axis.equals(SpecDefaults.AXIS) && CommonUtils.areEqual(bias, ApiService.StartBias)) {
            composer.startGroup(-1073830487);
            composer.endGroup(false);
            spec = DEFAULT;
        } else {
            composer.startGroup(-1073779616);
            // A changed argument (per the change bits or the composer) invalidates the cached value
            boolean invalid = (((changed & 14) ^ 6) > 4 && composer.changed(axis) || (changed & 6) == 4)
                    | (((changed & 112) ^ 48) > 32 && composer.changed(bias) || (changed & 48) == 32);
            Object cached = composer.rememberedValue();
            // Worked case: changed = 4 gives (4 & 14) ^ 6 = 2, which is not above 4, but (4 & 6)
            // == 4. So invalid is true, and a new Spec replaces the cached one.
            if (!invalid && cached != SlotMarkers.EMPTY) {
                spec = (Spec) cached;
                composer.endGroup(false);
            } else {
                spec = new Spec(axis, bias);
                composer.updateRememberedValue(spec);
                composer.endGroup(false);
            }
        }
        return spec;
    }
}
