package bravimex.hub.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The priority of one preview load. A lower compareTo value means a higher priority: covers in
 * view come first, then memory pre-caching, then disk pre-caching. Among covers in view the newest
 * request wins, since older ones may have scrolled away; pre-cache requests keep the order of
 * their folio list.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

	/**
	 * Why a preview is loaded, in order of precedence.
	 */
	public enum LoadReason {
		IN_VIEW,
		MEMORY_PRE_CACHE,
		DISK_PRE_CACHE
	}

	/**
	 * Hands out priorities for one load reason, each later one numbered after the previous.
	 */
	public static class PreviewLoadPriorityGenerator {
		private final LoadReason _reason;
		private final AtomicLong _sequence = new AtomicLong(0);

		public PreviewLoadPriorityGenerator(LoadReason reason) {
			_reason = reason;
		}

		public PreviewLoadPriority generate() {
			return new PreviewLoadPriority(_reason, _sequence.getAndIncrement());
		}
	}

	private final LoadReason _reason;
	private final long _sequence;

	PreviewLoadPriority(LoadReason reason, long sequence) {
		_reason = reason;
		_sequence = sequence;
	}

	public LoadReason getReason() {
		return _reason;
	}

	@Override
	public int compareTo(PreviewLoadPriority other) {
		if (_reason != other._reason) {
			return _reason.compareTo(other._reason);
		}
		int order = _sequence < other._sequence ? -1 : (_sequence == other._sequence ? 0 : 1);
		return _reason == LoadReason.IN_VIEW ? -order : order;
	}

	@Override
	public String toString() {
		return _reason + "#" + _sequence;
	}
}
