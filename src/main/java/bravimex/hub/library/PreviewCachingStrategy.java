package bravimex.hub.library;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.preview.FolioPreviewProvider;
import bravimex.hub.model.Orientation;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which keeps track of the end user's scrolling position within a {@link
 * CoverGridView} so that the {@link FolioPreviewProvider} has pointers to the
 * Folio covers which should be pre-fetched into the caches.
 *
 * Adjustments to the cache are only performed when an update is needed and in
 * as few calls as possible.
 */
public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener {
    private static final int MEMORY_CACHING_PADDING_ABOVE = 8;
    private static final int DISK_CACHING_PADDING_ABOVE = 500;
    private static final int DISK_CACHING_PREFERRED_SIZE = 500;

    private final CoverGridView _view;
    private int _lastMemoryUpdatePosition = -1;
    private int _lastDiskUpdatePosition = -1;
    private final FolioPreviewProvider _previewProvider;

    /**
     * Note that because this object mutates its provided {@link
     * FolioPreviewProvider} there should only be one
     * {@link PreviewCachingStrategy} per FolioPreviewProvider. To ensure this,
     * access to this constructor should be hidden behind a factory method and
     * a Singleton.
     *
     * @see PreviewCachingStrategyFactory
     */
    public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider) {
        _previewProvider = previewProvider;
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
        _view = view;
        _view.addOnLayoutChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Adjusts the in-memory and on-disk caching windows around the
     * {@code firstVisibleItem} when it has moved far enough from the position
     * of the previous update.
     */
    private void updateCachingWindows(final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // In case we are configured with an empty view, we don't start any
        // caching operations because we can not slice into lists outside of
        // their view boundaries.
        if (visibleItemCount <= 0 || totalItemCount <= 0) {
            return;
        }

        // The memory caching window is only updated when the first visible
        // item has changed.
        if (_lastMemoryUpdatePosition != firstVisibleItem) {

            int memoryCachingWindowBase = Math.max(0, (firstVisibleItem - MEMORY_CACHING_PADDING_ABOVE));
            int memoryCachingWindowTop =
                Math.max(0, Math.min(totalItemCount - 1, (visibleItemCount - 1 + firstVisibleItem + MEMORY_CACHING_PADDING_ABOVE)));
            List cachingWindow = new ArrayList(memoryCachingWindowTop - memoryCachingWindowBase + 1);

            for (int i = memoryCachingWindowBase; i <= memoryCachingWindowTop; i++) {
                List row = (List)_view.getItemAtPosition(i);
                if (row != null) cachingWindow.addAll(row);
            }
            _previewProvider.setFoliosToCacheInMemory(cachingWindow);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", memoryCachingWindowBase, memoryCachingWindowTop);
            _lastMemoryUpdatePosition = firstVisibleItem;
        }

        // The disk caching window is only updated when none has been set yet
        // or the first visible item has moved by at least half of the
        // preferred disk caching size.
        if (_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= DISK_CACHING_PREFERRED_SIZE / 2) {
            int diskCachingWindowBase = Math.max(0, (firstVisibleItem - DISK_CACHING_PADDING_ABOVE));
            int diskCachingWindowTop =
                Math.max(0, Math.min(totalItemCount - 1, (visibleItemCount - 1 + firstVisibleItem + DISK_CACHING_PADDING_ABOVE)));
            List cachingWindow = new ArrayList(diskCachingWindowTop - diskCachingWindowBase + 1);

            for (int i = diskCachingWindowBase; i <= diskCachingWindowTop; i++) {
                List row = (List)_view.getItemAtPosition(i);
                if (row != null) cachingWindow.addAll(row);
            }
            _previewProvider.setFoliosToCacheOnDisk(cachingWindow);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", diskCachingWindowBase, diskCachingWindowTop);
            _lastDiskUpdatePosition = firstVisibleItem;
        }

    }

    /**
     * Use the ability to signal our update strategy that the cache size has
     * been reset.
     */
    private void invalidateCurrentCachingWindow() {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;
        if (visibleItemCount > 0) {
            invalidateCurrentCachingWindow();
            updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount, _view.getAdapter().getCount());
        }
    }
}
