/*
 * Process-wide singleton that holds two fixed thread pools, of five and forty threads, each
 * wrapped in an ExecutorProvider.
 */
package welrenex;

import java.util.concurrent.Executors;

public class ExecutorHolder {

	private final int largePoolSize = 40;
	private final int unusedPoolSize = 10;

	private final ExecutorProvider smallPool = new ExecutorProvider(Executors.newFixedThreadPool(5));

	private final ExecutorProvider largePool = new ExecutorProvider(Executors.newFixedThreadPool(largePoolSize));

	/**
	 * Created eagerly when the class loads, so both pools exist from first use.
	 */
	private static final ExecutorHolder INSTANCE = new ExecutorHolder();

	public static final ExecutorHolder getInstance(){
		return INSTANCE;
	}

	private ExecutorHolder(){

	}

	public ExecutorProvider getSmallPool(){
		return smallPool;
	}

	public ExecutorProvider getLargePool(){
		return largePool;
	}
}
