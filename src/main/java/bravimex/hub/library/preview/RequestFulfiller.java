package bravimex.hub.library.preview;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.concurrent.PrioritizedTaskScheduler;

import android.os.Process;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class handles optimized processing of a preview request.  The push for optimization comes from the fact that a
 * many preview requests for the same resource can be drop into the service which should both have their callbacks
 * called and only incur one piece of work.
 */
class RequestFulfiller
{
    /**
     * Payload of the done signal. previewBitmap is null when every loader missed, or when the last
     * request was removed before a load finished.
     */
    public static class Result
    {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap)
        {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    /**
     * The only task whose cancel or completion the listener acts on. A listener for any older task
     * finds a different value here and does nothing.
     */
    private FutureTask<RefCountedBitmap> _currentTask;
    /**
     * Moves INITIALIZED -> LOADING_FROM_DISK -> LOADING_REMOTE_RESOURCE -> DONE. It jumps straight
     * to DONE on a memory hit, a found bitmap, a final miss or removal of the last future. Nothing
     * in this class leaves DONE.
     */
    private State _state;
    /**
     * A set, so the same future can't be added twice. Insertion order decides the order in which
     * futures receive their result.
     */
    private final Set<FolioPreviewProvider.RequestFuture> _requestFutures;

    /**
     * Constructor.
     *
     * @param descriptor
     *     The descriptor for the preview that this will load.
     * @param memoryCache
     *     Local memory cache
     * @param diskCache
     *     Local disk cache
     * @param remoteProvider
     *     Remote provider
     * @param diskLoadScheduler
     *     Scheduler for disk cache provider.
     * @param remoteLoadScheduler
     *     Scheduler for remote provider.
     * @param signalFactory
     *     Signal factory to use to create signals for this class.
     */
    public RequestFulfiller(PreviewDescriptor descriptor, PreviewCache memoryCache, PreviewCache diskCache,
                            PreviewProvider remoteProvider, PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
                            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler, SignalFactory signalFactory)
    {
        _state = State.INITIALIZED;
        _currentTask = null;
        _requestFutures = new LinkedHashSet<>();
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    /**
     * Adds a request future onto the internal request query.  This will combine priorities, i.e., if the resource isn't
     * being loaded, the future will load it at its given priority, if it is loading, but the future has a higher
     * priority, this will update the priority, and if it is loading and it has the same or a lower priority than the
     * highest requester priority, it will simply return true w/o changing state.
     *
     * @param requestFuture
     *     Once completed, request future to fill in.
     *
     * @return Returns true if the future was added and the call succeeded.  If the {@link RefCountedBitmap} had already
     * been resolved or the future was already added, this will return false and do nothing.
     */
    public synchronized boolean addRequestFuture(FolioPreviewProvider.RequestFuture requestFuture)
    {
        boolean retVal = true;
        // This is read before the add, so it is the best priority among the futures already
        // waiting, or null if there were none. A lower compareTo value means a higher priority, so
        // the later check only reschedules when the new future strictly outranks all earlier ones.
        PreviewLoadPriority priority = getHighestRequestPriority();
        // add() returns false for a duplicate, so adding the same future again also returns false.
        if (_state == State.DONE || !_requestFutures.add(requestFuture))
        {
            // If we're done, or we failed to add the future, we ignore and early-out; if we successfully added the
            // future to a non-empty set, we take whatever action is required.
            retVal = false;
        }
        else if (_requestFutures.size() == 1)
        {
            // If the query only has one entry, this means it was empty prior to adding the new future, so must need to
            // call work.
            beginWork();
        }
        else if (priority != null && requestFuture.getPriority().compareTo(priority) < 0)
        {
            // Otherwise, this future changes the priority of loading the work, so we update the task.
            updateCurrentLoadTask();
        }

        return retVal;
    }

    /**
     * Removes a given request future from the query.  This is designed to call cancel if the last future is removed.
     *
     * @param requestFuture
     *     Request future to remove.
     */
    public void removeRequestFuture(FolioPreviewProvider.RequestFuture requestFuture)
    {
        synchronized (this)
        {
            // DONE means every future was already given its result and the set was cleared, so
            // there is nothing to remove.
            if (_state == State.DONE)
            {
                // Our job is done.
                return;
            }

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Request Context] [%s] Removing future.", _descriptor, requestFuture.getPriority().toString());
            // Rescheduling happens only when the removed future strictly outranked every remaining
            // one. On a tie the task keeps its priority.
            if (_requestFutures.remove(requestFuture))
            {
                // If we removed the future, go find the next priority.  Three situations:
                //  1) Nothing exists in the query, cancel.
                //  2) The removed future had a higher priority than the remaining ones, update the task.
                //  3) Otherwise, take no action.
                PreviewLoadPriority nextPriority = getHighestRequestPriority();
                if (nextPriority == null)
                {
                    // Completing with null still dispatches the done signal, carrying no bitmap,
                    // even though no future is waiting.
                    if (_requestFutures.size() == 0)
                    {
                        // This will safely cleanup and clear the set of requests futures.
                        handleCompletion(null);
                    }
                    else
                    {
                        throw new IllegalStateException("Couldn't find next priority, yet there are outstanding requests!");
                    }
                }
                else if (requestFuture.getPriority().compareTo(nextPriority) < 0)
                {
                    // This may safely clean up the last request future depending on the state.
                    updateCurrentLoadTask();
                }
            }
        }
    }

    /**
     * Returns the descriptor for this request query.
     */
    public PreviewDescriptor getDescriptor()
    {
        return _descriptor;
    }

    /** Returns a signal that is dispatched when request completes. */
    public Signal<Result> getDoneSignal()
    {
        return _doneSignal;
    }

    /**
     * Finds the highest requested priority of all futures in the query.
     *
     * @return The priority with the highest level of precedence.  If none exist, returns null.
     */
    private synchronized PreviewLoadPriority getHighestRequestPriority()
    {
        // The smallest value by compareTo wins, so the first of several equal priorities is kept.
        // An empty set yields null.
        PreviewLoadPriority nextPriority = null;
        for (FolioPreviewProvider.RequestFuture requestFuture : _requestFutures)
        {
            PreviewLoadPriority requestPriority = requestFuture.getPriority();
            if (nextPriority == null || requestPriority.compareTo(nextPriority) < 0)
            {
                nextPriority = requestPriority;
            }
        }

        return nextPriority;
    }

    /**
     * Starts processing of the load task fulfillment.  This only handles checking the memory cache.
     */
    private synchronized void beginWork()
    {
        // A non-null task means loading already started, so a second pipeline is never begun.
        if (_currentTask == null)
        {
            // Always check the memory cache before executing the task; if it's already there, we can just set the result
            // and cleanup.
            RefCountedBitmap previewBitmap;
            try
            {
                previewBitmap = _memoryCache.getPreview(_descriptor);
            }
            catch(InterruptedException ex)
            {
                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, ex, "Retrieval from the memory cache isn't expected to be interruptable!");
                // An interrupt here counts as a miss, so loading falls through to disk instead of
                // failing.
                previewBitmap = null;
            }

            if (previewBitmap != null)
            {
                // We hit the memory cache, so we have an available preview, and we should be done.
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.", Process.myTid(), _descriptor);
                // This takes the reference that handleCompletion releases at its end, so
                // completing a memory hit leaves the cached bitmap's count as it was.
                previewBitmap.retain();
                handleCompletion(previewBitmap);
            }
            else
            {
                // Otherwise, we haven't acquired anything yet, so start going to disk.
                _state = State.LOADING_FROM_DISK;
                updateCurrentLoadTask();
            }
        }
    }

    /**
     * Updates the current load task to reflect the loading state and the next priority in the internal request query.
     * The load task is changed depending on the state, so there will be resubmission of the task to the scheduler.
     */
    private synchronized void updateCurrentLoadTask()
    {
        final PreviewProvider provider;
        final PrioritizedTaskScheduler<PreviewLoadPriority> scheduler;
        // Only the two loading states have a provider. Calling this in INITIALIZED or DONE throws.
        if (_state == State.LOADING_FROM_DISK)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to load from disk.", Process.myTid(), _descriptor);
            provider = _diskCache;
            scheduler = _diskLoadScheduler;
        }
        else if (_state == State.LOADING_REMOTE_RESOURCE)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to remote load.", Process.myTid(), _descriptor);
            provider = _remoteProvider;
            scheduler = _remoteLoadScheduler;
        }
        else
        {
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }

        AtomicReference<RefCountedBitmap> loadedBitmap = new AtomicReference<>(null);
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // A fresh task is built on every call, because a cancelled FutureTask stays cancelled and
        // can't be resubmitted at a new priority.
        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(() ->
        {
            RefCountedBitmap bitmap = provider.getPreview(_descriptor);
            loadedBitmap.set(bitmap);
            // A cancel that came while loading found nothing to release; the result is discarded, so it is released here.
            if (cancelled.get() && bitmap != null && loadedBitmap.compareAndSet(bitmap, null))
            {
                bitmap.release();
            }
            return bitmap;
        });
        // Runs on whichever thread completes or cancels the task. Cancels made inside this class
        // already hold the lock, and Java monitors are reentrant, so the nested synchronized block
        // can't deadlock there.
        task.addListener(() ->
        {
            // Synchronized as we want threadsafety around State management.
            synchronized(this)
            {
                if (task.isCancelled())
                {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task [%s] about to be cancelled.", Process.myTid(), _descriptor, System.identityHashCode(task));
                    // A cancelled task never hands out its result, so release any bitmap the provider already returned.
                    cancelled.set(true);
                    RefCountedBitmap orphanedBitmap = loadedBitmap.getAndSet(null);
                    if (orphanedBitmap != null)
                    {
                        orphanedBitmap.release();
                    }

                    // Task was cancelled.  Here's what we have to look at:
                    //  1) Was the current task here?  If not, ignore it, some other part happened and managed to preempt
                    //     this task, and we let it handle it.
                    //  2) If this was a valid task, either:
                    //     a) There are more requests so we need to update the task and reschedule it with the scheduler,
                    //        or the next highest priority is different.
                    //     b) Otherwise, there aren't any more valid futures so we need to handle the completion.
                    if (_currentTask == task)
                    {
                        if (_requestFutures.size() > 0)
                        {
                            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted but futures still exist.", Process.myTid(), _descriptor);
                            updateCurrentLoadTask();
                        }
                        else
                        {
                            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted and no more futures.", Process.myTid(), _descriptor);
                            handleCompletion(null);
                        }
                    }
                }
                else
                {
                    RefCountedBitmap bitmap;
                    try
                    {
                        // get() wraps a provider exception in ExecutionException, which is why the
                        // check below looks at getCause().
                        bitmap = task.get();
                    }
                    catch (Exception ex)
                    {
                        // We get an InterruptedException if and only if the underlying callable task is interrupted.
                        // This physically happens when a new task is submitted but it is preempting the same thread.
                        // (There is a very slim chance that the user-provided callback uses Future-related interruption
                        // mechanics much like this task, but that's a really unlikely scenario.)
                        // If this was the case, then the state will be LOADING_REMOTE_RESOURCE, but the task is not
                        // cancelled.  The following two actions can then be taken to successfully finish:
                        //   1. Verify there are still requests
                        //   2. Re-up the task
                        // If either of these things are not possible, we handle the completion.
                        if (ex.getCause() instanceof InterruptedException && !task.isCancelled() && _state == State.LOADING_REMOTE_RESOURCE && _requestFutures.size() > 0)
                        {
                            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.", Process.myTid(), _descriptor);
                            // Only the remote state retries. An interrupted disk read instead
                            // falls through below to the remote load.
                            updateCurrentLoadTask();
                            // Returning skips completion, because the retried task now owns the
                            // request.
                            return;
                        }

                        // Any other failure counts as a miss, the same as a null result.
                        bitmap = null;
                    }

                    // For states where we couldn't find the bitmap (null result or exception), then if we failed in
                    // disk cache, go for the remote loader, otherwise we're done.
                    if (bitmap == null && _state == State.LOADING_FROM_DISK)
                    {
                        // A disk miss moves on to the remote provider. The finished task is
                        // replaced, and cancelling a completed task has no effect.
                        _state = State.LOADING_REMOTE_RESOURCE;
                        updateCurrentLoadTask();
                    }
                    else
                    {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]", Process.myTid(), _descriptor, System.identityHashCode(bitmap), _state);
                        // A remote miss completes with null, so every future receives a null
                        // result.
                        handleCompletion(bitmap);
                    }
                }
            }
        }, MoreExecutors.directExecutor());

        // Schedule the work to go, and either cancel the old work, or simply finish.
        PreviewLoadPriority nextPriority = getHighestRequestPriority();
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]", Process.myTid(), _descriptor, System.identityHashCode(task));
        // The priority is recomputed on every call, so futures added or removed since the last
        // schedule are reflected.
        scheduler.schedule(task, nextPriority);
        FutureTask<RefCountedBitmap> oldTask = _currentTask;
        // _currentTask is switched before the old task is cancelled. The old task's listener then
        // finds it is no longer current and ignores its own cancellation rather than rescheduling.
        _currentTask = task;

        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]", Process.myTid(), _descriptor, System.identityHashCode(task));

        if (oldTask != null)
        {
            // Only if we had an old task do we cancel, makes sure that we do nothing in the initial startup of this load
            // pipeline.
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]", Process.myTid(), _descriptor, System.identityHashCode(oldTask));
            // Cancelling with interrupt may stop a load that is still running. A load that already
            // finished ignores it.
            oldTask.cancel(true);
        }
    }

    /**
     * Handles the completion of the internal query, and fills the current query with the provided result bitmap, even if
     * null.
     *
     * @param result
     *     Result bitmap, which may be null.
     */
    private synchronized void handleCompletion(RefCountedBitmap result)
    {
        // Set first, so calls back into this object from setFinalResult or signal handlers see
        // DONE. addRequestFuture then returns false, and removeRequestFuture returns at once.
        _state = State.DONE;
        for (FolioPreviewProvider.RequestFuture request : _requestFutures)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].", Process.myTid(), _descriptor, System.identityHashCode(result), System.identityHashCode(request));
            request.setFinalResult(result);
        }

        // Dispatch the done signal
        _doneSignal.dispatch(new Result(this, result));

        // Release our reference and clean up.
        if (result != null)
        {
            // The release comes only after every future and the done signal have been handed the
            // bitmap, so this reference still holds it while they take it.
            result.release();
        }
        cleanUp();
    }

    /**
     * Responsible for cleaning up any outstanding work, clearing our request list, etc.
     */
    private synchronized void cleanUp()
    {
        // Leaves DONE with an empty set. Later additions are refused by the state check in
        // addRequestFuture.
        _requestFutures.clear();
        if (_currentTask != null)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]", Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
            FutureTask<RefCountedBitmap> oldTask = _currentTask;
            _currentTask = null;
            oldTask.cancel(true);
        }
    }

    /**
     * The current state of the loading progress.
     */
    private enum State
    {
        INITIALIZED,
        LOADING_FROM_DISK,
        LOADING_REMOTE_RESOURCE,
        DONE
    }
}
