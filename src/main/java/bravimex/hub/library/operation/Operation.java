package bravimex.hub.library.operation;

import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.operation.exceptions.OperationException;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Section;
import bravimex.hub.persistence.PostConstruct;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ModificationKey;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for logical representation of some concurrent work that can be managed in some way. On its own this
 * class does no work; subclasses implement {@link #doWork()}.
 * 
 * Each Operation has an associated 'owner'. The Operation notifies the owner when work is completed so that
 * the owner can do some clean up.
 * 
 * Operations have an id, a state, can be cancelled, paused, suspended or resumed, and can report
 * their progress (where appropriate).
 */

public class Operation<T> implements PostConstruct, Runnable {
	/**
	 * Column names of the persisted fields; renaming one changes the stored schema.
	 */
	private static final String ID = "id";
	private static final String STATE = "state";
	private static final String IS_CANCELABLE = "isCancelable";
	private static final String IS_PAUSABLE = "isPausable";
	private static final String IS_DETERMINATE = "isDeterminate";
	private static final String IS_FAILURE_TERMINAL = "isFailureTerminal";
	private static final String IS_STATE_CHANGING = "isStateChanging";

	public static class DoubleStartException extends Exception {
		private static final long serialVersionUID = 8758051277016709586L;

		public DoubleStartException(String msg) {
			super(msg);
		}
	}

	/**
	 * Both extend CancellationException, so a catch of that type also catches them.
	 */
	public static class PausedException extends CancellationException {
		private static final long serialVersionUID = 1L;
	}

	public static class SuspensionException extends CancellationException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Loads the operation with the given id from the database, using the owner's type to decide which
	 * operation tables to look in.
	 * 
	 * @throws SQLException
	 */
	public static Operation<?> getOperationById(OperationOwner owner, String operationId) throws SQLException {
		// Tables are tried in a fixed order and the first match wins. Owners that are neither
		// Folio nor Section get null with no log line.
		Operation<?> operation;
		if (owner instanceof Folio) {
			// use folio download to load it
			operation = FolioDownload.getDao().queryForId(operationId);
			if (operation != null) {
				return operation;
			}
			operation = FolioUpdate.getDao().queryForId(operationId);
			if (operation != null) {
				return operation;
			}
			operation = FolioArchive.getDao().queryForId(operationId);
			if (operation != null) {
				return operation;
			}
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", operationId);
		} else if (owner instanceof Section) {
			// use section download to load it
			operation = SectionDownload.getDao().queryForId(operationId);
			if (operation != null) {
				return operation;
			}
			operation = SectionUpdate.getDao().queryForId(operationId);
			if (operation != null) {
				return operation;
			}
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", operationId);
		}
		return null;
	}

	protected OperationOwner _owner;

	@Inject
	OperationManager _operationManager;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	SignalFactory _signalFactory;

	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;

	/**
	 * Counted down once per run by triggerCompletion; resume() replaces it before restarting.
	 */
	private CountDownLatch _latch = new CountDownLatch(1);

	/**
	 * True from start() until triggerCompletion, or a run that stops paused, clears it. resume()
	 * treats false as "may be started again".
	 */
	protected AtomicBoolean _started = new AtomicBoolean(false);
	private boolean _hasPostConstructed = false;

	@DatabaseField(columnName = ID, id = true)
	private String _id = null;

	private Object _stateLock = new Object();
	@DatabaseField(columnName = STATE)
	private OperationState _state = OperationState.INITIALIZED;
	private Throwable _throwable = null;

	protected T _progress = null;

	@DatabaseField(columnName = IS_CANCELABLE)
	protected boolean _isCancelable = false;

	@DatabaseField(columnName = IS_PAUSABLE)
	protected boolean _isPausable = false;

	/* whether or not we have any way of getting percent complete */
	@DatabaseField(columnName = IS_DETERMINATE)
	protected boolean _isDeterminate = false;

	/**
	 * whether or not this operation's failure should be terminal. A terminal failure cleans up and completes the
	 * operation towards its owner; a non-terminal failure leaves the operation registered.
	 */
	@DatabaseField(columnName = IS_FAILURE_TERMINAL)
	protected boolean _isFailureTerminal = true;

	protected ModificationKey _key = null;

	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();
	protected final Object _isFailureTerminalLock = new Object();

	/**
	 * Whether or not this operation performs an action that requires active-state-changing.
	 */
	@DatabaseField(columnName = IS_STATE_CHANGING)
	private boolean _isStateChanging;

	/**
	 * Used for loading and injection; _isStateChanging stays false until the stored value is read.
	 */
	public Operation() {
		// for deserialization
	}

	protected Operation(boolean isStateChanging) {
		_isStateChanging = isStateChanging;
	}

	/**
	 * Creates new Signals and adds this operation to the operation manager, so that
	 * the application can keep track of this operation.
	 */
	@Override
	public void postConstruct() {
		_hasPostConstructed = true;

		// an operation that was active is restored as paused
		if (isActive()) {
			// A reloaded operation cannot still be running, so ACTIVE becomes PAUSED and it needs
			// resume() to run again. No signal is sent because none exists yet.
			_state = OperationState.PAUSED;
		}

		// Until these exist, setState and updateProgress skip dispatching and the signal getters
		// return null.
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();

		// Registered last so the manager never holds an operation without signals.
		_operationManager.registerOperation(this);
	}

	/**
	 * Returns true if this Operation has not yet been post-constructed,
	 * false otherwise.
	 */
	@Override
	public boolean shouldPostConstruct() {
		return _hasPostConstructed == false;
	}

	/**
	 * Sets who the owner of this operation is and registers it with the owner. NOTE:
	 * caller should be responsible for any synchronization needs as this method
	 * has NO synchronization
	 */
	public void setOwner(OperationOwner owner) {
		// A null owner is ignored. triggerCompletion dereferences _owner, so an owner must be set
		// before completion.
		if (owner != null) {
			_owner = owner;
			_owner.registerOperation(this);
		}
	}

	public void start(Executor executor) throws DoubleStartException {
		// The check and the mark are one atomic step, so two racing callers cannot both execute.
		if (_started.getAndSet(true)) {
			throw new DoubleStartException("An Operation can't be started more than once");
		} else {
			executor.execute(this);
		}
	}

	@Override
	public void run() {
		// assume that the current thread was generated by the executor so it is free to be used by this class
		Thread t = Thread.currentThread();
		String name = t.getName();
		// Executor threads are reused, so the name is restored at the end.
		t.setName(this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode()));
		// handle the core execution
		_started.set(true);
		try {
			// compare and set state to active, and if the state was another state, checkForInterruption
			if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
				checkForInterruption();
			}

			doWork();

			// Fails if the state changed during doWork. After a pause-wait the state is ACTIVE
			// again and the retry completes; a cancel or suspend throws instead.
			if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
				// the state changed while working (e.g. paused); handle the interruption and try again
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		} catch (SuspensionException e) {
			// helper exception for suspends, which should barely differ from a cancel
			setState(OperationState.SUSPENDED);
		} catch (PausedException e) {
			// paused by throw-on-pause: stays PAUSED and registered, and resume() starts a new run
			_started.set(false);
			t.setName(name);
			return;
		} catch (CancellationException e) {
			// SuspensionException and PausedException are caught first because they are
			// subclasses of CancellationException.
			setState(OperationState.CANCELLED);
		} catch (Throwable e) {
			// any other failure marks the operation as failed
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			// Stored before FAILED is set, so state-change listeners can already read it through
			// getThrowable.
			synchronized (_throwableLock) {
				_throwable = e;
			}
			setState(OperationState.FAILED);
			// A non-terminal failure keeps whatever cleanUp would remove.
			if (isFailureTerminal()) {
				cleanUp();
			}
		}
		try {
			triggerCompletion(false);
		} catch (OperationException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}
		t.setName(name);
	}

	protected void triggerCompletion(boolean isCancelPrematurely) throws OperationException {
		// Only the first call after a start counts down the latch and fires workDone. If _started
		// is true but the latch is already at zero, one run is being completed twice, and that
		// throws.
		if (_started.getAndSet(false)) {
			if (_latch.getCount() != 0) {
				_latch.countDown();
				_workDoneSignal.dispatch(this);
			} else {
				throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
			}
		}

		// Everything is removed from owner and manager except a non-terminal failure. A premature
		// cancel is removed even when failed. A failed, non-terminal operation stays registered,
		// and with _started now false, resume() can restart it.
		if (isCancelPrematurely || (getState() != OperationState.FAILED) || isFailureTerminal()) {
			_owner.operationComplete(this);
			_operationManager.operationComplete(this);
			_removedSignal.dispatch(this);
		}
	}

	/**
	 * Overload this with the code to be performed by this operation
	 * 
	 * @throws Throwable
	 *             when the work fails
	 */
	protected void doWork() throws Throwable {
		return;
	}

	/**
	 * A convenience method to check for both cancels and pauses in the same call. Default to waiting for resume
	 * upon pause. Use
	 * {@link #checkForInterruption(boolean)}
	 * otherwise.
	 * 
	 * @throws InterruptedException
	 *             if the wait for resume was interrupted
	 */
	protected void checkForInterruption() throws InterruptedException {
		checkForInterruption(false);
	}

	/**
	 * 
	 * @param throwOnPause
	 *            true to throw a PausedException instead of waiting for
	 *            the resume when paused, false to wait for the resume.
	 * @throws InterruptedException
	 */
	protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException {
		// Synchronized on this because waitForResume calls wait(), which needs this monitor.
		// resume, cancel and suspend call notifyAll under the same monitor.
		if (wasInterrupted()) {
			if (!isPaused()) {
				// it was cancelled or suspended
				if (isCancelled()) {
					cleanUp();
					// throw exception to halt the run/doWork method, and catch it in the run method
					// to allow cancellation (suspensions are treated identically)
					throw new CancellationException();
				}
				throw new SuspensionException();
			}
			try {
				if (throwOnPause) {
					// Not an InterruptedException, so the catch below lets it pass straight to the
					// caller.
					throw new PausedException();
				}
				waitForResume();
			} catch (InterruptedException e) {
				// the wait ended with either a cancellation or something else
				if (isCancelled()) {
					cleanUp();
					throw new CancellationException();
				}
				if (isSuspended()) {
					throw new SuspensionException();
				}
				// Any other interruption reaches run() as an ordinary failure.
				throw e;
			}
		}
	}

	/**
	 * Checks to see if an operation was interrupted (paused, cancelled or suspended)
	 * 
	 * @return true if it was paused, cancelled or suspended, false otherwise
	 */
	protected boolean wasInterrupted() {
		synchronized (_stateLock) {
			return _state == OperationState.PAUSED || _state == OperationState.CANCELLED
					|| _state == OperationState.SUSPENDED;
		}
	}

	/**
	 * 
	 * @throws InterruptedException
	 *             when the thread gets notified and something other than pause
	 *             has occurred, e.g. a suspension or cancel
	 */
	protected void waitForResume() throws InterruptedException {
		// The caller must hold this object's monitor, or wait() throws
		// IllegalMonitorStateException. The loop also absorbs spurious wakeups.
		while (getState() == OperationState.PAUSED) {
			wait();
			synchronized (_stateLock) {
				// Cancel and suspend surface as InterruptedException so checkForInterruption can
				// turn them into its own exceptions.
				if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED) {
					throw new InterruptedException("Operation was halted via cancel or suspend");
				}
				// otherwise it is paused still, so loop
			}
		}
	}

	/**
	 * A convenience method to update the progress and dispatch a notification of the progress
	 * 
	 * @param newProgress
	 *            the progress value to update with
	 */
	protected void updateProgress(T newProgress) {
		synchronized (_progressLock) {
			setProgress(newProgress);
			if (_progressSignal != null) {
				_progressSignal.dispatch(this);
			}
		}
	}

	protected void setProgress(T newProgress) {
		synchronized (_progressLock) {
			_progress = newProgress;
		}
	}

	/**
	 * Clean up such as deleting temporary files, etc.
	 */
	protected void cleanUp() {
		// don't do anything here by defaults in case it makes sense to leave around the temporary files
	}

	/**
	 * Atomic compare state and then set to new state if comparison equality is true.
	 * 
	 * @param compareState
	 *            the state to compare to
	 * @param newState
	 *            the new state to set if comparison is successful
	 * @return true/false as result of equality comparison
	 */
	public boolean compareAndSetState(OperationState compareState, OperationState newState) {
		synchronized (_stateLock) {
			// setState takes _stateLock again, which the reentrant monitor allows, so check and
			// set happen under one hold.
			if (_state.equals(compareState)) {
				setState(newState);
				return true;
			}
		}
		return false;
	}

	/**
	 * Attempts to pause this operation if this operation is able to pause.
	 * 
	 * @return true if this operation is able to pause, false otherwise
	 */
	public boolean pause() {
		boolean success = true;
		synchronized (_stateLock) {
			if (_state.equals(OperationState.PAUSED)) {
				// already paused
			} else if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
				setState(OperationState.PAUSED);
			} else {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Attempts to resume this operation if this operation is able to resume. The
	 * operation can be interrupted using the
	 * {@link #checkForInterruption()} throughout the
	 * implemented doWork method of subclasses.
	 * 
	 * @return true if this operation is able to resume, false otherwise
	 */
	public boolean resume() {
		boolean success = true;
		boolean wasPaused = false;
		// Takes this before _stateLock, the same order checkForInterruption uses, so the two
		// cannot deadlock.
		synchronized (this) {
			synchronized (_stateLock) {
				if (_state.equals(OperationState.PAUSED)) {
					setState(OperationState.ACTIVE);
					// notify all the pause waiters waiting on this lock for the
					// resume state change
					notifyAll();
					wasPaused = true;
				}
			}
		}
		// Any operation not currently started is restarted, whatever its state, including failed
		// and completed ones. A fresh latch is needed because the previous run left it at zero.
		if (!_started.get()) {
			try {
				setState(OperationState.ACTIVE);
				_throwable = null;
				_latch = new CountDownLatch(1);
				start(_executor);
				return true;
			} catch (DoubleStartException e) {
				DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
			}
		}

		// False when the state was not PAUSED and no restart happened, such as a running ACTIVE
		// operation.
		if (!wasPaused) {
			success = false;
		}

		return success;
	}

	/**
	 * Attempts to cancel this operation if this operation is able to cancel.
	 * 
	 * @return true if this operation is able to cancel, false otherwise
	 */
	public boolean cancel() {
		boolean success = true;
		if (_isCancelable) {
			OperationState prevState;
			synchronized (_stateLock) {
				prevState = _state;
				setState(OperationState.CANCELLED);
			}

			// Read as (started and not failed) or already cancelled. In those cases the worker is
			// woken, throws at checkForInterruption and completes itself. Otherwise no worker will
			// do it, so cleanup and completion run here, and isCancelPrematurely forces removal
			// even for a failed operation.
			if (_started.get() && prevState != OperationState.FAILED || prevState == OperationState.CANCELLED) {
				// wake the running operation so it notices the cancellation
				synchronized (this) {
					notifyAll();
				}
			} else {
				cleanUp();
				try {
					triggerCompletion(true);
				} catch (OperationException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}
		} else {
			// A non-cancelable operation keeps its state.
			success = false;
		}
		return success;
	}

	/**
	 * Suspends this operation, which is similar to {@link #cancel()}
	 * , with the exception that the state is set to suspended and, when no run
	 * is in progress, completion is triggered on the executor.
	 */
	public boolean suspend() {
		// Ignores the pausable and cancelable flags and always reports success.
		setState(OperationState.SUSPENDED);
		synchronized (this) {
			notifyAll();
		}

		// A running worker completes itself; otherwise completion runs on the executor, off the
		// caller's thread.
		if (!_started.get()) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						triggerCompletion(true);
					} catch (OperationException e) {
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			});
		}
		return true;
	}

	public String getId() {
		synchronized (_idLock) {
			return _id;
		}
	}

	public void setId(String id) {
		synchronized (_idLock) {
			_id = id;
		}
	}

	public OperationOwner getOwner() {
		return _owner;
	}

	public OperationState getState() {
		synchronized (_stateLock) {
			return _state;
		}
	}

	protected OperationState setState(OperationState newState) {
		synchronized (_stateLock) {
			OperationState stateBefore = _state;
			// Setting the current state again is a no-op with no signal. Listeners run while
			// _stateLock is held. Returns the state from before the call.
			if (!_state.equals(newState)) {
				_state = newState;
				if (_stateChangeSignal != null) {
					_stateChangeSignal.dispatch(this);
				}
			}
			return stateBefore;
		}
	}

	public boolean isActive() {
		return getState() == OperationState.ACTIVE;
	}

	public boolean isCancelled() {
		return getState() == OperationState.CANCELLED;
	}

	public boolean isPaused() {
		return getState() == OperationState.PAUSED;
	}

	public boolean isSuspended() {
		return getState() == OperationState.SUSPENDED;
	}

	public boolean isDone() {
		// Depends on declaration order: every OperationState declared at or after COMPLETED counts
		// as done.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}

	public boolean isCancelable() {
		return _isCancelable;
	}

	public boolean isPausable() {
		return _isPausable;
	}

	public boolean isDeterminate() {
		return _isDeterminate;
	}

	public boolean isFailureTerminal() {
		synchronized (_isFailureTerminalLock) {
			return _isFailureTerminal;
		}
	}

	public T getProgress() {
		synchronized (_progressLock) {
			return _progress;
		}
	}

	public Throwable getThrowable() {
		synchronized (_throwableLock) {
			return _throwable;
		}
	}

	public boolean isStateChanging() {
		return _isStateChanging;
	}

	public Signal<Operation<T>> getWorkDoneSignal() {
		return _workDoneSignal;
	}

	public Signal<Operation<T>> getStateChangeSignal() {
		return _stateChangeSignal;
	}

	public Signal<Operation<T>> getRemovedSignal() {
		return _removedSignal;
	}

	public Signal<Operation<T>> getProgressSignal() {
		return _progressSignal;
	}

	public void provideKey(ModificationKey key) {
		_key = key;
	}
}
