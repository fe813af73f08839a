package bravimex.hub.library.preview;

import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.model.Folio;

import java.util.List;

/**
 * A preview provider that stores previews handed to it.
 */
public interface PreviewCache extends PreviewProvider {
	/**
	 * Stores the preview under the descriptor. The caller keeps its own reference to the bitmap.
	 */
	void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor);

	/**
	 * Drops every preview of a folio that is not in the list.
	 */
	void trimCache(List<Folio> foliosToKeep) throws InterruptedException;
}
