/*
 * Limits how many tasks run at once on an executor and keeps the surplus in a caller-supplied
 * queue. schedule either starts a task, wrapped in a future, or queues it. Each wrapper's
 * completion listener frees the slot and pulls the next queued task, so the queue drains one task
 * per completion. pause stops new starts but leaves running tasks alone, and resume fills the free
 * slots. Every method shares the one object monitor, and listeners re-enter it on the completing
 * thread.
 */
package bravimex.hub.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Runs tasks on an executor, limiting how many run at once and queueing the rest.
 */
public class TaskScheduler {

	/**
	 * Tasks currently occupying a slot; its size against the limit decides whether schedule starts
	 * or queues a task.
	 */
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	private final Executor _executor;
	private final BlockingQueue<Runnable> _queue;
	private final int _maxSimultaneousTasks;
	private boolean _isPaused = false;
	/**
	 * Maps each running task to its future so that cancel can find it; a task's entry is removed
	 * when its future completes.
	 */
	private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

	/**
	 * A limit below 1 is rejected, because with 0 slots hasCapacityToRun would be false forever
	 * and queued tasks would never start.
	 */
	TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks) {
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_queue = queue;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * With a limit of 2, scheduling A, B and C starts A and B and queues C. When A finishes,
	 * onTaskComplete frees its slot and passes C back through here.
	 */
	public synchronized void schedule(final Runnable task) {
		if (hasCapacityToRun() && !_isPaused) {
			ListenableFutureTask<Void> wrap = wrap(task);
			_taskToWrapper.put(task, wrap);
			_runningTasks.add(task);
			_executor.execute(wrap);
		}
		else {
			_queue.add(task);
		}
	}
	
	/**
	 * Starts as many queued tasks as there are free slots; the rest are pulled in one by one as
	 * running tasks complete.
	 */
	public synchronized void resume() {
		if (_isPaused) {
			_isPaused = false;
			while (hasCapacityToRun() && !_queue.isEmpty()) {
				runNextTask();
			}
		}
	}

	public synchronized void pause() {
		_isPaused = true;
	}
	
	public synchronized boolean isPaused() {
		return _isPaused;
	}
	
	/**
	 * Only started tasks have a wrapper, so for a task still in the queue this call does nothing.
	 */
	public synchronized void cancel(Runnable task) {
		ListenableFuture<Void> wrapper = _taskToWrapper.get(task);
		if (wrapper != null) {
			wrapper.cancel(true);
		}
	}
	
	/**
	 * The queue is cleared first, so completion listeners fired by the cancels below find nothing
	 * to start.
	 */
	public synchronized void cancelAll() {
		_queue.clear();
		Iterator<Runnable> iterator = _runningTasks.iterator();
		while (iterator.hasNext()) {
			Runnable task = iterator.next();
			ListenableFuture<Void> wrap = _taskToWrapper.get(task);
			// The task leaves the set before cancel, because cancel runs the listener at once, and
			// its removal from the set would otherwise break this iteration.
			iterator.remove();
			wrap.cancel(true);
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock while tasks complete.
	 */
	synchronized Set<Runnable> getRunningTasks() {
		return new LinkedHashSet<Runnable>(_runningTasks);
	}

	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * The slot is freed before runNextTask, so the schedule call inside it finds capacity and
	 * starts the task instead of queueing it again.
	 */
	private synchronized void onTaskComplete(Runnable task) {
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
		ListenableFutureTask<Void> wrap = ListenableFutureTask.create(task, null);
		// directExecutor runs the listener on the completing thread; the monitor is
		// re-entrant, so this also works from inside cancel.
		wrap.addListener(new Runnable() {
			@Override
			public void run() {
				onTaskComplete(task);
			}
		}, MoreExecutors.directExecutor());
		return wrap;
	}

	/**
	 * Takes at most one task, so each completion starts one replacement; resume loops over this to
	 * fill several slots.
	 */
	private synchronized void runNextTask() {
		if (!_isPaused) {
			Runnable nextTask = _queue.poll();
			if (nextTask != null) {
				schedule(nextTask);
			}
		}
	}
}
