// Library members and cases that R8 merged into SuspendTask.java; no built code calls them (moved unchanged).
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import app.accel.MainActivity;

import java.util.List;

/**
 * Deferred action whose label selects a branch in invoke. The three slots are cast to that
 * branch's types, so a wrong type fails with ClassCastException when invoke runs, not at
 * construction.
 */
public final class SuspendTask implements ValueThunk {
    public final byte label;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * This constructor always builds a label-3 task that recomposes with the given composer,
     * change list and providers.
     */
    public SuspendTask(GroupComposer composer, ChangeList changes, ProviderMap providers, CompositionScope scope) {
        this.label = 3;
        this.first = composer;
        this.second = changes;
        this.third = providers;
    }


    @Override
    public final Object invoke() {
        byte b = this.label;
        int i = 0;
        Object unit = UnitResult.INSTANCE;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        // Branches that return unit act only through side effects. Cases 1, 5 and 10 return a
        // computed value, and cases 1 and 2 can return null.
        switch (b) {
            case 0:
                PendingCall pendingCall = (PendingCall) first;
                CallRegistry registry = (CallRegistry) second;
                CallSlot slot = (CallSlot) third;
                pendingCall.cancel();
                PackedCounter counter = (PackedCounter) registry.state;
                int generation = slot.generation;
                int current;
                // Bits 27..30 hold the generation; decrement only when it matches this slot
                do {
                    // compareAndSet is retried with a fresh read until it succeeds. Example: with
                    // slot generation 2 and counter bits 27..30 equal to 2, the loop stores
                    // current - 1; any other generation stores current unchanged.
                    current = counter.get();
                } while (!counter.compareAndSet(current, ((current >>> 27) & 15) == generation ? current - 1 : current));
                return unit;
            case 1:
                ViewRequestNode requestNode = (ViewRequestNode) first;
                FloatBounds rect = ViewRequestNode.localRectOf(requestNode, (LayerNode) second, (RectSource) third);
                if (rect == null) {
                    // With no local rect there is nothing to bring into view, so the thunk returns
                    // null.
                    return null;
                }
                ScrollContainerNode scroller = requestNode.scroller;
                // A viewport size equal to -1 triggers the not-yet-placed error below.
                if (SizeUtils.sizeEquals(scroller.viewportSize, -1L)) {
                    Checks.illegalState("Expected BringIntoViewRequester to not be used before parents are placed.");
                }
                // Flips the sign bit of both packed halves of the offset
                return rect.translate(scroller.computeScrollOffset(rect, scroller.currentViewport(), 0L) ^ 0x8000000080000000L);
            case 2:
                ScrollContainerNode container = (ScrollContainerNode) first;
                OffsetHolder offsetHolder = (OffsetHolder) second;
                ScrollScope scrollScope = (ScrollScope) third;
                RequestQueue queue = container.requests;
                // Requests are served from the end of the queue. Each one whose bounds are null or
                // already visible is removed and its continuation resumed. The loop stops at the
                // first request that is still hidden, or when the queue is empty.
                while (true) {
                    ItemVector pending = queue.items;
                    int size = pending.size;
                    if (size == 0) {
                        break;
                    }
                    if (size == 0) {
                        IllegalStateChecks.noSuchElement("MutableVector is empty.");
                        return null;
                    }
                    size--;
                    FloatBounds requested = (FloatBounds) ((ScrollRequest) pending.content[size]).boundsProvider.invoke();
                    if (requested != null && !ScrollContainerNode.isVisible(container, requested, 0L, 0L, 3)) {
                        break;
                    }
                    ItemVector done = queue.items;
                    ((ScrollRequest) done.removeAt(done.size - 1)).continuation.resume(unit);
                }
                // Focus tracking switches off once the focused bounds are visible; null focused
                // bounds leave it on.
                if (container.trackingFocus) {
                    FloatBounds focused = (FloatBounds) container.focusedBounds.invoke();
                    if (focused != null && ScrollContainerNode.isVisible(container, focused, 0L, 0L, 3)) {
                        container.trackingFocus = false;
                    }
                }
                // The result is stored in offsetHolder for the caller to read after invoke
                // returns.
                offsetHolder.value = container.calculateOffset(scrollScope, 0L);
                return unit;
            case 3:
                GroupComposer composer = (GroupComposer) first;
                ChangeList changes = (ChangeList) second;
                ProviderMap providers = (ProviderMap) third;
                // Case 3 swaps four composer and recorder fields for the recompose and restores
                // them in reverse nesting. The normal path restores everything before returning.
                // On a throw, each catch restores the fields its own try saved, then rethrows.
                ChangeRecorder recorder = composer.recorder;
                ChangeList savedChanges = recorder.changes;
                try {
                    recorder.changes = changes;
                    ProviderMap savedProviders = composer.providers;
                    int[] savedCounts = composer.groupCounts;
                    ValueMap savedValues = composer.pendingValues;
                    // groupCounts and pendingValues are cleared, so the recompose starts without
                    // the caller's pending group data.
                    composer.groupCounts = null;
                    composer.pendingValues = null;
                    try {
                        composer.providers = providers;
                        boolean savedEnabled = recorder.enabled;
                        try {
                            // The recorder is disabled only for the recompose call, then reset to
                            // its saved flag on both paths.
                            recorder.enabled = false;
                            composer.recompose(null, null);
                            recorder.enabled = savedEnabled;
                            composer.providers = savedProviders;
                            composer.groupCounts = savedCounts;
                            composer.pendingValues = savedValues;
                            recorder.changes = savedChanges;
                            return unit;
                        } catch (Throwable th2) {
                            recorder.enabled = savedEnabled;
                            throw th2;
                        }
                    } catch (Throwable th3) {
                        composer.providers = savedProviders;
                        composer.groupCounts = savedCounts;
                        composer.pendingValues = savedValues;
                        throw th3;
                    }
                } catch (Throwable th4) {
                    recorder.changes = savedChanges;
                    throw th4;
                }
            case 4:
                TaskLauncher.launch((WorkScope) first, null, new TaskBody((Context) second, (UiChannel) third, null, (byte) 16), 3);
                return unit;
            case 5:
                // Case 5 snapshots item keys for the nearest range, clamped to the items that
                // exist.
                ItemProvider provider = (ItemProvider) ((LazyValue) first).getValue();
                LazyListStateHolder stateHolder = (LazyListStateHolder) second;
                IndexRange range = (IndexRange) ((StateValue) stateHolder.scrollPosition.nearestRange).getValue();
                IntervalHolder snapshot = new IntervalHolder();
                IntervalHolder intervals = provider.intervals;
                int firstIndex = range.first;
                if (firstIndex < 0) {
                    Checks.illegalState("negative nearestRange.first");
                }
                // The end is clamped to the last item. For range 5..20 with 12 items, min is 11,
                // so the key array holds 7 entries starting at index 5.
                int min = Math.min(range.last, intervals.index - 1);
                // A range starting past the last item, such as first 15 with 12 items, produces an
                // empty snapshot at index 0.
                if (min < firstIndex) {
                    snapshot.store = EmptyMaps.EMPTY;
                    snapshot.items = new Object[0];
                    snapshot.index = 0;
                } else {
                    snapshot.items = new Object[(min - firstIndex) + 1];
                    snapshot.index = firstIndex;
                    IntObjectMap keys = new IntObjectMap((min - firstIndex) + 1);
                    ItemVector intervalList = (ItemVector) intervals.store;
                    if (firstIndex < 0 || firstIndex >= intervals.index) {
                        Checks.indexOutOfBounds("Index " + firstIndex + ", size " + intervals.index);
                    }
                    if (min < 0 || min >= intervals.index) {
                        Checks.indexOutOfBounds("Index " + min + ", size " + intervals.index);
                    }
                    if (min < firstIndex) {
                        Checks.illegalArgument("toIndex (" + min + ") should be not smaller than fromIndex (" + firstIndex + ")");
                    }
                    // The search starts at the interval containing firstIndex. The loop then walks
                    // following intervals while they start at or before min.
                    int o = IntervalSearch.findIndex(firstIndex, intervalList);
                    int start = ((Interval) intervalList.content[o]).start;
                    while (start <= min) {
                        Interval interval = (Interval) intervalList.content[o];
                        SingleArgFunction keyFactory = (SingleArgFunction) interval.content.keyFactory;
                        // Each interval contributes only its overlap with firstIndex..min. For
                        // example, an interval with start 8 and size 6, with range 5..11, gives
                        // indices 8 through 11.
                        int max = Math.max(firstIndex, interval.start);
                        int min2 = Math.min(min, (interval.size + interval.start) - 1);
                        if (max <= min2) {
                            while (true) {
                                Object itemKey;
                                // If there is no key factory, or it returns null, the key falls
                                // back to DefaultKey of the global index. The factory receives the
                                // index relative to its interval, e.g. 2 for global index 10 in an
                                // interval starting at 8.
                                if (keyFactory == null || (itemKey = keyFactory.invoke(max - interval.start)) == null) {
                                    itemKey = new DefaultKey(max);
                                }
                                // Each key is stored twice: by global index in the map, and by
                                // offset from snapshot.index in the array.
                                keys.set(max, itemKey);
                                ((Object[]) snapshot.items)[max - snapshot.index] = itemKey;
                                if (max == min2) {
                                    break;
                                }
                                max++;
                            }
                        }
                        start += interval.size;
                        o++;
                    }
                    snapshot.store = keys;
                }
                return new LazyItemProvider(stateHolder, provider, (ItemScope) third, snapshot);
            case 6:
                CoroutineFunction coroutineFunction = (CoroutineFunction) first;
                ObjectHolder holder = (ObjectHolder) second;
                ObservedKey observedKey = (ObservedKey) third;
                ObserverNode node = (ObserverNode) holder.element;
                KeyedMap entries = node.entries;
                // Case 6 creates the node's entry map and the entry for observedKey on first use,
                // so repeated calls reuse one ObservedEntry per key.
                if (entries == null) {
                    long[] emptyMetadata = ScatterDefaults.EMPTY_METADATA;
                    entries = new KeyedMap();
                    node.entries = entries;
                }
                Object entry = entries.get(observedKey);
                if (entry == null) {
                    entry = new ObservedEntry(node);
                    entries.put(observedKey, entry);
                }
                ObservedEntry observed = (ObservedEntry) entry;
                // pending is cleared before the function runs with the entry and key.
                observed.pending = false;
                coroutineFunction.invoke(observed, observedKey);
                return unit;
            case 9:
                SingleArgFunction block = (SingleArgFunction) first;
                LayerNode layer = (LayerNode) second;
                BooleanFlag changedFlag = (BooleanFlag) third;
                // Case 9 configures the one shared scope. It then compares the scope's shape, clip
                // and outline bounds with the values last stored on the layer.
                LayerScope scope = LayerNode.SHARED_SCOPE;
                block.invoke(scope);
                boolean sameShape = CommonUtils.areEqual(layer.lastShape, scope.shape);
                // i doubles as a flag that is 1 when the clip setting changed.
                if (layer.lastClip != scope.clip) {
                    i = 1;
                }
                ShapeOutline outline = scope.outline = scope.shape.createOutline(scope.size, scope.layoutDirection, scope.density);
                boolean sameBounds = CommonUtils.areEqual(layer.lastBounds, outline.getBounds());
                // changedFlag reports a bounds change even when nothing else changed.
                changedFlag.value = !sameBounds;
                if (!sameShape || i != 0 || !sameBounds) {
                    layer.lastShape = scope.shape;
                    layer.lastClip = scope.clip;
                    ShapeOutline currentOutline = scope.outline;
                    FloatBounds bounds = FloatBounds.ZERO;
                    FloatBounds outlineBounds;
                    // If the outline or its bounds are missing, both stored bounds fall back to
                    // FloatBounds.ZERO.
                    if (currentOutline == null || (outlineBounds = currentOutline.getBounds()) == null) {
                        outlineBounds = bounds;
                    }
                    layer.lastBounds = outlineBounds;
                    ShapeOutline latestOutline = scope.outline;
                    if (latestOutline != null) {
                        FloatBounds latestBounds = latestOutline.getBounds();
                        if (latestBounds != null) {
                            IntBounds rounded = UiUtils.roundBounds(latestBounds);
                            float left = rounded.left;
                            float top = rounded.top;
                            float right = rounded.right;
                            float bottom = rounded.bottom;
                            bounds = new FloatBounds(left, top, right, bottom);
                        }
                    }
                    layer.lastRoundedBounds = bounds;
                    // The owner's layer is invalidated only after the first run. Even then, it
                    // happens only when the clip changed, or when the new clip is on and the shape
                    // changed. The first run just records the values.
                    if (layer.boundsInitialized && (i != 0 || (layer.lastClip && !sameShape))) {
                        layer.owner.invalidateLayer();
                    }
                }
                layer.boundsInitialized = true;
                return unit;
            case 10:
                SlotAnchor anchor = (SlotAnchor) first;
                SlotCursor cursor = (SlotCursor) second;
                PendingHistory history = (PendingHistory) third;
                if (anchor != null) {
                    // Case 10 first moves the cursor to the anchor, if there is one. It advances
                    // by the difference between the anchor's index and the current position.
                    cursor.advanceBy(cursor.indexOf(anchor) - cursor.currentPosition);
                }
                List collected = TreeWalker.collectEntries(cursor, null, cursor.currentPosition, null);
                HistoryEntry last = (HistoryEntry) ListUtils.lastOrNull(collected);
                Integer lastKey = last != null ? last.key : null;
                List upcoming = history.entriesFrom(lastKey);
                // When entries were collected and more follow, the first upcoming entry is
                // replaced. The replacement keeps its index, has a null middle field and carries
                // the last collected key, linking the two lists.
                if (lastKey != null && !upcoming.isEmpty()) {
                    HistoryEntry firstEntry = (HistoryEntry) ListUtils.first(upcoming);
                    upcoming = ListUtils.plus(CommonUtils.listOf(new HistoryEntry(firstEntry.index, null, lastKey)), ListUtils.dropFirst(upcoming));
                }
                // hasMore comes from the pending history, not from the collected entries.
                return new HistoryPage(ListUtils.plus(collected, upcoming), history.hasMore());
            default:
                // Every label not listed above reaches here. The view drops the attach listener,
                // and its holder drops the callback.
                View view = (HostLayout) first;
                view.removeOnAttachStateChangeListener((AttachListener) second);
                UiUtils.holderOf(view).listeners.remove((ViewCallback) third);
                return unit;
        }
    }
}
