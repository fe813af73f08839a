package bravimex.hub.content.overlays.binding;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.OnEventOverlayBinding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs at most maxSimultaneousTasks actions on the executor at once. The rest wait in FIFO order
 * and start as running ones finish or are cancelled. All state is guarded by this object's
 * monitor.
 */
class OverlayActionTaskScheduler
{
	private static final class QueuedRunnable
	{
		final String id;
		final Runnable runnable;
		final OnEventOverlayBinding.Type event;

		QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event)
		{
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}

	/**
	 * Pairs the future handed to the executor with the id and event that cancellation matches
	 * against.
	 */
	private static final class Wrapper
	{
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;

		Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event)
		{
			this.task = task;
			this.id = id;
			this.event = event;
		}

		void cancel()
		{
			task.cancel(true);
		}
	}

	/**
	 * Default LinkedBlockingQueue capacity is Integer.MAX_VALUE, so offer only fails once that
	 * many tasks are waiting.
	 */
	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	private final Executor   _executor;
	private final int        _maxSimultaneousTasks;
	private boolean          _isPaused = false;
	/**
	 * Holds an entry only for a Runnable that is also in _runningTasks.
	 */
	private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

	/**
	 * Constructor.
	 * @param executor Executor to use for running scheduled tasks.
	 * @param maxSimultaneousTasks Maximum number of tasks to run at the same time.
	 */
	public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks)
	{
		// With zero, nothing could ever run, and so nothing would ever pull a queued task.
		if (maxSimultaneousTasks < 1)
			throw new IllegalArgumentException("Must be able to run at least 1 task!");

		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type event)
	{
		if (hasCapacityToRun() == false || _isPaused)
		{
			boolean success = _queue.offer(new QueuedRunnable(runnable, id, event));

			if (!success)
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
		}
		else
		{
			// Registered before execute so that the completion listener finds these entries even
			// when the task finishes quickly.
			Wrapper wrapped = wrap(runnable, id, event);
			_runnableToWrapper.put(runnable, wrapped);
			_runningTasks.add(runnable);
			_executor.execute(wrapped.task);
		}
	}

	/**
	 * Cancels all tasks that were scheduled with the same id.
	 * Running tasks with the same id may have already completed
	 * by the time this method returns.
	 */
	public synchronized void cancelTasksById(String id)
	{
		// Remove queued tasks with the same id
		Iterator<QueuedRunnable> iQueued = _queue.iterator();

		while (iQueued.hasNext())
		{
			QueuedRunnable next = iQueued.next();

			if (next.id.equals(id))
				iQueued.remove();
		}

		// Handle running tasks
		Iterator<Runnable> iRunning = new ArrayList<Runnable>(_runningTasks).iterator();

		while (iRunning.hasNext())
		{
			Runnable            next = iRunning.next();
			Wrapper wrapped = _runnableToWrapper.get(next);

			if (wrapped != null && wrapped.id.equals(id))
			{
				// Removed before cancelling, so the task stops counting against capacity at once.
				_runnableToWrapper.remove(next);
				_runningTasks.remove(next);
				wrapped.cancel();
			}
		}
	}

	/**
	 * Cancels all tasks that were scheduled with the given id and event.
	 * Running tasks with the same id and event may have already completed
	 * by the time this method returns.
	 */
	public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event)
	{
		// Remove queued tasks for the same event and id
		Iterator<QueuedRunnable> iQueued = _queue.iterator();

		while (iQueued.hasNext())
		{
			QueuedRunnable next = iQueued.next();

			if (next.id.equals(id) && next.event == event)
				iQueued.remove();
		}

		// Handle running tasks
		Iterator<Runnable> iRunning = new ArrayList<Runnable>(_runningTasks).iterator();

		while (iRunning.hasNext())
		{
			Runnable            next = iRunning.next();
			Wrapper wrapped = _runnableToWrapper.get(next);

			if (wrapped != null && wrapped.id.equals(id) && wrapped.event == event)
			{
				_runnableToWrapper.remove(next);
				_runningTasks.remove(next);
				wrapped.cancel();
			}
		}
	}

	public synchronized void cancelAll()
	{
		// Cancel queued tasks
		_queue.clear();

		// Cancel running tasks
		Iterator<Runnable> iRunning = _runningTasks.iterator();

		while (iRunning.hasNext())
		{
			Runnable next = iRunning.next();
			Wrapper wrapped = _runnableToWrapper.get(next);
			iRunning.remove();

			if (wrapped != null)
				wrapped.cancel();
		}

		_runnableToWrapper.clear();
	}

	private synchronized boolean hasCapacityToRun()
	{
		// For example, with a maximum of 2 and two running, a third schedule call goes to the
		// queue.
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * Called by completion listener, assumes at least one task has
	 * completed since it was last called.
	 */
	private synchronized void onTaskComplete(Runnable task, String id)
	{
		// Reached on normal completion, failure and cancellation alike, because the listener fires
		// whenever the future is done.
		_runnableToWrapper.remove(task);
		_runningTasks.remove(task);

		runNextTask();
	}

	/**
	 * Wraps Runnable tasks so we can be notified when they complete.
	 */
	private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type event)
	{
		// Exceptions from the action, CancellationException included, are captured by the future
		// rather than thrown on the executor thread.
		ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(task, null);
		// The listener runs on whichever thread completes or cancels the future.
		futureTask.addListener(new Runnable()
		{
			@Override
			public void run()
			{
				onTaskComplete(task, id);
			}
		}, MoreExecutors.directExecutor());

		return new Wrapper(futureTask, id, event);
	}

	private synchronized void runNextTask()
	{
		if (_isPaused == false)
		{
			// Takes the oldest queued task. schedule then starts it in the slot just freed.
			QueuedRunnable runnable = _queue.poll();

			if (runnable != null)
				schedule(runnable.runnable, runnable.id, runnable.event);
		}
	}
}
