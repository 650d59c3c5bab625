/*
 * Wraps two suspending jobs in one coroutine class, chosen by variant. Variant 0 passes the text,
 * the packed value and the TextClassifier receiver to the runner's classify. Variant 1 resolves a
 * velocity from the packed value and animates a float from 0 toward it with a default spring,
 * reporting each step through a callback bundle. invoke casts the receiver to the type its variant
 * expects, create copies the task with that receiver, and invokeSuspend runs the single suspending
 * call once, returning Unit when it completes.
 */
package unnamed

import android.view.textclassifier.TextClassifier

/**
 * Variant 0 classifies text with a [TextClassifier]; variant 1 runs a spring
 * animation toward the velocity resolved by a [FlingController].
 */
class TextClassifyTask private constructor(
    @JvmField val variant: Byte,
    @JvmField val target: Any?,
    @JvmField val source: Any?,
    @JvmField val packedValue: Long,
    completion: SuspendContinuation?
) : SuspendLambdaBase(2, completion), BinaryFunction {
    /**
     * Set before the suspending call so that a resume only rethrows a delivered failure and
     * returns Unit.
     */
    @JvmField var started = false
    /**
     * The receiver given to invoke: a TextClassifier for variant 0 and a FlingScope for variant 1.
     */
    @JvmField var receiver: Any? = null

    /**
     * Builds variant 0; target holds the runner and source holds the text.
     */
    constructor(
        packedValue: Long,
        completion: SuspendContinuation?,
        runner: ClassificationRunner,
        text: CharSequence
    ) : this(0, runner, text, packedValue, completion)

    /**
     * Builds variant 1; target holds the controller and source holds the progress.
     */
    constructor(
        controller: FlingController,
        packedValue: Long,
        progress: FlingProgress,
        completion: SuspendContinuation?
    ) : this(1, controller, progress, packedValue, completion)

    override fun invoke(scope: Any?, completion: Any?): Any? {
        val unit = UnitValue.INSTANCE
        when (variant.toInt()) {
            0 -> {
                val classifier = scope as TextClassifier
                return (create(completion as SuspendContinuation, classifier) as TextClassifyTask).invokeSuspend(unit)
            }
            else -> {
                val flingScope = scope as FlingScope
                return (create(completion as SuspendContinuation, flingScope) as TextClassifyTask).invokeSuspend(unit)
            }
        }
    }

    override fun create(completion: SuspendContinuation, value: Any?): SuspendContinuation {
        when (variant.toInt()) {
            0 -> {
                val runner = target as ClassificationRunner
                val text = source as CharSequence
                val task = TextClassifyTask(packedValue, completion, runner, text)
                task.receiver = value
                return task
            }
            else -> {
                val task = TextClassifyTask(target as FlingController, packedValue, source as FlingProgress, completion)
                task.receiver = value
                return task
            }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineMarker.COROUTINE_SUSPENDED
        val unit = UnitValue.INSTANCE
        when (variant.toInt()) {
            0 -> {
                if (started) {
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val classifier = receiver as TextClassifier?
                    val runner = target as ClassificationRunner
                    val text = source as CharSequence?
                    started = true
                    // The classifier is read with a nullable cast, so it may be passed as null
                    // here.
                    if (runner.classify(text, packedValue, classifier, this) === suspended) {
                        return suspended
                    }
                }
                return unit
            }
            else -> {
                val controller = target as FlingController
                if (started) {
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val flingScope = receiver as FlingScope?
                    val velocity = controller.resolveVelocity(packedValue)
                    val progress = source as FlingProgress?
                    val step = LambdaBundle(progress, controller, flingScope, 6)
                    started = true
                    val spec = SpecFactory.defaultSpring(0.0f, 0.0f, null, 7)
                    val converter = VectorConverters.floatConverter
                    // The animation starts at 0 with an initial velocity of 0 and targets the
                    // resolved velocity.
                    val initial: Any = 0.0f
                    val targetValue: Any = velocity
                    val initialVelocity: Any = 0.0f
                    val toVector = converter.toVector
                    // The velocity vector comes from the initial velocity; only if that conversion
                    // gives null is a fresh vector made from the start value's vector.
                    val velocityVector = toVector.apply(initialVelocity) as AnimVector?
                    val vector = velocityVector ?: (toVector.apply(initial) as AnimVector).newInstance()
                    val animation = TargetAnimation(spec, converter, initial, targetValue, vector)
                    var animated = Animations.animate(
                        AnimationStateHolder(converter, initial, vector, 56),
                        animation,
                        Long.MIN_VALUE,
                        CallbackBundle(step, 18),
                        this
                    )
                    // Any result other than the suspension marker is collapsed to Unit, so the
                    // task ends with Unit unless animate suspends.
                    if (animated !== suspended) {
                        animated = unit
                    }
                    if (animated === suspended) {
                        return suspended
                    }
                }
                return unit
            }
        }
    }
}
