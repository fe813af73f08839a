/*
 * Resolves orientation-dependent values for folios and articles. The orientation comes from the
 * folio's supported orientations, falling back on the device orientation through the statically
 * injected DeviceUtils. An article always takes its folio's orientation. Each per-article getter
 * then picks the portrait or landscape variant of tiles, page count, layout policy, smooth
 * scrolling, overlay bounds or dimensions.
 */
package bravimex.hub.folioview.controller;

import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.HtmlAsset;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.TargetDimension;
import bravimex.hub.foliomodel.Tile;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Orientation;
import bravimex.hub.utils.DeviceUtils;

import android.graphics.Rect;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewUtils {
    @Inject
    static DeviceUtils _deviceUtils;

    @Inject
    public FolioViewUtils() {
    }

    public Orientation getCurrentFolioOrientation(Folio folio) {
        // Any value other than BOTH or LANDSCAPE_ONLY, including null, yields portrait.
        Orientation orientation = Orientation.PORTRAIT;

        if (folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
            orientation = _deviceUtils.getCurrentOrientation();
        } else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
            orientation = Orientation.LANDSCAPE;
        }

        return orientation;
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation articleOrientation) {
        // Any orientation other than PORTRAIT, including null, picks the landscape bounds.
        return (articleOrientation == Orientation.PORTRAIT) ? overlay.portraitBounds : overlay.landscapeBounds;
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
        Orientation articleOrientation = getArticleOrientation(article);
        return getCurrentOverlayBounds(overlay, articleOrientation);
    }

    public Orientation getArticleOrientation(Article article) {
        return getCurrentFolioOrientation(article.getFolio());
    }

    public boolean articleIsPortrait(Article article) {
        return getArticleOrientation(article) == Orientation.PORTRAIT;
    }

    /**
     * Orders the target dimensions by orientation: the narrow dimension goes first in portrait and
     * the wide one first in landscape. For example, narrow 768 and wide 1024 give Dimension(768,
     * 1024) in portrait and Dimension(1024, 768) in landscape.
     */
    public Dimension getCurrentFolioDimensions(Folio folio) {
        TargetDimension targetDimension = folio.getTargetDimensions();

        Dimension viewportDimensions;
        if (getCurrentFolioOrientation(folio) == Orientation.PORTRAIT) {
            viewportDimensions = new Dimension(targetDimension.narrowDimension, targetDimension.wideDimension);
        } else {
            viewportDimensions = new Dimension(targetDimension.wideDimension, targetDimension.narrowDimension);
        }

        return viewportDimensions;
    }

    public List<Tile> getCurrentArticleTiles(Article article) {
        return articleIsPortrait(article) ? article.getPortraitTiles() : article.getLandscapeTiles();
    }

    /**
     * A stored page count of -1 means unspecified and falls back to the tile count for the current
     * orientation; with no tile list the result stays -1. Example: portrait pages -1 with 12
     * portrait tiles gives 12.
     */
    public int getCurrentArticleNumberOfPages(Article article) {
        // If a page count is specified use that, or guess from the tiles if it is missing
        int numberOfPages;
        if (articleIsPortrait(article)) {
            numberOfPages = article.getPortraitPages();
            if (numberOfPages == -1) {
                List<Tile> portraitTiles = article.getPortraitTiles();
                if (portraitTiles != null) {
                    numberOfPages = portraitTiles.size();
                }
            }
        } else {
            numberOfPages = article.getLandscapePages();
            if (numberOfPages == -1) {
                List<Tile> landscapeTiles = article.getLandscapeTiles();
                if (landscapeTiles != null) {
                    numberOfPages = landscapeTiles.size();
                }
            }
        }

        return numberOfPages;
    }

    public LayoutType getCurrentArticleLayoutPolicy(Article article) {
        return articleIsPortrait(article) ? article.getPortraitLayoutPolicy() : article.getLandscapeLayoutPolicy();
    }

    public boolean isCurrentArticleSmoothscrolling(Article article) {
        return articleIsPortrait(article) ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling();
    }

    /**
     * Uses the same orientation ordering as getCurrentFolioDimensions, but with the article's own
     * target dimensions.
     */
    public Dimension getCurrentArticleDimensions(Article article) {
        TargetDimension targetDimension = article.getTargetDimensions();

        Dimension viewportDimensions;
        if (articleIsPortrait(article)) {
            viewportDimensions = new Dimension(targetDimension.narrowDimension, targetDimension.wideDimension);
        } else {
            viewportDimensions = new Dimension(targetDimension.wideDimension, targetDimension.narrowDimension);
        }
        return viewportDimensions;
    }

    /**
     * Returns true as soon as any tile for the current orientation holds an HtmlAsset; a null or
     * empty tile list gives false.
     */
    public boolean isCurrentArticleHTML(Article article) {
        List<Tile> tiles = getCurrentArticleTiles(article);
        if (tiles != null) {
            Iterator<Tile> tileIter = tiles.iterator();
            while (tileIter.hasNext()) {
                if (tileIter.next().content instanceof HtmlAsset) {
                    return true;
                }
            }
        }
        return false;
    }
}
