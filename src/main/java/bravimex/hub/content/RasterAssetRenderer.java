/*
 * Renders a raster asset by decoding its file through BitmapFactory. It keeps only the asset and
 * the factory, and hands the scheduler to AbstractRenderer.
 */
package bravimex.hub.content;

import bravimex.hub.foliomodel.RasterAsset;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(final RasterAsset asset
         , final PrioritizedTaskScheduler<LoadPriority> scheduler
         , final BitmapFactory bitmapFactory
         ) {
        super(scheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Decodes on the calling thread and, unlike the PDF renderer, does not refuse the main
        // thread.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
