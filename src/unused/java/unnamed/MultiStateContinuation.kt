/*
 * Builds suspend blocks for two jobs. One records a start point and hands tracking updates and the
 * end to separate handlers. The other resolves a size for text and writes it into state.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/** 记录起点后开始跟踪，更新与结束分别交给两个回调。 */
internal fun trackingBlock(
    session: TrackingSession,
    node: TrackingNode,
    target: TrackingTarget,
    position: Long,
    listener: TrackingListener,
): suspend (TrackingScope) -> Unit = { scope ->
    session.start = node.startOf(target, position)
    session.track(
        TrackingUpdateHandler(node, session, listener, scope),
        TrackingEndHandler(node, session, target, 2.toByte()),
    )
}

/** 在解析器的上下文中解析尺寸；尺寸有变化且文本与缩放未变时写回状态。 */
internal fun resolveSizeBlock(
    resolver: SizeResolver,
    text: String,
    limit: PackedSize,
    previous: PackedSize?,
    state: SizeState,
    scale: SizeScale,
): suspend CoroutineScope.() -> Unit = {
    val defaultResolver = resolver as DefaultSizeResolver
    val resolved: PackedSize? = if (text.length != 0 && !limit.isEmpty()) {
        // Resolution is skipped, leaving null, when the text is empty or the limit is empty.
        val request = ResolveRequest(limit, null, defaultResolver, text)
        withContext(defaultResolver.context, ResolveTask(defaultResolver, request, null, 5.toByte()))
    } else {
        null
    }
    if (resolved != null) {
        val packed = resolved.packedValue
        // Each half of the packed value is scaled on its own before repacking. The high 32 bits
        // are the first component and the low 32 bits are the second.
        val size = packSize(scale.scale((packed shr 32).toInt()), scale.scale((packed and 0xffffffffL).toInt()))
        // A result is dropped if the state has meanwhile moved to other text or another scale
        // instance.
        if (size != previous && state.current().request.text == text && scale === state.scale) {
            state.output.update(SizeState.withSize(state.current().request, size))
            state.lastSize = size
        }
    }
}
