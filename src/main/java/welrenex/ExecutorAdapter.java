package welrenex;

import java.util.concurrent.Executor;

/**
 * An executor over another one, used where a plain {@link Executor} is
 * wanted; it is an {@link ExecutorWrapper}.
 */
public class ExecutorAdapter extends ExecutorWrapper {

	public ExecutorAdapter(Executor delegate) {
		// ExecutorWrapper rejects a null delegate.
		super(delegate);
	}
}
