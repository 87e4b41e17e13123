package welrenex;

import java.util.concurrent.Executor;

/**
 * The name {@link ExecutorHolder} gives its pools; it is an
 * {@link ExecutorWrapper}.
 */
public class ExecutorProvider extends ExecutorWrapper {

	public ExecutorProvider(Executor delegate) {
		super(delegate);
	}
}
