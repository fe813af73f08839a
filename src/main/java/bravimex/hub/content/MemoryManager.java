package bravimex.hub.content;

import bravimex.hub.MainApplication;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Memory Manager is responsible for limiting the memory (RAM) used by the article.
 */
@Singleton
public class MemoryManager
{
    /**
     * Both limits are fixed at construction; later changes reported by DeviceUtils are not picked
     * up.
     */
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;

    private boolean _memoryUpdateActive = false; // Prevents startMemoryPass() from being called again before the pass completes.
    private boolean _loadWindowsDecreased = false; // Prevent when out of memory issue (for the same IN_VIEW content) from repeatedly decreasing the windows until they can never possibly load.
    private int _reservedMemory = 0;
    /**
     * Cleared when IN_VIEW content exceeds the cap. After that only IN_VIEW content may be added
     * until the next pass starts.
     */
    private boolean _inViewContentCanFit = true;

    /**
     * Content that has already reported out-of-memory, matched by equals/hashCode. The set is
     * cleared only in onLifecycleWindowsInvalidated.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        // Inject the hub memory resources using the application graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Injection above has to run first, because _deviceUtils is read just below.
        _invalidateReservedMemorySignal = signalFactory.createSignal();

        // compute the max memory once at construction time
        _maxDeviceMemory = (_deviceUtils.getMaxMemory() * 1024 * 1024);
        // The cap for a pass is 40% of the device limit. For example, 256 scales to 268,435,456,
        // which gives a cap of about 107.4 million.
        _maxReservedMemory = (int)(_maxDeviceMemory * 0.4f);
    }

    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

    public synchronized void startMemoryPass()
    {
        // Passes cannot nest: a second start before endMemoryPass throws. Each pass recounts from
        // zero.
        if (_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }
        else
        {
            DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

            _reservedMemory = 0;
            _inViewContentCanFit = true;
            _memoryUpdateActive = true;
        }
    }

    public boolean addContent(IContent content, WindowLocation windowLocation, IContentLifecycle.LifecycleState state)
    {
        if (!_inViewContentCanFit && state != IContentLifecycle.LifecycleState.IN_VIEW)
        {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        // The estimate depends on state, so removeContent must get the same state used here to
        // subtract the same amount.
        int memoryEstimate = content.getMemoryEstimate(state);

        // The estimate is added even when false is returned, so rejected content still counts
        // toward the total for the rest of the pass.
        _reservedMemory += memoryEstimate;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, state, content.getClass().getSimpleName(), memoryEstimate);

        // Strictly greater: a total exactly equal to the cap still fits.
        if (_reservedMemory > _maxReservedMemory)
        {
            if (state == IContentLifecycle.LifecycleState.IN_VIEW)
            {
                _inViewContentCanFit = false;
            }

            return false;
        }
        else
        {
            return true;
        }
    }

    public void removeContent(IContent content, WindowLocation windowLocation, IContentLifecycle.LifecycleState state)
    {
        int memoryEstimate = content.getMemoryEstimate(state);

        _reservedMemory -= memoryEstimate;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, state, content.getClass().getSimpleName(), memoryEstimate);
    }

    public synchronized void endMemoryPass()
    {
        if (!_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }
        else
        {
            DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
            _memoryUpdateActive = false;
        }
    }

    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    /**
     * Will decrease the loading windows if possible and will attempt to reload any content that experienced an out-of-memory error.
     * @param content the content that experienced the out-of-memory error.
     */
    public synchronized void onOutOfMemory(Object content, IContentLifecycle.LifecycleState state)
    {
        // If we have already encounter an out of memory error associated with this content, then ignore it.
        if (_outOfMemoryContent.contains(content))
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", state, content);
            return;
        }

        // Prevents two non-IN_VIEW OutOfMemory instances from both trying to decrease the WindowLocation.
        _outOfMemoryContent.add(content);

        // Only the first new out-of-memory since the last invalidation shrinks the windows. Every
        // window except IN_VIEW drops to OUTSIDE, and reserved memory is invalidated at once.
        if (!_loadWindowsDecreased)
        {
            _loadWindowsDecreased = true;

            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", state, content);

            for (WindowLocation windowLocation : WindowLocation.values())
            {
                if (windowLocation != WindowLocation.IN_VIEW)
                {
                    windowLocation.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                }
            }

            // Invalidate the reserved memory immediately
            _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
        }
        else if (state == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            // Later IN_VIEW failures retry after 3 seconds. Other states are only logged, since
            // the windows were already reduced.
            final long RETRY_INTERVAL_MILLISECONDS = 3000;

            // Retry on a delay.
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", state, content.getClass().getSimpleName(), RETRY_INTERVAL_MILLISECONDS);

            _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, RETRY_INTERVAL_MILLISECONDS, true);
        }
        else
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", state, content);
        }
    }

    /**
     * Called when the lifecycle windows are reset to their default values and have invalidated all pending lifecycle actions.
     */
    public synchronized void onLifecycleWindowsInvalidated()
    {
        // Undoes the shrinking done in onOutOfMemory and forgets which content failed, so a new
        // out-of-memory can shrink the windows again.
        for (WindowLocation windowLocation : WindowLocation.values())
        {
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;// Reset decreasing the loading windows when all pending actions have been cancelled.
        _outOfMemoryContent.clear();

        // Clear our estimate when the Memory Manager is told that the lifecycle windows are invalidated.
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
