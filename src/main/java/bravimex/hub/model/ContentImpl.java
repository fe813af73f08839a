/*
 * Base for persisted model content: it holds installed and server versions, storage paths and the
 * running operations, guarded by one read/write lock and stored through ORMLite by a subclass DAO.
 * While a state-changing operation is registered, another one with a different id is rejected.
 * Registering hands that operation the modification key that the guarded setters check by
 * reference, and completing it clears the operation and replaces the key. The version and install
 * setters and the operation calls snapshot the derived canDownload, canArchive and canUpdate flags
 * and change state under the write lock. They then dispatch the property changes on the signal
 * made in postConstruct after unlocking. Changes clear the persisted flag, and persist writes only
 * while that flag is clear and the row has not been deleted by unpersist.
 */
package bravimex.hub.model;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.persistence.ModelObjectCache;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.persistence.PostConstruct;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.signal.collection.SignalingHashMap;
import bravimex.hub.signal.collection.SignalingMap;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.ModificationKey;
import bravimex.hub.utils.StorageLocation;
import bravimex.hub.utils.StorageUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentImpl<T> implements Content<T>, PostConstruct {
	/**
	 * Shared token passed to the public constructor to mark a brand-new object rather than one
	 * built by the no-argument constructor.
	 */
	public final static NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

	/**
	 * Callers must present this token to change the object, and validateKey compares it by
	 * reference. registerOperation hands it to the state-changing operation, and operationComplete
	 * replaces it, so the old holder loses access.
	 */
	protected ModificationKey modificationKey = new ModificationKey();
	/**
	 * Created in postConstruct, so it is null until then and a dispatch before that throws
	 * NullPointerException.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

	/**
	 * The fields below are read under _readLock and written under _writeLock. The setters call the
	 * can* checks while holding the write lock, which works because the write-lock holder may also
	 * take the read lock.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	@Inject
	PersistenceManager _persistenceManager;
	@Inject
	SignalFactory _signalFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	FileUtils _fileUtils;
	@Inject
	StorageUtils _storageUtils;

	/**
	 * Running operations keyed by operation id; a later operation with the same id replaces the
	 * earlier entry.
	 */
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

	/**
	 * -1 means there is no server version; markForDeletion sets it back to -1.
	 */
	@DatabaseField(columnName = "currentServerVersion")
	protected int _currentServerVersion = -1;
	/**
	 * -1 means nothing is installed, which canDownload requires.
	 */
	@DatabaseField(columnName = "installedVersion")
	protected int _installedVersion = -1;
	@DatabaseField(columnName = "isInstalled")
	protected boolean _isInstalled = false;
	@DatabaseField(columnName = "shouldPersist")
	protected boolean _shouldPersist = true;

	/**
	 * True once the stored state-changing operation has been resolved or there was nothing to
	 * resolve; this object is also the monitor for that one-time load.
	 */
	private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(
			false);
	@DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
	protected Operation<?> _currentStateChangingOperation = null;

	@DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
	protected File _tempFile = null;
	/**
	 * Cached only when a volume id is set; see getRoot.
	 */
	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;
	@DatabaseField(columnName = "volumeId")
	protected String _volumeId;
	/**
	 * Primary key, a random UUID for new objects; it also serves as the temp file prefix and the
	 * directory name under the storage root.
	 */
	@DatabaseField(columnName = "localStorageId", id = true)
	protected String _localStorageId;

	/**
	 * False means the in-memory state differs from the stored row; setters clear it and persist
	 * sets it before writing.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * Set once the row is deleted, after which persist never writes.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	private boolean _hasPostConstructed = false;

	/**
	 * Marks the object as already saved and leaves the stored operation to be loaded on first
	 * access, which suits objects read back from the database.
	 */
	ContentImpl() {
		_persisted.set(true);
	}

	/**
	 * For a new object: a fresh UUID storage id, nothing stored to load, and marked unsaved so the
	 * first persist writes it.
	 */
	public ContentImpl(NewInstanceKey key) {
		_localStorageId = UUID.randomUUID().toString();
		_haveLoadedCurrentStateChangingOperation.set(true);
		_persisted.set(false);
	}

	@Override
	public void postConstruct() {
		// This uses the injected signal factory, so it must run after injection;
		// shouldPostConstruct then reports false so it is not repeated.
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	/**
	 * The subclass DAO for the concrete type, keyed by the local storage id.
	 */
	protected abstract Dao<T, String> getInternalDao() throws SQLException;

	/**
	 * Puts this object into the DAO's object cache under its storage id, casting that cache to
	 * ModelObjectCache; a SQLException is only logged.
	 */
	protected void addToCache(Class<T> clz) {
		try {
			((ModelObjectCache) getInternalDao().getObjectCache())
					.silentPut(clz, _localStorageId, getTyped());
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"The was a problem adding an [%s] to the database cache",
					this);
		}
	}

	/**
	 * Returns the live map, not a copy; the read lock covers only fetching the reference, so
	 * callers see later additions and removals.
	 */
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		_readLock.lock();
		try {
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}

	public Operation<?> getCurrentStateChangingOperation() {
		return _getCurrentStateChangingOperation();
	}

	/**
	 * The first call swaps the stored reference for the operation loaded by its id. The flag is
	 * set before the load, so a failed load is logged and not retried, leaving the stored
	 * reference in place.
	 */
	protected Operation<?> _getCurrentStateChangingOperation() {
		Operation<?> loaded = null;
		synchronized (_haveLoadedCurrentStateChangingOperation) {
			if (!_haveLoadedCurrentStateChangingOperation.getAndSet(true)
					&& _currentStateChangingOperation != null) {
				try {
					loaded = _currentStateChangingOperation = Operation
							.getOperationById(this,
									_currentStateChangingOperation.getId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e,
							"Unable to load [%s] from the database", this);
				}
			}
		}
		// setOwner registers the operation, which takes the write lock, so it runs outside the
		// monitor that a writer holding that lock may be waiting for.
		if (loaded != null) {
			loaded.setOwner(this);
		}
		_readLock.lock();
		try {
			return _currentStateChangingOperation;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Snapshots the derived flags. A state-changing operation is then checked against the current
	 * one, stored, handed the key and saved in the background, and every operation is added to the
	 * running map by id.
	 */
	@Override
	public void registerOperation(Operation<?> operation) {
		List<PropertyChange<T>> changes = null;
		_writeLock.lock();
		Queue<Object> initialValues = null;
		try {
			initialValues = getCalculatedPropertyValues();
			if (operation.isStateChanging()) {
				Operation<?> currentOperation = _getCurrentStateChangingOperation();
				// The same instance or the same id counts as the current operation, so
				// re-registering it passes; a current operation with a null id never blocks.
				if (currentOperation != null
						&& !currentOperation.equals(operation)
						&& currentOperation.getId() != null
						&& !currentOperation.getId().equals(operation.getId())) {
					throw new IllegalArgumentException(
							"Cannot add a StateChanging Operation when one already exists");
				}
				// This is a reference comparison, so only a new instance changes the field and
				// fires a change.
				if (_getCurrentStateChangingOperation() != operation) {
					_currentStateChangingOperation = operation;
					_persisted.set(false);
					changes = PropertyChange.createList(this,
							"currentStateChangingOperation", null,
							_getCurrentStateChangingOperation());
				}
				// The key is handed over even when nothing changed, so a re-registered operation
				// can still use the guarded setters.
				operation.provideKey(modificationKey);
				if (changes != null) {
					// persist takes the read lock on the executor thread, so it waits until this
					// method releases the write lock.
					backgroundPersist();
				}
			}
			_currentOperations.put(operation.getId(), operation);
		} finally {
			_writeLock.unlock();
			// Listeners run without the write lock. The derived changes compare the snapshot with
			// fresh can* values; for example, canDownload true before registering becomes false
			// after.
			if (changes != null) {
				changes.addAll(getCalculatedChanges(initialValues));
				_changedSignal.dispatch(changes);
			}
		}
	}

	/**
	 * Wraps persist in a FutureTask with a null result and hands it to the executor; a
	 * SQLException is logged, not rethrown.
	 */
	private void backgroundPersist() {
		FutureTask<Void> persister = new FutureTask<Void>(new Runnable() {

			@Override
			public void run() {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e,
							"Unable to persist content [%s]", ContentImpl.this);
				}
			}
		}, (Void) null);
		_executor.execute(persister);
	}

	/**
	 * Removes the operation by id. If it is the current state-changing one (by reference), it is
	 * cleared and the key is replaced so it can no longer modify this object. The changes are then
	 * dispatched and the object is saved on the calling thread.
	 */
	@Override
	public void operationComplete(Operation<?> operation) {
		List<PropertyChange<T>> changes = null;
		_writeLock.lock();
		Queue<Object> initialValues = null;
		try {
			initialValues = getCalculatedPropertyValues();
			_currentOperations.remove(operation.getId());
			if (_getCurrentStateChangingOperation() == operation) {
				_currentStateChangingOperation = null;
				_persisted.set(false);
				modificationKey = new ModificationKey();
				changes = PropertyChange.createList(this,
						"currentStateChangingOperation", operation, null);
			}
		} finally {
			_writeLock.unlock();
			if (changes != null) {
				changes.addAll(getCalculatedChanges(initialValues));
				_changedSignal.dispatch(changes);
			}
		}
		try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"Unable to persist content [%s]", this);
		}
	}

	public int getCurrentServerVersion() {
		_readLock.lock();
		try {
			return _currentServerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Resetting the server version to -1 makes canUpdate false, and the change is dispatched even
	 * if the version was already -1. Example: with no operation running, installed 3 and server 5
	 * give canUpdate true, so the list also gets canUpdate true to false.
	 */
	public void markForDeletion(ModificationKey key) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		_writeLock.lock();
		int oldValue = _currentServerVersion;
		Queue<Object> initialValues = null;
		try {
			initialValues = getCalculatedPropertyValues();
			_currentServerVersion = -1;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
			List<PropertyChange<T>> changes = PropertyChange.createList(this,
					"currentServerVersion", oldValue, _currentServerVersion);
			changes.addAll(getCalculatedChanges(initialValues));
			_changedSignal.dispatch(changes);
		}
	}

	public int getInstalledVersion() {
		_readLock.lock();
		try {
			return _installedVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isInstalled() {
		_readLock.lock();
		try {
			return _isInstalled;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean shouldPersist() {
		_readLock.lock();
		try {
			return _shouldPersist;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean canDownload() {
		// This check runs before the read lock is taken because a first call may load the
		// operation and call setOwner, which takes the write lock. A thread holding only the read
		// lock would block forever waiting for it.
		boolean retVal = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			// Downloadable only when nothing is installed and no installed version is recorded.
			retVal = retVal && !_isInstalled && _installedVersion == -1;
		} finally {
			_readLock.unlock();
		}
		return retVal;
	}

	public boolean canArchive() {
		boolean retVal = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			retVal = retVal && _isInstalled;
		} finally {
			_readLock.unlock();
		}
		return retVal;
	}

	public boolean canUpdate() {
		boolean retVal = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			// Example: installed 2 and server 3 give true, while installed 3 and server 3, or
			// server -1 after markForDeletion, give false.
			retVal = retVal && _installedVersion > -1
					&& _currentServerVersion != -1
					&& _installedVersion != _currentServerVersion;
		} finally {
			_readLock.unlock();
		}
		return retVal;
	}

	/**
	 * The key is checked before locking; an equal version leaves everything untouched and
	 * dispatches nothing.
	 */
	public void setInstalledVersion(ModificationKey key, int version) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			if (_installedVersion != version) {
				Queue<Object> initialValues = getCalculatedPropertyValues();
				changes.add(new PropertyChange<T>(this, "installedVersion",
						_installedVersion, version));
				_installedVersion = version;
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(initialValues));
			}
		} finally {
			_writeLock.unlock();
			if (changes.size() > 0) {
				_changedSignal.dispatch(changes);
			}
		}
	}

	/**
	 * Only an actual change is recorded, marked unsaved and dispatched, together with any
	 * derived-flag changes.
	 */
	public void setInstalled(ModificationKey key, boolean flag) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			if (_isInstalled != flag) {
				Queue<Object> initialValues = getCalculatedPropertyValues();
				changes.add(new PropertyChange<T>(this, "isInstalled",
						_isInstalled, flag));
				_isInstalled = flag;
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(initialValues));
			}
		} finally {
			_writeLock.unlock();
			if (changes.size() > 0) {
				_changedSignal.dispatch(changes);
			}
		}
	}

	/**
	 * Marks the object unsaved but dispatches no change event.
	 */
	public void setShouldPersist(ModificationKey key, boolean flag) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		if (_shouldPersist != flag) {
			_writeLock.lock();
			try {
				_shouldPersist = flag;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
			}
		}
	}

	/**
	 * The write lock is needed because this may create and store a file: a missing or deleted temp
	 * file is recreated in the app cache directory with the storage id as prefix.
	 */
	public File getTempFile(ModificationKey key) throws IOException {
		_writeLock.lock();
		try {
			if (!validateKey(key)) {
				throw new IllegalArgumentException(
						"You must have the modificationKey in order to modify this item");
			}
			if (_tempFile == null || !_tempFile.exists()) {
				File storageDirectory = MainApplication.getAppContext()
						.getCacheDir();
				_tempFile = File.createTempFile(_localStorageId, "temp_folio",
						storageDirectory);
				_persisted.set(false);
			}
			return _tempFile;
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * With no volume id, the path under the currently selected location is computed on each call
	 * and not stored, so it follows selection changes. With a volume id, the path is cached in
	 * _root and the object is marked unsaved.
	 */
	public File getRoot() {
		_writeLock.lock();
		try {
			if (_root == null) {
				StorageLocation location;
				File locationRoot;
				if (_volumeId == null) {
					location = _storageUtils.getLocation(_storageUtils
							.getSelectedLocationVolumeId());
					// A missing location or location file returns null and leaves _root unset, so
					// a later call tries again.
					if (location == null) {
						return null;
					}
					locationRoot = location.getFile();
					if (locationRoot == null) {
						return null;
					}
					return _fileUtils.createFile(locationRoot,
							getLocalStorageId());
				}
				location = _storageUtils.getLocation(_volumeId);
				if (location == null) {
					return null;
				}
				locationRoot = location.getFile();
				if (locationRoot == null) {
					return null;
				}
				_root = _fileUtils.createFile(locationRoot, getLocalStorageId());
				_persisted.set(false);
			}
			return _root;
		} finally {
			_writeLock.unlock();
		}
	}

	public String getLocalStorageId() {
		_readLock.lock();
		try {
			return _localStorageId;
		} finally {
			_readLock.unlock();
		}
	}

	public void setVolumeId(ModificationKey key, String volumeId) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		_writeLock.lock();
		try {
			// Objects.equal treats two nulls as equal, so only a real change marks the object
			// unsaved; no event is dispatched.
			if (!Objects.equal(volumeId, _volumeId)) {
				_volumeId = volumeId;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	public String getVolumeId() {
		_readLock.lock();
		try {
			return _volumeId;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Null until postConstruct has run.
	 */
	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		return _changedSignal;
	}

	/**
	 * May trigger the one-time load of the stored operation.
	 */
	public boolean isNewStateChangingOperationAllowed() {
		return _getCurrentStateChangingOperation() == null;
	}

	// Required for Properties that are Calculated Property but not backed
	// directly base Content Implementations should always add this to any
	// override
	protected Queue<Object> getCalculatedPropertyValues() {
		// The order matters because getCalculatedChanges removes values in the same order:
		// canDownload, canArchive, canUpdate.
		Queue<Object> returnVal = new LinkedList<Object>();
		returnVal.add(canDownload());
		returnVal.add(canArchive());
		returnVal.add(canUpdate());
		return returnVal;
	}

	/**
	 * Compares each snapshot value with the current can* result, and the casts unbox so !=
	 * compares values. A queue with fewer than three entries throws IllegalArgumentException, and
	 * a non-Boolean entry throws ClassCastException.
	 */
	protected List<PropertyChange<T>> getCalculatedChanges(
			Queue<Object> initialValues) {
		List<PropertyChange<T>> returnVal = new ArrayList<PropertyChange<T>>();
		Object oldValue;
		if ((Boolean) initialValues.peek() == null) {
			throw new IllegalArgumentException(
					"The provided oldValues appears to be malformed");
		}
		if (((Boolean) (oldValue = initialValues.remove())) != canDownload()) {
			returnVal.add(new PropertyChange<T>(this, "canDownload", oldValue,
					canDownload()));
		}
		if ((Boolean) initialValues.peek() == null) {
			throw new IllegalArgumentException(
					"The provided oldValues appears to be malformed");
		}
		if (((Boolean) (oldValue = initialValues.remove())) != canArchive()) {
			returnVal.add(new PropertyChange<T>(this, "canArchive", oldValue,
					canArchive()));
		}
		if ((Boolean) initialValues.peek() == null) {
			throw new IllegalArgumentException(
					"The provided oldValues appears to be malformed");
		}
		if (((Boolean) (oldValue = initialValues.remove())) != canUpdate()) {
			returnVal.add(new PropertyChange<T>(this, "canUpdate", oldValue,
					canUpdate()));
		}

		return returnVal;
	}

	/**
	 * Null-to-default helpers: false for booleans and -1 for numbers, the same -1 the version
	 * fields use for none.
	 */
	protected boolean safeAssign(Boolean val) {
		return val != null ? val : false;
	}

	protected int safeAssign(Integer val) {
		return val != null ? val : -1;
	}

	protected long safeAssign(Long val) {
		return val != null ? val : -1;
	}

	/**
	 * An identity comparison, so only the exact key object now held passes; the read lock makes a
	 * key replaced in operationComplete visible.
	 */
	public boolean validateKey(ModificationKey key) {
		_readLock.lock();
		try {
			return key == modificationKey;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Unchecked cast; it holds only when a subclass's T is its own type.
	 */
	private T getTyped() {
		return (T) this;
	}

	/**
	 * getAndSet marks the object saved before the write, so two callers do not both write. A
	 * failed write is not retried until another change clears the flag, and nothing is written
	 * after unpersist.
	 */
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
				getInternalDao().createOrUpdate(getTyped());
			}
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Deletes the row only on the first call and marks the object saved, so later persist calls
	 * write nothing.
	 */
	public void unpersist() throws SQLException {
		_writeLock.lock();
		try {
			if (!_unpersisted.getAndSet(true)) {
				getInternalDao().delete(getTyped());
				_persisted.set(true);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Empty marker type whose only role is selecting the new-instance constructor.
	 */
	protected static class NewInstanceKey {
	}

}
