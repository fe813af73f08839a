package bravimex.hub.library.preview;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides preview images for folios, loading them from an in-memory cache, a
 * disk cache or the network, and pre-caching previews for configured folios.
 */
@Singleton
public class FolioPreviewProvider {
	/**
	 * The fields without an access modifier are package-private and are set only by the
	 * constructor.
	 */
	FolioPreviewProviderDependencyFactory _dependencyFactory;
	SignalFactory _signalFactory;
	BackgroundExecutor _executor;

	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;

	/**
	 * Keeps track of the prefetchers that are trying to pre-cache preview
	 * images in memory and on disk. These are needed so they can be cancelled
	 * and recreated when configurations change (i.e. changing the size of
	 * images to preload, changing the folios to preload, changing the
	 * orientation to preload).
	 */
	private PreviewPrefetcher _memoryCachePrefetcher;
	private PreviewPrefetcher _diskCachePrefetcher;

	/**
	 * Fields used for controlling pre-caching behavior.
	 */
	private List<Folio> _foliosToCacheInMemory = null;
	private List<Folio> _foliosToCacheOnDisk = null;

	private int _portraitWidth = 0;
	private int _landscapeWidth = 0;
	private Orientation _highPriorityOrientation = null;

	/**
	 * Schedulers for loading previews from the network and from disk.
	 */
	private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

	@Inject
	FolioPreviewProvider(
			FolioPreviewProviderDependencyFactory dependencyFactory,
			SignalFactory signalFactory, BackgroundExecutor executor) {
		_dependencyFactory = dependencyFactory;
		_signalFactory = signalFactory;
		_executor = executor;
		_memoryCache = _dependencyFactory.createMemoryCache();
		_diskCache = _dependencyFactory.createDiskCache();
		_remoteProvider = _dependencyFactory.createRemotePreviewProvider();
		// Network and disk loads get separate schedulers, so a backlog in one does not hold up the
		// other.
		_remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(
				_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
		_diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(
				_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
	}

	/**
	 * Internal handler that is notified when a fulfiller is done. It removes
	 * the fulfiller and caches the result in memory and on disk if the folio
	 * is configured for that.
	 */
	private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
		@Override
		public void onDispatch(RequestFulfiller.Result result) {
			// The handler detaches itself first, so each fulfiller reports its result here at most
			// once.
			RequestFulfiller fulfiller = result.fulfiller;
			PreviewDescriptor descriptor = fulfiller.getDescriptor();
			fulfiller.getDoneSignal().remove(this);
			// The two-argument remove only drops the entry while it still maps to this fulfiller,
			// so a newer fulfiller that submit has already published for the same descriptor stays
			// in place.
			_descriptorToFulfillerMap.remove(descriptor, fulfiller);

			// Speculatively cache result if it was not already cached.
			final RefCountedBitmap previewBitmap = result.previewBitmap;
			if (previewBitmap != null) {
				// This extra reference keeps the bitmap alive through the block and is balanced by
				// the release below. Each background cache write takes its own reference.
				previewBitmap.retain();
				// We need to synchronize on the instance so things do not
				// change in the middle of this block. Otherwise with this
				// sequence of events:
				//
				// Thread 1: Check constraints
				// Thread 2: Remove folio from constraints
				// Thread 1: Put folio in cache
				//
				// This sequence would lead to a folio being put into the cache
				// after it was removed from the preload list.
				synchronized (FolioPreviewProvider.this) {
					// Only bitmaps at the width currently configured for their orientation are
					// cached, so previews requested at other sizes never land in the caches.
					if (descriptorMatchesCurrentConfiguration(descriptor)) {
						if (_foliosToCacheInMemory != null
								&& _foliosToCacheInMemory
										.contains(descriptor.folio)) {
							cacheInBackgroundThread(previewBitmap, descriptor,
									_memoryCache);
						}
						if (_foliosToCacheOnDisk != null
								&& _foliosToCacheOnDisk
										.contains(descriptor.folio)) {
							cacheInBackgroundThread(previewBitmap, descriptor,
									_diskCache);
						}
					}
				}
				previewBitmap.release();
			}
		}
	};

	/**
	 * Internal handler that removes a cancelled future from the fulfiller of
	 * its descriptor.
	 */
	private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
		@Override
		public void onDispatch(RequestFuture future) {
			// Only cancelled futures are removed here. A future that completed normally leaves its
			// fulfiller untouched.
			if (future.isCancelled()) {
				RequestFulfiller fulfiller = _descriptorToFulfillerMap
						.get(future.getDescriptor());
				if (fulfiller != null) {
					fulfiller.removeRequestFuture(future);
				}
			}
		}
	};

	/**
	 * This map holds at most one live fulfiller per descriptor. putIfAbsent in submit and the
	 * conditional remove in the done handler keep it that way.
	 */
	private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

	/**
	 * Returns a future that can be used to submit to this preview provider.
	 * 
	 * @param descriptor
	 *            Descriptor defining the image to retrieve.
	 * @param priority
	 *            The priority of the image.
	 * @return Future that can be submitted.
	 */
	public RequestFuture getPreviewFuture(PreviewDescriptor descriptor,
			PreviewLoadPriority priority) {
		return new RequestFuture(new RequestCallable(), descriptor, priority,
				_signalFactory);
	}

	/**
	 * Submits a request for a preview image to this provider. The request is
	 * handed to the fulfiller for its descriptor, which is created if none
	 * exists.
	 * 
	 * The request can be canceled by canceling the future using the
	 * Future.cancel() method.
	 * 
	 * @param future
	 *            The future that contains the descriptor of the item to load.
	 */
	public void submit(final RequestFuture future) {
		// The cleanup handler is registered before the future reaches a fulfiller, so a later
		// cancel removes it from whichever fulfiller is then mapped to its descriptor.
		future.getDoneSignal().add(_requestFutureCleanupHandler);

		PreviewDescriptor descriptor = future.getDescriptor();
		boolean added = false;
		RequestFulfiller fulfiller = null;
		// Two races restart this loop: another thread publishes a fulfiller first, or the
		// fulfiller finishes before the future is added. The loop ends only when a fulfiller
		// accepts the future.
		while (!added) {
			while (fulfiller == null) {
				fulfiller = _descriptorToFulfillerMap.get(descriptor);
				if (fulfiller == null) {
					fulfiller = new RequestFulfiller(descriptor, _memoryCache,
							_diskCache, _remoteProvider, _diskLoadScheduler,
							_remoteLoadScheduler, _signalFactory);
					DpsLog.d(
							DpsLogCategory.PREVIEW_IMAGES,
							"[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
							android.os.Process.myTid(), descriptor,
							System.identityHashCode(fulfiller));
					// The done handler is attached before the fulfiller is published, so no
					// fulfiller in the map ever lacks it.
					fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
					RequestFulfiller existingFulfiller = _descriptorToFulfillerMap
							.putIfAbsent(descriptor, fulfiller);
					// Another thread won the putIfAbsent. The new fulfiller is discarded and the
					// inner loop picks up the published one.
					if (existingFulfiller != null) {
						DpsLog.d(
								DpsLogCategory.PREVIEW_IMAGES,
								"[%s] [Preview Provider] [%s] Failed to add fulfiller "
										+ "since current fulfiller [%s] was found. Starting over.",
								android.os.Process.myTid(), descriptor,
								System.identityHashCode(existingFulfiller));
						fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
						fulfiller = null;
					}
				} else {
					DpsLog.d(
							DpsLogCategory.PREVIEW_IMAGES,
							"[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
							android.os.Process.myTid(), descriptor,
							System.identityHashCode(fulfiller));
				}
			}
			// This returns false once the fulfiller has already finished.
			added = fulfiller.addRequestFuture(future);
			if (!added) {
				DpsLog.d(
						DpsLogCategory.PREVIEW_IMAGES,
						"[%s] [Preview Provider] [%s] Failed to add future since fulfiller "
								+ "[%s] already finished. Starting over.",
						android.os.Process.myTid(), descriptor,
						System.identityHashCode(fulfiller));
				_descriptorToFulfillerMap.remove(descriptor, fulfiller);
				// Clearing the reference sends the inner loop back to look up or create a
				// fulfiller.
				fulfiller = null;
			} else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
						"[%s] [Preview Provider] [%s] Future added to fulfiller "
								+ "[%s].", android.os.Process.myTid(),
						descriptor, System.identityHashCode(fulfiller));
			}
		}
	}

	/**
	 * Sets the orientation that should get pre-cached. Items of that
	 * orientation will be cached before items of the other orientation.
	 * 
	 * @param orientation
	 *            Orientation to pre-cache.
	 */
	public synchronized void setHighPriorityPrefetchingOrientation(
			Orientation orientation) {
		_highPriorityOrientation = orientation;
		resetBothPrefetchers();
	}

	/**
	 * Sets the portrait width to cache. If the width changes, a new prefetcher
	 * will be created to match the new dimensions.
	 * 
	 * @param width
	 *            Length to cache portrait images to.
	 */
	public synchronized void setPortraitWidthToCache(int width) {
		// 0 means unset, so the first call always resets. Calling with 768 and then 768 again
		// resets only once.
		if (_portraitWidth != 0 && _portraitWidth == width) {
			return;
		}
		_portraitWidth = width;
		resetBothPrefetchers();
	}

	/**
	 * Sets the folios that should be cached in memory.
	 * 
	 * @param folios
	 *            Folios to cache in memory.
	 */
	public synchronized void setFoliosToCacheInMemory(List<Folio> folios) {
		// The done handler calls contains from other threads. The wrapper is a view over the
		// caller's list, not a copy, so later changes the caller makes still show through.
		_foliosToCacheInMemory = Collections.synchronizedList(folios);
		resetMemoryPrefetcher();
	}

	/**
	 * Sets the folios that should be cached on disk.
	 * 
	 * @param folios
	 *            Folios to cache on disk.
	 */
	public synchronized void setFoliosToCacheOnDisk(List<Folio> folios) {
		_foliosToCacheOnDisk = Collections.synchronizedList(folios);
		resetDiskPrefetcher();
	}

	/**
	 * Stops both prefetchers and trims the memory cache down to an empty set
	 * of folios.
	 */
	public synchronized void stopCachingAndClearMemoryCache() {
		// An empty list also stops the done handler from caching further results in memory.
		_foliosToCacheInMemory = Collections
				.synchronizedList(new ArrayList<Folio>());
		if (_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}
		if (_diskCachePrefetcher != null) {
			_diskCachePrefetcher.cancel();
		}
		try {
			_memoryCache.trimCache(_foliosToCacheInMemory);
		} catch (InterruptedException ie) {
		}
	}

	private synchronized void resetMemoryPrefetcher() {
		if (_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}
		// A replacement is started only with an orientation set, at least one folio and one
		// positive width. Otherwise the old prefetcher stays cancelled and nothing replaces it.
		if (_highPriorityOrientation == null || _foliosToCacheInMemory == null
				|| _foliosToCacheInMemory.isEmpty()
				|| (_portraitWidth <= 0 && _landscapeWidth <= 0)) {
			return;
		}
		_memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
				_memoryCache,
				this,
				new PreviewLoadPriority.PreviewLoadPriorityGenerator(
						PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
				_portraitWidth, _landscapeWidth, _foliosToCacheInMemory,
				_highPriorityOrientation);
		_memoryCachePrefetcher.start();
	}

	private synchronized void resetDiskPrefetcher() {
		if (_diskCachePrefetcher != null) {
			_diskCachePrefetcher.cancel();
		}
		if (_highPriorityOrientation == null || _foliosToCacheOnDisk == null
				|| _foliosToCacheOnDisk.isEmpty()
				|| (_portraitWidth <= 0 && _landscapeWidth <= 0)) {
			return;
		}
		_diskCachePrefetcher = _dependencyFactory
				.createPreviewPrefetcher(
						_diskCache,
						this,
						new PreviewLoadPriority.PreviewLoadPriorityGenerator(
								PreviewLoadPriority.LoadReason.DISK_PRE_CACHE), _portraitWidth,
						_landscapeWidth, _foliosToCacheOnDisk,
						_highPriorityOrientation);
		_diskCachePrefetcher.start();
	}

	private synchronized void resetBothPrefetchers() {
		resetMemoryPrefetcher();
		resetDiskPrefetcher();
	}

	private synchronized boolean descriptorMatchesCurrentConfiguration(
			PreviewDescriptor descriptor) {
		return (descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth)
				|| (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth);
	}

	/**
	 * The lock covers only scheduling the task, not the cache write itself.
	 */
	private synchronized void cacheInBackgroundThread(
			final RefCountedBitmap bitmap,
			final PreviewDescriptor descriptor, final PreviewCache cache) {
		// This reference belongs to the background task. FutureTask calls done() whether call()
		// returns, throws or is cancelled, so it is always released.
		bitmap.retain();
		_executor.execute(new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				cache.cachePreview(bitmap, descriptor);
				return null;
			}
		}) {
			@Override
			protected void done() {
				bitmap.release();
			};
		});
	}

	/**
	 * A future for a single preview request, carrying its descriptor and
	 * priority, that signals when it is done.
	 */
	public static class RequestFuture extends FutureTask<RefCountedBitmap> {
		/**
		 * This field is volatile because it is cleared on the thread that delivers the result. It
		 * is cleared after run().
		 */
		private volatile RequestCallable _callable;
		private final PreviewDescriptor _descriptor;
		private final PreviewLoadPriority _priority;
		private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

		RequestFuture(RequestCallable callable, PreviewDescriptor descriptor,
				PreviewLoadPriority priority, SignalFactory factory) {
			super(callable);
			_callable = callable;
			_descriptor = descriptor;
			_priority = priority;
			_doneSignal = factory.createSignal();
		}

		/**
		 * run() completes the future with the stored bitmap. FutureTask ignores run() once the
		 * future is cancelled or done, so a cancelled request keeps its cancelled state.
		 */
		public void setFinalResult(RefCountedBitmap refCountedBitmap) {
			_callable.setFinalResult(refCountedBitmap);
			run();
			_callable = null;
		}

		public PreviewLoadPriority getPriority() {
			return _priority;
		}

		public PreviewDescriptor getDescriptor() {
			return _descriptor;
		}

		public Signal<RequestFuture> getDoneSignal() {
			return _doneSignal;
		}

		@Override
		protected void done() {
			super.done();
			// Dispatch happens after the state is final, including on cancel, which the cleanup
			// handler relies on.
			_doneSignal.dispatch(this);
		}
	}

	/**
	 * A simple callable that returns the bitmap set as the final result.
	 */
	static class RequestCallable implements Callable<RefCountedBitmap> {
		/**
		 * This field is volatile because setFinalResult and call() may run on different threads.
		 */
		private volatile RefCountedBitmap _refCountedBitmap = null;

		@Override
		public RefCountedBitmap call() throws Exception {
			return _refCountedBitmap;
		}

		public void setFinalResult(RefCountedBitmap refCountedBitmap) {
			_refCountedBitmap = refCountedBitmap;
		}
	}
}
