/*
 * Modifier element that exposes a ProvidedSpec through getSpec.
 */
package unnamed;

public interface SpecProvider extends ModifierElement {
    ProvidedSpec getSpec();
}
