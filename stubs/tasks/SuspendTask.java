// Stand-in for the runtime's base of a compiled suspend block: it keeps the continuation it was
// handed and is itself the continuation its body runs under.
package tasks;

import async.Resumable;

import kotlin.coroutines.CoroutineContext;

public abstract class SuspendTask implements Resumable {
	private final Resumable completion;

	protected SuspendTask(Resumable completion) {
		this.completion = completion;
	}

	/** A copy of this block that runs for the given caller with the given value. */
	public abstract Resumable create(Resumable completion, Object value);

	public abstract Object invokeSuspend(Object result);

	@Override
	public CoroutineContext getContext() {
		return completion.getContext();
	}

	@Override
	public void resumeWith(Object result) {
		completion.resumeWith(invokeSuspend(result));
	}
}
