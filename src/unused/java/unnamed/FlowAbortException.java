/*
 * CancellationException that carries its FlowOwner, left out of serialization by transient.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class FlowAbortException extends CancellationException {
    public final transient FlowOwner flow;

    public FlowAbortException(FlowOwner flow) {
        super("Flow was aborted, no more elements needed");
        this.flow = flow;
    }

    /**
     * Not calling super skips the stack walk, keeping each throw cheap.
     */
    @Override
    public final Throwable fillInStackTrace() {
        // 仅用于控制流, 不收集调用栈
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
