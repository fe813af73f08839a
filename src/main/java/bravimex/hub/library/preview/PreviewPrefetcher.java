package bravimex.hub.library.preview;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Pre-caches the previews of a list of folios into one cache. It first trims the cache to the
 * list, then requests each folio's preview through the FolioPreviewProvider, one request at a
 * time: every folio in the high-priority orientation, then every folio in the other orientation.
 * A width of 0 or less skips that orientation. The provider's done handler writes each result into
 * the caches whose folio lists hold it.
 */
public class PreviewPrefetcher {
	private final PreviewCache _targetCache;
	private final FolioPreviewProvider _previewProvider;
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator;
	private final int _portraitWidth;
	private final int _landscapeWidth;
	private final List<Folio> _folios;
	private final Orientation _highPriorityOrientation;
	private final BackgroundExecutor _executor;

	private final List<PreviewDescriptor> _queue = new ArrayList<PreviewDescriptor>();
	private int _next = 0;
	private boolean _cancelled = false;
	private FolioPreviewProvider.RequestFuture _currentRequest = null;

	/**
	 * Each finished request queues the next one on the executor rather than submitting it inside
	 * the dispatch, so a run of memory hits can't nest ever deeper.
	 */
	private final Signal.Handler<FolioPreviewProvider.RequestFuture> _requestDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
		@Override
		public void onDispatch(FolioPreviewProvider.RequestFuture future) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					submitNext();
				}
			});
		}
	};

	public PreviewPrefetcher(PreviewCache targetCache, FolioPreviewProvider previewProvider,
			PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator, int portraitWidth, int landscapeWidth,
			List<Folio> folios, Orientation highPriorityOrientation, SignalFactory signalFactory,
			BackgroundExecutor executor) {
		_targetCache = targetCache;
		_previewProvider = previewProvider;
		_priorityGenerator = priorityGenerator;
		_portraitWidth = portraitWidth;
		_landscapeWidth = landscapeWidth;
		_folios = folios;
		_highPriorityOrientation = highPriorityOrientation;
		_executor = executor;
	}

	/**
	 * Starts prefetching on the executor, since trimming a disk cache touches the database.
	 */
	public void start() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (PreviewPrefetcher.this) {
					if (_cancelled) {
						return;
					}
				}
				try {
					_targetCache.trimCache(_folios);
				} catch (InterruptedException e) {
					return;
				}
				List<Folio> folios;
				synchronized (_folios) {
					folios = new ArrayList<Folio>(_folios);
				}
				Orientation other = _highPriorityOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
				synchronized (PreviewPrefetcher.this) {
					for (Orientation orientation : new Orientation[] { _highPriorityOrientation, other }) {
						int width = orientation == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
						if (width > 0) {
							for (Folio folio : folios) {
								_queue.add(new PreviewDescriptor(folio, orientation, new Dimension(width, 0)));
							}
						}
					}
				}
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Prefetcher] Prefetching %d previews.", _queue.size());
				submitNext();
			}
		});
	}

	/**
	 * Stops prefetching. The request in flight is cancelled; previews already cached stay. The
	 * provider calls this holding its own lock, and a cancel reaches the request's fulfiller,
	 * whose completion takes the provider's lock in turn; so the cancel runs on the executor.
	 */
	public void cancel() {
		final FolioPreviewProvider.RequestFuture request;
		synchronized (this) {
			_cancelled = true;
			request = _currentRequest;
			_currentRequest = null;
		}
		if (request != null) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					request.cancel(false);
				}
			});
		}
	}

	/**
	 * Submits outside this object's lock: a request can complete inside submit and take the
	 * provider's lock, while the provider cancels prefetchers holding its own.
	 */
	private void submitNext() {
		FolioPreviewProvider.RequestFuture future;
		synchronized (this) {
			_currentRequest = null;
			if (_cancelled || _next >= _queue.size()) {
				return;
			}
			future = _previewProvider.getPreviewFuture(_queue.get(_next++), _priorityGenerator.generate());
			// Added before submitting, since the request may complete inside submit.
			future.getDoneSignal().addOnce(_requestDoneHandler);
			_currentRequest = future;
		}
		if (!future.isCancelled()) {
			_previewProvider.submit(future);
		}
	}
}
