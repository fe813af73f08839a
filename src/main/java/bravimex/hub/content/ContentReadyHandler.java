/*
 * Tracks whether every item in a fixed content list has reached at least a target lifecycle ready
 * state, and tells a listener when the group as a whole becomes ready or stops being ready. The
 * constructor sorts each item into a ready set or a pending set by comparing state ordinals, and
 * it subscribes to each item's ready-to-display signal. onDispatch re-sorts one item per signal,
 * and updateContentShown turns the emptiness of the pending set into show or hide calls.
 * setEnabled either unsubscribes and empties the sets, or rebuilds them and subscribes again.
 */
package bravimex.hub.content;

import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.content.overlays.IOverlayView;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ContentReadyHandler handles signals from IContent objects and notifies
 * outside observers of when whole groups of IContent objects become ready.
 *
 * The content list, ready listener and ThreadUtils objects provided to the
 * constructor must always be non-null. The ReadyState parameter must always be
 * non-null.
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {

	/**
	 * Both callbacks pass back the key given to the constructor, so one listener can tell several
	 * handlers apart.
	 */
	public interface ContentReadyListener {
		public void onShowContent(Object key);

		public void onHideContent(Object key);
	}

	private final Set<IContent> _pendingContent = new HashSet<IContent>();
	private final Set<IContent> _readyContent = new HashSet<IContent>();

	private final ThreadUtils _threadUtils;
	private final Object _key;
	private final ContentReadyListener _listener;
	private final List<IContent> _contentList;
	private final IContentLifecycle.ReadyState _readyState;
	/**
	 * An item counts as ready at or past the target: with a target ordinal of 2, an item at
	 * ordinal 3 is ready and one at ordinal 1 is pending.
	 */
	private final int _readyStateOrdinal;

	private boolean _enabled = true;
	/**
	 * Starts false, so the first check with nothing pending reports show. It keeps its value while
	 * disabled, so re-enabling notifies only if the group's state differs from the last one
	 * reported.
	 */
	private boolean _contentShown = false;

	public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener,
			IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {

		_threadUtils = threadUtils;
		_key = key;
		_listener = listener;
		_contentList = contentList;
		_readyState = readyState;
		_readyStateOrdinal = readyState.ordinal();

		for (IContent content : _contentList) {
			if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
				_readyContent.add(content);
			}
			else {
				_pendingContent.add(content);
			}
			content.getLifecycleDelegate().addReadyToDisplayHandler(this);
		}

		// May call onShowContent before the constructor returns; an empty list counts as all
		// ready.
		updateContentShown();
	}

	public void setEnabled(boolean enabled) {
		if (_enabled != enabled) {
			_enabled = enabled;
			for (IContent content : _contentList) {
				if (_enabled) {
					if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
						_readyContent.add(content);
						_pendingContent.remove(content);
					}
					else {
						_pendingContent.add(content);
						_readyContent.remove(content);
					}
					content.getLifecycleDelegate().addReadyToDisplayHandler(this);
				}
				else {
					content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
					// After disabling, both sets are empty and the listener receives no hide call.
					_pendingContent.clear();
					_readyContent.clear();
				}
			}
			// Re-enabling recomputes the visibility from the rebuilt sets.
			if (_enabled) {
				updateContentShown();
			}
		}
	}

	@Override
	public void onDispatch(final IContent data) {
		// A signal from any other thread is reposted to the UI thread and handled by re-entering
		// this method, so this method changes the sets only on the main thread.
		if (!_threadUtils.isMainThread()) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onDispatch(data);
				}
			});
		}
		else if (_enabled) {
			IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
			if (readyState.ordinal() >= _readyStateOrdinal) {
				_readyContent.add(data);
				_pendingContent.remove(data);
			}
			else {
				_pendingContent.add(data);
				_readyContent.remove(data);
			}

			DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
					_key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(),
					data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null);

			updateContentShown();
		}
	}

	//---------------------------------------------------------------------------------------------
	// Private
	//---------------------------------------------------------------------------------------------

	private void updateContentShown() {
		// Edge-triggered: the listener is called only when the state changes, so repeated signals
		// that leave the pending set empty (or non-empty) produce no further calls.
		if (_pendingContent.isEmpty()) {
			if (!_contentShown) {
				_contentShown = true;
				_listener.onShowContent(_key);
			}
		}
		else if (_contentShown) {
			_contentShown = false;
			_listener.onHideContent(_key);
		}
	}
}
