/*
 * Collects scroll-capture candidates from the semantics tree, sorts them with two chained
 * selectors and takes the one that sorts last. It offers the consumer a ScrollCaptureTarget for
 * that candidate, wired to a CaptureCallback that shares this session and the host view. With no
 * candidates, the consumer is never called.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.ScrollCaptureTarget;

import java.util.Arrays;
import java.util.function.Consumer;

public final class ScrollCaptureSession {
    public final StateCell capturing = StateFactory.create(Boolean.FALSE);

    public final void onScrollCaptureSearch(CaptureHostView hostView, SemanticsTree semanticsTree, CoroutineContextRef contextRef, Consumer<ScrollCaptureTarget> consumer) {
        ItemVector candidates = new ItemVector(new CaptureCandidate[16]);
        // Each node the walk reports is added to candidates. Only the first size entries are later
        // sorted and read, so the extra array slots are ignored.
        TreeWalker.visit(semanticsTree.getRoot(), 0, new MethodRefCallback(1, candidates, ItemVector.class, "add", "add(Ljava/lang/Object;)Z", 8));
        ChainedComparator comparator = new ChainedComparator(new SingleArgFunction[]{new CandidateSelector((byte) 2), new CandidateSelector((byte) 3)}, (byte) 0);
        Arrays.sort(candidates.content, 0, candidates.size, comparator);
        int i = candidates.size;
        CaptureCandidate candidate = (CaptureCandidate) (i == 0 ? null : candidates.content[i - 1]);
        if (candidate == null) {
            return;
        }
        IntBounds bounds = candidate.bounds;
        TaskScope scope = UiUtils.scopeOf(contextRef);
        CaptureCallback callback = new CaptureCallback(candidate.id, bounds, scope, this, hostView);
        LayerNode layoutNode = candidate.layoutNode;
        FloatBounds nodeBounds = LayoutUtils.rootOf(layoutNode).boundsOf(layoutNode, true);
        // Top-left corner packed as (left << 32) | top
        long packed = (bounds.top & 4294967295L) | ((long) bounds.left << 32);
        Rect rect = LayoutUtils.toRect(UiUtils.roundBounds(nodeBounds));
        // Unpacking reverses the packing: left 10 and top 20 pack to (10 << 32) | 20, which gives
        // Point(10, 20). Masking top keeps a negative top from overwriting the left half.
        ScrollCaptureTarget scrollCaptureTarget = new ScrollCaptureTarget(hostView, rect, new Point((int) (packed >> 32), (int) (packed & 4294967295L)), callback);
        scrollCaptureTarget.setScrollBounds(LayoutUtils.toRect(bounds));
        consumer.accept(scrollCaptureTarget);
    }
}
