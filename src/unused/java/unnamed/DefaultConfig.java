/*
 * Builds one shared ConfigEntry at class load, attaching createAttachment() only when
 * FeatureFlags.isEnabled() is true.
 */
package unnamed;

public final class DefaultConfig {
    /** 共享的默认实例. */
    public static final ConfigEntry DEFAULT;

    static {
        ConfigEntry entry = new ConfigEntry((byte) 10, false);
        entry.attachment = FeatureFlags.isEnabled() ? entry.createAttachment() : null;
        DEFAULT = entry;
    }
}
