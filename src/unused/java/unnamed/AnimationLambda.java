/*
 * Shared lambda class whose kind byte picks one of two bodies. Kind 0, from the first constructor,
 * applies alpha, scale and transform origin to a LayerScope. Each of those values comes from its
 * animated value or a default and is then adjusted by the state's overrides while the state is
 * active, with the results saved in the state. Kind 1, from the second constructor, maps a
 * TransitionPhase to an OriginValue. The generic first, second and third fields change meaning
 * with kind.
 */
package unnamed;

public final class AnimationLambda extends LambdaBase implements SuspendBlock {

    public final byte kind;
    public final Object first, second, third;
    public final LayerAnimationState state;

    public AnimationLambda(LayerAnimationState state,
                                   AnimationSource animatedAlpha,
                                   AnimationSource animatedScale,
                                   AnimationSource animatedOrigin) {
        super(1);
        this.kind = 0;
        this.state = state;
        this.first = animatedAlpha;
        this.second = animatedScale;
        this.third = animatedOrigin;
    }

    @Override
    public final Object invoke(Object value) {
        byte kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        LayerAnimationState state = this.state;
        Object third = this.third;
        switch (kind) {
            case 0 -> {
                LayerScope drawScope = (LayerScope) value;
                AnimatedValue animatedAlpha = (AnimatedValue) first;
                // A missing animation counts as 1f; an active state with alpha override enabled
                // multiplies in the override, e.g. 0.5 * 0.8 = 0.4.
                float alpha = animatedAlpha != null ?
                        ((Number) animatedAlpha.getValue()).floatValue() : 1f;
                OverrideSet overrides = state.overrides;
                FloatHolder scaleOverride = (FloatHolder) overrides.scaleValue;
                alpha *= state.isActive() && (Boolean) ((ValueHolder) overrides.alphaEnabled).getValue()
                        ? ((FloatHolder) overrides.alphaValue).current() : 1f;
                // Applied values are stored in lastAlpha, lastScale and lastOrigin only while
                // active; kind 1 reads lastOrigin back in phase 2.
                if (state.isActive()) {state.lastAlpha = alpha;}
                drawScope.setAlpha(alpha);
                AnimatedValue animatedScale = (AnimatedValue) second;
                float scale = animatedScale != null ?
                        ((Number) animatedScale.getValue()).floatValue() : 1f;
                boolean scaleOverridden = state.isActive() && (Boolean) ((ValueHolder) overrides
                        .scaleEnabled).getValue();
                scale *= scaleOverridden ? scaleOverride.current() : 1f;
                if (state.isActive()) {
                    state.lastScale = scale;
                    if (scaleOverridden) {scaleOverride.current();}
                    // With a scale override active, each frame records the scale and the
                    // milliseconds since state.mark into a ValueRecorder, created on first use.
                    if (scaleOverridden) {
                        ValueRecorder recorder = state.recorder;
                        if (recorder == null) {
                            recorder = new ValueRecorder(false);
                            state.recorder = recorder;
                        }
                        long mark = state.mark;
                        long now = MonotonicClock.now();
                        long elapsed;
                        // True only when mark is Long.MAX_VALUE or Long.MIN_VALUE: mark - 1 then
                        // equals MAX_VALUE - 1 or MAX_VALUE, and OR-ing 1 gives MAX_VALUE in both
                        // cases.
                        if ((1L | mark - 1L) == Long.MAX_VALUE) {
                            // 无限标记: 对原始值取反, 保留最低位
                            long raw = TimeMath.rawValue(mark);
                            TimeUnitKind unit = DurationOps.defaultUnit;
                            // E.g. raw 6 gives -6, and raw 7 gives -6 + 1 = -5.
                            elapsed = (-(raw >> 1) << 1) + ((int) raw & 1);
                            int mode = DurationFlags.mode;
                        } else {
                            elapsed = TimeMath.elapsedSince(now, mark);
                        }
                        recorder.record(scale, DurationOps.toMillis(elapsed));
                    }
                }
                drawScope.setScaleX(scale);
                drawScope.setScaleY(scale);

                AnimatedValue animatedOrigin = (AnimatedValue) third;
                // OriginValue.DEFAULT is used without an animation; an enabled origin override
                // replaces the value outright rather than combining with it.
                long origin = animatedOrigin != null
                        ? ((OriginValue) animatedOrigin.getValue()).packed : OriginValue.DEFAULT;
                boolean adjustOrigin = state.isActive()
                        && (Boolean) ((ValueHolder) overrides.originEnabled).getValue();
                origin = adjustOrigin ? ((OriginValue) ((ValueHolder) overrides.originValue).getValue()).packed : origin;
                if (state.isActive()) {
                    state.lastOrigin = origin;
                }
                drawScope.setTransformOrigin(origin);
                return UnitValue.INSTANCE;
            }
            default -> {
                // Kind 1 branch: the fields hold initialOrigin, the EnterState and the
                // PlaceholderState.
                TransitionPhase phase = (TransitionPhase) value;
                PlaceholderState placeholderState = (PlaceholderState) third;
                OriginValue result = null;
                // Phase ordinal 0 prefers the enter state's scale-change origin, then the
                // placeholder's; 1 keeps the initial origin; 2 uses the placeholder's origin or
                // falls back to lastOrigin; any null result becomes OriginValue.DEFAULT.
                switch (phase.ordinal()) {
                    case 0 -> {
                        ScaleChange change = ((EnterState) second).data.scaleChange;
                        if (change != null) {
                            result = new OriginValue(change.origin);
                        } else {
                            ScaleChange placeholderChange = placeholderState.data.scaleChange;
                            if (placeholderChange != null) {
                                result = new OriginValue(placeholderChange.origin);
                            }
                        }
                    }
                    case 1 -> result = (OriginValue) first;
                    case 2 -> {
                        ScaleChange change = placeholderState.data.scaleChange;
                        result = new OriginValue(change != null ? change.origin : state.lastOrigin);
                    }
                    default -> {
                        // Any other ordinal goes to IllegalStateChecks.unreachable(); the null
                        // return follows only if that call returns.
                        IllegalStateChecks.unreachable();
                        return result;
                    }
                }
                return new OriginValue(result != null ? result.packed : OriginValue.DEFAULT);
            }
        }
    }

    public AnimationLambda(OriginValue initialOrigin,
                                   EnterState anim,
                                   PlaceholderState placeholderState,
                                   LayerAnimationState state) {
        super(1);
        this.kind = 1;
        this.first = initialOrigin;
        this.second = anim;
        this.third = placeholderState;
        this.state = state;
    }
}
