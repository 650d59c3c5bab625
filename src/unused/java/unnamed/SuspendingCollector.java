/*
 * Continuation step that calls block once with context and itself, then returns the value it is
 * resumed with. label tracks progress: 0 before the call, 1 while awaiting the result and 2 once
 * done. Resuming again fails as already completed. Each resume first rethrows a failure result.
 */
package unnamed;

public final class SuspendingCollector extends SuspendStep {
    public byte label;
    public final CoroutineFunction block;
    public final Resumable context;

    public SuspendingCollector(Resumable completion, Resumable resumable, CoroutineFunction coroutineFunction) {
        super(completion);
        this.block = coroutineFunction;
        this.context = resumable;
    }

    @Override
    public final Object resumeWith(Object obj) {
        byte b = this.label;
        if (b == 0) {
            this.label = (byte) 1;
            ShapeOutline.throwIfFailure(obj);
            CoroutineFunction function = this.block;
            TypeChecks.checkArity(2, function);
            return function.invoke(this.context, this);
        }
        if (b != 1) {
            IllegalStateChecks.fail("This coroutine had already completed");
            return null;
        }
        this.label = (byte) 2;
        ShapeOutline.throwIfFailure(obj);
        return obj;
    }
}
