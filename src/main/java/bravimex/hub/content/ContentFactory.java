/*
 * Turns a tile's content asset into a displayable IContent, choosing a builder by the asset's
 * runtime class. Raster and PDF content become a CrossfadeView that stacks an optional background,
 * built from the tile's browse thumbnail, under a foreground; PDFs also get a viewport layer. HTML
 * content becomes an HtmlAssetView that ignores the thumbnail. The injected services, which the
 * Dagger adapter sets after construction, supply the renderers and signal plumbing for every view
 * built here.
 */
package bravimex.hub.content;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.HtmlAsset;
import bravimex.hub.foliomodel.PdfAsset;
import bravimex.hub.foliomodel.RasterAsset;
import bravimex.hub.foliomodel.Tile;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.model.Article;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the content view for a tile, chosen by the type of the tile's
 * content asset (raster, PDF or HTML).
 */
@Singleton
public class ContentFactory
{
	/**
	 * These fields are set by field injection and stay null until the adapter's injectMembers has
	 * run, so an instance created with plain new cannot build content.
	 */
	@Inject RendererFactory _rendererFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject PdfManager _pdfManager;
	@Inject FolioViewModel _folioViewModel;
	@Inject SignalFactory _signalFactory;
	@Inject ActivityLifecycleService _activityLifecycleService;

	@Inject
	public ContentFactory() {
	}

	/**
	 * Returns null when tile is null or its content is none of the three asset types, so callers
	 * must handle a null result.
	 */
	public IContent contentForTile(Article article, Tile tile, Context context) {
		IContent content = null;

		if (tile != null) {
			// A thumbnail that is not a raster asset is treated as absent, so no background layer
			// is built for it.
			RasterAsset browseThumbnail = (tile.browseThumbnail instanceof RasterAsset) ?
					(RasterAsset) tile.browseThumbnail : null;

			if (tile.content instanceof RasterAsset) {
				content = contentForRasterAsset(article, (RasterAsset) tile.content, browseThumbnail, context);
			}
			else if (tile.content instanceof PdfAsset) {
				content = contentForPdfAsset(article, (PdfAsset) tile.content, browseThumbnail, context);
			}
			else if (tile.content instanceof HtmlAsset) {
				content = contentForHtmlAsset(article, (HtmlAsset) tile.content, browseThumbnail, context);
			}
		}

		return content;
	}

	//---------------------------------------------------------------------------------------------
	// Private
	//---------------------------------------------------------------------------------------------

	private CrossfadeView contentForRasterAsset(Article article, RasterAsset asset,
	                                            RasterAsset browseThumbnail, Context context) {
		// Stays null when there is no thumbnail, and the CrossfadeView then receives a null
		// background.
		AssetView background = null;
		if (browseThumbnail != null) {
			background = new AssetView(context, browseThumbnail,
					_rendererFactory.rendererForAsset(article, browseThumbnail),
					LoadPriority.ContentType.TILE_BACKGROUND,
					_signalFactory);
		}

		AssetView foreground = new AssetView(context, asset,
				_rendererFactory.rendererForAsset(article, asset),
				LoadPriority.ContentType.TILE_FOREGROUND,
				_signalFactory);

		// The view itself uses TILE_BACKGROUND as its content type; raster content has no viewport
		// layer, so that slot is null.
		return new CrossfadeView(
				context, LoadPriority.ContentType.TILE_BACKGROUND, background, foreground, null,
				_signalFactory, -1);
	}

	private CrossfadeView contentForPdfAsset(Article article, PdfAsset asset,
	                                         RasterAsset browseThumbnail, Context context) {
		// asset.uri is dereferenced unconditionally, so a PDF asset without a uri fails here
		// before any view is built; a missing thumbnail is logged as null.
		DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", asset.uri.toString(),
				browseThumbnail == null ? null : browseThumbnail.uri.toString());

		AssetView background = null;
		if (browseThumbnail != null) {
			background = new AssetView(context, browseThumbnail,
					_rendererFactory.rendererForAsset(article, browseThumbnail),
					LoadPriority.ContentType.TILE_BACKGROUND,
					_signalFactory);
		}

		// The foreground and the viewport wrap the same PDF asset, but their renderers differ in
		// the last flag, and they load at TILE_FOREGROUND and TILE_VIEWPORT priority respectively.
		AssetView foreground = new AssetView(context, asset,
				_rendererFactory.rendererForPdfAsset(article, asset, false, false),
				LoadPriority.ContentType.TILE_FOREGROUND,
				_signalFactory);

		AssetView viewport = new AssetView(context, asset,
				_rendererFactory.rendererForPdfAsset(article, asset, false, true),
				LoadPriority.ContentType.TILE_VIEWPORT,
				_signalFactory);

		return new CrossfadeView(
				context, LoadPriority.ContentType.TILE_BACKGROUND, background, foreground, viewport,
				_signalFactory, -1);
	}

	private IContent contentForHtmlAsset(Article article, HtmlAsset asset,
	                                     RasterAsset browseThumbnail, Context context) {
		DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");

		// Unlike the other builders, this one dereferences article directly, so a null article
		// throws here; the named anchor and the trusted-content flag are read from the article
		// each time HTML content is built.
		return new HtmlAssetView(context, asset,
				LoadPriority.ContentType.TILE_FOREGROUND,
				article.getAndResetNamedAnchor(),
				article.isTrustedContent(), _signalFactory, _activityLifecycleService);
	}
}
