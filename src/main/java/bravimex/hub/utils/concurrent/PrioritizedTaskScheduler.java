package bravimex.hub.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A TaskScheduler whose queued tasks start in priority order: the priority that compares lowest
 * starts first, equal priorities start in the order they were scheduled, and a null priority
 * starts last. With preemption allowed, a task that finds every slot taken interrupts the
 * running task of the lowest priority, if that one ranks below it; the interrupted task's owner
 * is expected to schedule it again.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> extends TaskScheduler {

	public enum PreemptionOptions {
		NOT_ALLOWED,
		ALLOWED
	}

	/**
	 * The queue holds only PrioritizedTasks, so this cast is safe.
	 */
	private static final Comparator<Runnable> QUEUE_ORDER = new Comparator<Runnable>() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public int compare(Runnable a, Runnable b) {
			return ((PrioritizedTaskScheduler.PrioritizedTask) a).compareTo((PrioritizedTaskScheduler.PrioritizedTask) b);
		}
	};

	private final PriorityBlockingQueue<Runnable> _queue;
	private final PreemptionOptions _preemptionOptions;
	private final AtomicLong _sequence = new AtomicLong();

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
	}

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
		this(executor, new PriorityBlockingQueue<Runnable>(11, QUEUE_ORDER), maxSimultaneousTasks, preemptionOptions);
	}

	private PrioritizedTaskScheduler(Executor executor, PriorityBlockingQueue<Runnable> queue, int maxSimultaneousTasks,
			PreemptionOptions preemptionOptions) {
		super(executor, queue, maxSimultaneousTasks);
		_queue = queue;
		_preemptionOptions = preemptionOptions;
	}

	/**
	 * Runs the task at the given priority, now if a slot is free, otherwise once it is the most
	 * urgent task waiting.
	 */
	public synchronized void schedule(Runnable task, P priority) {
		PrioritizedTask prioritizedTask = new PrioritizedTask(task, priority, _sequence.getAndIncrement());

		if (_preemptionOptions != PreemptionOptions.ALLOWED || isPaused() || hasCapacityToRun()) {
			schedule(prioritizedTask);
			return;
		}

		PrioritizedTask lowest = null;
		for (Runnable running : getRunningTasks()) {
			@SuppressWarnings("unchecked")
			PrioritizedTask candidate = (PrioritizedTask) running;
			if (lowest == null || candidate.compareTo(lowest) > 0) {
				lowest = candidate;
			}
		}

		// Queued first, so the slot that the cancel frees goes to the most urgent waiting task.
		_queue.add(prioritizedTask);
		if (lowest != null && prioritizedTask.compareTo(lowest) < 0) {
			cancel(lowest);
			// A task cancelled before it started waits for another slot, in a new wrapper, as the
			// cancelled one must never run it.
			if (!lowest._started) {
				lowest._abandoned = true;
				_queue.add(new PrioritizedTask(lowest._task, lowest._priority, lowest._sequence));
			}
		}
	}

	/**
	 * A task with its priority and the order in which it was scheduled.
	 */
	private class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {
		private final Runnable _task;
		private final P _priority;
		private final long _sequence;
		/** Both guarded by the scheduler's lock. */
		private boolean _started = false;
		private boolean _abandoned = false;

		PrioritizedTask(Runnable task, P priority, long sequence) {
			_task = task;
			_priority = priority;
			_sequence = sequence;
		}

		@Override
		public void run() {
			synchronized (PrioritizedTaskScheduler.this) {
				if (_abandoned) {
					return;
				}
				_started = true;
			}
			_task.run();
		}

		@Override
		public int compareTo(PrioritizedTask other) {
			int result;
			if (_priority == null || other._priority == null) {
				result = (_priority == null ? 1 : 0) - (other._priority == null ? 1 : 0);
			} else {
				result = _priority.compareTo(other._priority);
			}
			return result != 0 ? result : Long.compare(_sequence, other._sequence);
		}
	}
}
