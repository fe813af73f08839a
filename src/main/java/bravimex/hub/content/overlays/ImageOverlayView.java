package bravimex.hub.content.overlays;

import bravimex.hub.content.AbstractRenderer;
import bravimex.hub.content.AssetView;
import bravimex.hub.content.LoadPriority;
import bravimex.hub.foliomodel.Asset;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.ImageOverlay;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.PdfUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One layer of an image overlay. The image sits in the overlay's bounds as the overlay's scaling
 * behavior and justification say, over the overlay's background color. A PDF image gets white (or
 * the overlay's PDF background color) behind it, and its renderer is told the same placement.
 */
public class ImageOverlayView extends AssetView implements IOverlayView {

    private final Article _article;
    private final ImageOverlay _overlay;
    private final boolean _isRaster;
    /** The overlay's unscaled size; null when it has no bounds for the orientation. */
    private final Dimension _windowSize;
    private final Paint _pdfBackgroundPaint = new Paint();

    public ImageOverlayView(Context context, Article article, ImageOverlay overlay, Asset asset, Orientation orientation,
                            AbstractRenderer renderer, LoadPriority.ContentType contentType, SignalFactory signalFactory,
                            boolean isRaster) {
        super(context, asset, renderer, contentType, signalFactory);
        _article = article;
        _overlay = overlay;
        _isRaster = isRaster;

        Rect bounds = orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
        _windowSize = bounds == null ? null : new Dimension(bounds.width(), bounds.height());

        setBackgroundColor(overlay.backgroundColor);
        _pdfBackgroundPaint.setColor(overlay.pdfBackgroundColor);

        if (!isRaster) {
            renderer.setScalingBehavior(overlay.scalingBehavior);
            renderer.setWindowSize(_windowSize);
            renderer.setHorizontalJustification(overlay.horizontalJustification);
            renderer.setVerticalJustification(overlay.verticalJustification);
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * The image's place in the unscaled overlay, scaled to this view's size. Without bounds or an
     * image size the image fills the view.
     */
    @Override
    protected void getImageRect(Rect out) {
        Rect placement = (_windowSize == null || _asset.size == null) ? null : PdfUtils.calculateOverlayRect(_windowSize, _asset.size,
                _overlay.scalingBehavior, 1.0, _overlay.verticalJustification, _overlay.horizontalJustification);
        if (placement == null) {
            super.getImageRect(out);
            return;
        }
        float fx = (float) getWidth() / _windowSize.width;
        float fy = (float) getHeight() / _windowSize.height;
        out.set(Math.round(placement.left * fx), Math.round(placement.top * fy),
                Math.round(placement.right * fx), Math.round(placement.bottom * fy));
    }

    @Override
    protected void onDrawImageBackground(Canvas canvas, Rect imageRect) {
        if (!_isRaster) {
            canvas.drawRect(imageRect, _pdfBackgroundPaint);
        }
    }
}
