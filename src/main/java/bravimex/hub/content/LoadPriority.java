/*
 * Orders content load and unload requests so that a sorted queue handles them in a set sequence.
 * Each instance pairs a content type, a lifecycle state and an integer sub-priority. compareTo
 * ranks them in that order of precedence, with TILE_BACKGROUND pulled ahead of everything. An
 * ascending sort puts the item to handle first at the head.
 */
package bravimex.hub.content;

import bravimex.hub.content.delegates.IContentLifecycle;

/**
 * We often need to build queues for loading and unloading content.
 * Each item in the queue must be ordered in the appropriate sequence. This class defines the
 * logic for how those loads should be sequenced.
 */
public class LoadPriority implements Comparable<LoadPriority>
{
    /**
     * Declaration order matters: the final tiebreak in compareTo ranks a higher ordinal first, so
     * reordering these constants changes load order.
     */
    public enum ContentType
    {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    public LoadPriority(ContentType type, IContentLifecycle.LifecycleState state, int subPriority)
    {
        _contentType = type;
        _lifecycleState = state;
        _subPriority = subPriority;
    }

    /**
     * Logic:
     * 1. ContentType.TILE_BACKGROUND
     * 2. LifecycleState
     * 3. Sub Priority
     * 4. ContentType
     */
    @Override
    public int compareTo(LoadPriority otherPriority)
    {
        // A null argument makes this instance sort before it.
        if (otherPriority == null)
        {
            // Assume anything is greater than null.
            return -1;
        }

        // TILE_BACKGROUND outranks every other rule, so it comes before other types even when its
        // lifecycle state is lower.
        if (_contentType == ContentType.TILE_BACKGROUND &&
            otherPriority._contentType != ContentType.TILE_BACKGROUND)
        {
            return -1;
        }

        if (otherPriority._contentType == ContentType.TILE_BACKGROUND &&
            _contentType != ContentType.TILE_BACKGROUND)
        {
            return 1;
        }

        // A state with a higher ordinal sorts first.
        if (_lifecycleState.ordinal() > otherPriority._lifecycleState.ordinal())
        {
            return -1;
        }

        if (otherPriority._lifecycleState.ordinal() > _lifecycleState.ordinal())
        {
            return 1;
        }

        int subPriority = _subPriority - otherPriority._subPriority;

        // A smaller sub-priority sorts first: for example, 2 against 5 gives -3 and returns -1.
        if (subPriority > 0)
        {
            return 1;
        }

        if (subPriority < 0)
        {
            return -1;
        }

        // A higher ordinal sorts first: TILE_FOREGROUND (3) against OVERLAY (2) gives 2 - 3 = -1,
        // so TILE_FOREGROUND comes first.
        return otherPriority._contentType.ordinal() - _contentType.ordinal();
    }

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }

    @Override
    public String toString()
    {
        return "content type:" + _contentType +
               ", lifecycle state:" + _lifecycleState +
               ", sub priority:" + _subPriority;
    }
}
