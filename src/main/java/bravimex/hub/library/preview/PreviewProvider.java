package bravimex.hub.library.preview;

import bravimex.hub.image.RefCountedBitmap;

/**
 * A source of preview images.
 */
public interface PreviewProvider {
	/**
	 * Returns the preview, or null when this provider has none. Loading providers (disk, network)
	 * return a bitmap with a reference that the caller owns. The memory cache returns its own cached
	 * bitmap without adding a reference; a caller that keeps it must retain it.
	 *
	 * @throws InterruptedException
	 *             when the loading thread is interrupted.
	 */
	RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
