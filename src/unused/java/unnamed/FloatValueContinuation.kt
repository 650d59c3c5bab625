package unnamed

/** 把 delta 打包成 (0, delta) 交给滚动动作，返回结果的第二个分量。 */
internal fun ScrollByOwner.scrollByAxis(): suspend (Float) -> Float = { delta ->
    val config = node.config
    val scrollBy = requireNotNull(config.props.get(ScrollActions.scrollBy) as (suspend (PackedOffset) -> PackedOffset)?)
    node.config.getValue(ScrollProperties.scrollRange)
    // 高 32 位为第一个分量，低 32 位为第二个分量
    val packed = (0f.toRawBits().toLong() shl 32) or (delta.toRawBits().toLong() and 0xffffffffL)
    val consumed = scrollBy(PackedOffset(packed))
    Float.fromBits((consumed.packedValue and 0xffffffffL).toInt())
}
