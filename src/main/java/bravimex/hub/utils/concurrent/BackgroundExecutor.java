/*
 * Hands every submitted command to one cached thread pool, which reuses idle threads and creates
 * new ones on demand, named through ThreadUtils.
 */
package bravimex.hub.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {

	private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
	
	@Inject
	public BackgroundExecutor() {
	}

	@Override
	public void execute(Runnable command) {
		_instance.execute(command);
	}

}
