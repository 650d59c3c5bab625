package unnamed

/** 先交分发器预处理，剩余部分自身处理，再交分发器后处理；返回 velocity 减去最终剩余量。 */
internal fun FlingController.flingWithNesting(): suspend (FlingVelocity) -> FlingVelocity = { velocity ->
    val preConsumed = dispatcher.preFling(velocity)
    val available = velocity.minus(preConsumed)
    val left = fling(available)
    val postConsumed = dispatcher.postFling(available.minus(left), left)
    velocity.minus(left.minus(postConsumed))
}
