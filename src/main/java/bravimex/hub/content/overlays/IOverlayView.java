package bravimex.hub.content.overlays;

import bravimex.hub.content.IContent;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.model.Article;

/**
 * Content that shows one overlay of an article. The binding service finds views by the overlay's
 * id within the article.
 */
public interface IOverlayView extends IContent
{
	Overlay getData();

	Article getArticle();
}
