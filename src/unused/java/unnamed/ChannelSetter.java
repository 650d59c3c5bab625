/*
 * Converts the index and entry to platform form, then passes them with delegate to
 * ApiCompat.applyEntry.
 */
package unnamed;

public class ChannelSetter extends EntryBuilderBase {
    public ChannelSetter() {}

    @Override
    public void setEntry(int index, EntryData entry) {
        ApiCompat.applyEntry(delegate, EntryTypes.toPlatform(index), entry.toPlatform());
    }

    public ChannelSetter(EntrySource source) {
        super(source);
    }
}
