/*
 * Wraps a CrossfadeView for use as an overlay: all crossfade behaviour, including the background,
 * foreground and viewport content, the content type and the fade duration, is passed straight to
 * the parent constructor, and this class only keeps the article and overlay model, so that
 * IOverlayView callers can read them back.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.content.CrossfadeView;
import bravimex.hub.content.IContent;
import bravimex.hub.content.LoadPriority;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.model.Article;
import bravimex.hub.signal.SignalFactory;

import android.content.Context;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final Article _article;
    private final Overlay _overlay;

    public CrossfadeOverlayView(Context context,
                                LoadPriority.ContentType contentType,
                                IContent backgroundView,
                                IContent foregroundView,
                                IContent viewportView,
                                SignalFactory signalFactory,
                                Article article,
                                Overlay overlay,
                                int crossfadeDuration) {
        super(context,
                contentType,
                backgroundView,
                foregroundView,
                viewportView,
                signalFactory,
                crossfadeDuration);
        // Both values are stored as given, with no null check, and the getters return them
        // unchanged.
        this._article = article;
        this._overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() { return _article; }
}
