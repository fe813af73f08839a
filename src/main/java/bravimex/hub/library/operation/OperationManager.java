package bravimex.hub.library.operation;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.signal.collection.SignalingHashMap;
import bravimex.hub.signal.collection.SignalingMap;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class manages current operations from other parts of the library. It allows for classes to
 * snag a particular operation from a running state and retrieve or add data to the list without
 * locking the threads of the operation itself.
 * 
 */
@Singleton
public class OperationManager {
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();
    
    /**
     * Keyed by operation id.
     */
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>()
    {
        // Callers read the map that getCurrentOperations hands out, so the reads they make take
        // the read lock, as the writes below take the write lock.
        @Override
        public Operation<?> get(Object key)
        {
            _readLock.lock();
            try
            {
                return super.get(key);
            }
            finally
            {
                _readLock.unlock();
            }
        }

        @Override
        public Map<String, Operation<?>> clone()
        {
            _readLock.lock();
            try
            {
                return super.clone();
            }
            finally
            {
                _readLock.unlock();
            }
        }
    };

    private FutureTask<String> _uuidRequest = null;

    private Callable<String> _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            return "Native-" + UUID.randomUUID();
        }
    };
    
    BackgroundExecutor _executor;
    
    @Inject
    public OperationManager(BackgroundExecutor executor)
    {
        _executor = executor;
    
        // One id is requested at construction, so the first registration usually finds it ready
        // instead of waiting.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    /**
     * Gets a map of the current state of all current background operations
     * 
     * @return All current operations
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations()
    {
        // The map's get and clone take the read lock again when a caller reads through them.
        _readLock.lock();
        try 
        {
            return _currentOperations;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Registers the operation with this manager. This method is intended to be used by an
     * operation handler, not user classes so only use this as part of a class derived from
     * {@link Operation} to register itself and/or it's handler with this manager.
     * 
     * @param op
     *            The operation to register
     */
    void registerOperation(Operation<?> op)
    {
        _writeLock.lock();
        try 
        {
            // Create a unique id for this operation if it doesn't have one yet.
            if (op.getId() == null)
            {
                // If generation fails, the error is logged and an id is created on this thread
                // instead.
                try
                {
                    op.setId(generateOperationId());
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                }
                catch (ExecutionException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
                if (op.getId() == null)
                {
                    op.setId("Native-" + UUID.randomUUID());
                }
            }
            // An operation registered under an id already present replaces the earlier entry.
            _currentOperations.put(op.getId(), op);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Indicates that an operation has completed and it no longer needs to be tracked
     * 
     * @param op
     *            Operation to remove from tracking
     */
    void operationComplete(Operation<?> op)
    {
        _writeLock.lock();
        try
        {
            // Removal is by the current id, so the id must not change between registration and
            // completion.
            _currentOperations.remove(op.getId());
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Always called under the write lock, so only one thread replaces _uuidRequest at a time.
     * get() blocks until the background task has produced the id.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException
    {
        try {
            return _uuidRequest.get();
        }
        finally
        {
            // As soon as we request the unique id, we launch another request on another thread so
            // that it doesn't block and be ready when we need it.
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            // This runs in finally, so a new request is started even when get() threw.
            _executor.execute(_uuidRequest);
        }
    }
}
