package bravimex.hub.library.preview;

import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.model.Folio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps previews in memory, holding one reference on each cached bitmap until it is replaced or
 * trimmed away. getPreview hands out the cached bitmap without adding a reference.
 */
public class MemoryPreviewCache implements PreviewCache {
	private final Map<PreviewDescriptor, RefCountedBitmap> _previews = new HashMap<PreviewDescriptor, RefCountedBitmap>();

	@Override
	public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
		return _previews.get(descriptor);
	}

	@Override
	public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
		bitmap.retain();
		RefCountedBitmap previous = _previews.put(descriptor, bitmap);
		if (previous != null) {
			previous.release();
		}
	}

	@Override
	public synchronized void trimCache(List<Folio> foliosToKeep) {
		Set<String> idsToKeep = folioIds(foliosToKeep);
		for (Iterator<Map.Entry<PreviewDescriptor, RefCountedBitmap>> it = _previews.entrySet().iterator(); it.hasNext();) {
			Map.Entry<PreviewDescriptor, RefCountedBitmap> entry = it.next();
			if (!idsToKeep.contains(entry.getKey().folio.getId())) {
				it.remove();
				entry.getValue().release();
			}
		}
	}

	/**
	 * The list may be a synchronized view that other threads change, so it is read under its lock.
	 */
	static Set<String> folioIds(List<Folio> folios) {
		Set<String> ids = new HashSet<String>();
		synchronized (folios) {
			for (Folio folio : folios) {
				ids.add(folio.getId());
			}
		}
		return ids;
	}
}
