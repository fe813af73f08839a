package bravimex.hub.content;

import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.HorizontalJustification;
import bravimex.hub.foliomodel.ScalingBehavior;
import bravimex.hub.foliomodel.VerticalJustification;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.utils.concurrent.PrioritizedTaskScheduler;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Renders one asset into a ref-counted bitmap. renderAsync runs render() on the shared scheduler
 * at the load priority last set, so content closer to the screen renders first. The bitmap handed
 * to the callback belongs to the callback, which must release it.
 *
 * The scaling, viewport, size, window and justification setters are no-ops here; only renderers
 * that draw at a chosen scale or region (PdfAssetRenderer) use them.
 */
public abstract class AbstractRenderer {

    private final PrioritizedTaskScheduler<LoadPriority> _scheduler;
    private LoadPriority _loadPriority = null;
    /** The last task handed to the scheduler, which cancel() stops. */
    private ListenableFutureTask<RefCountedBitmap> _task = null;

    protected AbstractRenderer(final PrioritizedTaskScheduler<LoadPriority> scheduler) {
        _scheduler = scheduler;
    }

    /**
     * Renders on the calling thread. May return null when the asset can't be decoded.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException;

    /**
     * Queues render() at the current load priority. The callback runs on the rendering thread, or
     * on the cancelling thread with a CancellationException.
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(final FutureCallback<RefCountedBitmap> callback) {
        // A cancelled task drops what render() still returns, so whichever of the render's end and
        // the cancel comes second releases that bitmap.
        final AtomicReference<RefCountedBitmap> rendered = new AtomicReference<RefCountedBitmap>();
        final AtomicBoolean cancelled = new AtomicBoolean();
        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
            @Override
            public RefCountedBitmap call() throws Exception {
                final RefCountedBitmap bitmap = render();
                rendered.set(bitmap);
                if (cancelled.get()) {
                    releaseRendered(rendered);
                }
                return bitmap;
            }
        });
        task.addListener(new Runnable() {
            @Override
            public void run() {
                if (task.isCancelled()) {
                    cancelled.set(true);
                    releaseRendered(rendered);
                }
            }
        }, MoreExecutors.directExecutor());
        Futures.addCallback(task, callback, MoreExecutors.directExecutor());
        _task = task;
        _scheduler.schedule(task, _loadPriority);
        return task;
    }

    private static void releaseRendered(final AtomicReference<RefCountedBitmap> rendered) {
        final RefCountedBitmap bitmap = rendered.getAndSet(null);
        if (bitmap != null) {
            bitmap.release();
        }
    }

    public synchronized void setLoadPriority(final LoadPriority loadPriority) {
        _loadPriority = loadPriority;
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    /**
     * Cancels the last render: a queued one never runs, a running one is interrupted.
     */
    public synchronized void cancel() {
        if (_task != null) {
            _task.cancel(true);
            _task = null;
        }
    }

    /**
     * True when the renderer draws only a region (the viewport) at the current zoom.
     */
    public boolean isViewportScalable() {
        return false;
    }

    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor) {
    }

    public void setViewport(final Rect rect) {
    }

    public Rect getViewport() {
        return null;
    }

    public void setContentDeclaredSize(final Dimension dimension) {
    }

    public void setScalingBehavior(final ScalingBehavior scalingBehavior) {
    }

    public void setWindowSize(final Dimension windowSize) {
    }

    public void setHorizontalJustification(final HorizontalJustification justification) {
    }

    public void setVerticalJustification(final VerticalJustification justification) {
    }

    /**
     * Releases what the renderer keeps open between renders.
     */
    public void unload() {
    }
}
