/*
 * Turns an overlay from the folio model into the view that shows it, choosing the view class from
 * the overlay's runtime type. Each view receives only the injected services it needs. Image
 * overlays may be split into thumbnail, full and viewport views joined by a crossfade view.
 * Hyperlink overlays are rewritten into a button overlay with a click binding and then built like
 * any button. Multi-state overlays receive this factory, whose createStateView builds their state
 * views.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.R;
import bravimex.hub.MainApplication;
import bravimex.hub.analytics.overlays.OverlayTracker;
import bravimex.hub.content.LoadPriority;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.RendererFactory;
import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.content.overlays.web.WebOverlayView;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.ButtonOverlay;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.MultiStateOverlay;
import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.foliomodel.OpenLinkAction;
import bravimex.hub.foliomodel.PdfAsset;
import bravimex.hub.foliomodel.RasterAsset;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.folioview.model.VideoOverlayViewModel;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.BitmapUtils;
import bravimex.hub.utils.MediaUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory base class to produce Overlay content. By making this a regular (non-static) object, it allows you to replace
 * subclasses in dependency injection modules.
 *
 */
@Singleton
public class OverlayFactory
{
	/**
	 * Each branch tests instanceof in turn and the first match wins, so if one model class extends
	 * another, the branch order decides which view is built.
	 */
	public IOverlayView contentForOverlay(Context context, Article article, bravimex.hub.foliomodel.Overlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{
		// Stays null for any overlay type not tested below. The image and hyperlink helpers can
		// also return null, so callers must handle a null view.
		IOverlayView result = null;

		if (overlay instanceof bravimex.hub.foliomodel.ImageOverlay)
		{
			result = this.contentForImageOverlay(context, article, (bravimex.hub.foliomodel.ImageOverlay) overlay, orientation);
		}
		else if (overlay instanceof bravimex.hub.foliomodel.HyperlinkOverlay)
		{
			result = this.contentForHyperlinkOverlay(context, article, (bravimex.hub.foliomodel.HyperlinkOverlay) overlay, dataStore, orientation);
		}
		else if (overlay instanceof bravimex.hub.foliomodel.MultiStateOverlay)
		{
			result = this.contentForContainerOverlay(context, article, (bravimex.hub.foliomodel.MultiStateOverlay) overlay, dataStore, orientation);
		}
		else if (overlay instanceof bravimex.hub.foliomodel.ButtonOverlay)
		{
			result = this.contentForButtonOverlay(context, article, (bravimex.hub.foliomodel.ButtonOverlay) overlay, dataStore, orientation);
		}
		else if (overlay instanceof bravimex.hub.foliomodel.WebviewOverlay)
		{
			result = new WebOverlayView(context, article, (bravimex.hub.foliomodel.WebviewOverlay) overlay, dataStore, this._activityLifecycleService, this._signalFactory);
		}
		else if (overlay instanceof bravimex.hub.foliomodel.VideoOverlay)
		{
			// The video view is built from the view model that the folio view model returns for
			// this overlay and article, not from the overlay itself. The cast throws
			// ClassCastException if that model is of another type.
			result = new VideoOverlayView(context, article, (VideoOverlayViewModel)this._folioViewModel.getOverlay(overlay, article), orientation, this._bindingService, this._activityLifecycleService, this._signalFactory);
		}
		else if (overlay instanceof bravimex.hub.foliomodel.ScrollableFrameOverlay)
		{
			result = new ScrollableFrameOverlayView(context, article, (bravimex.hub.foliomodel.ScrollableFrameOverlay)overlay, orientation, this._signalFactory);
		}
		else if(overlay instanceof bravimex.hub.foliomodel.ImageSequenceOverlay)
		{
			result = new ImageSequenceOverlayView(article, (bravimex.hub.foliomodel.ImageSequenceOverlay)overlay, context, orientation, _bitmapUtils, _activityLifecycleService);
		}
		else if (overlay instanceof bravimex.hub.foliomodel.ImagePanOverlay)
		{
			result = new ImagePanOverlayView(context, article, (bravimex.hub.foliomodel.ImagePanOverlay)overlay, orientation, this._signalFactory);
		}
		else if (overlay instanceof bravimex.hub.foliomodel.AudioOverlay)
		{
			result = new AudioOverlayView(context, article, (bravimex.hub.foliomodel.AudioOverlay) overlay, orientation, this._bindingService, this._executor, this._activityLifecycleService, this._threadUtils, this._mediaUtils, this._mediaManager, this._bitmapFactory, _bitmapUtils, this._signalFactory);
		}

		return result;
	}

	private IOverlayView contentForImageOverlay(Context context, Article article, bravimex.hub.foliomodel.ImageOverlay overlay, Orientation orientation)
	{
		IOverlayView result = null;

		bravimex.hub.foliomodel.Asset asset;
		bravimex.hub.foliomodel.Asset pdfThumbnailAsset;

		// Any orientation other than PORTRAIT, null included, takes the landscape asset and
		// thumbnail.
		if (orientation == Orientation.PORTRAIT)
		{
			asset = overlay.portraitAsset;
			pdfThumbnailAsset = overlay.portraitPdfThumbnail;
		}
		else
		{
			asset = overlay.landscapeAsset;
			pdfThumbnailAsset = overlay.landscapePdfThumbnail;
		}

		if (asset == null)
		{
			// A missing asset for this orientation is only logged, and the method then returns
			// null.
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
		}
		else
		{
			boolean isPdf = asset instanceof PdfAsset;

			// A low-resolution view exists only when a PDF thumbnail is set for this orientation.
			// For a PDF it renders the thumbnail asset. For any other asset it is given the main
			// asset's renderer while still being passed the thumbnail asset.
			ImageOverlayView lowResView = (pdfThumbnailAsset != null) ? new ImageOverlayView(context, article, overlay, pdfThumbnailAsset, orientation, isPdf ? this._rendererFactory.rendererForAsset(article, pdfThumbnailAsset) : this._rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY_BACKGROUND, this._signalFactory, !isPdf) : null;

			// The full view always exists. A PDF uses rendererForPdfAsset with the flags true and
			// false, while the viewport view below uses true and true for the same asset.
			IOverlayView highResView = new ImageOverlayView(context, article, overlay, asset, orientation, isPdf ? this._rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, false) : this._rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, this._signalFactory, !isPdf);
			ImageOverlayView viewportView = null;

			if (isPdf)
			{
				viewportView = new ImageOverlayView(context, article, overlay, asset, orientation, this._rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, this._signalFactory, !isPdf);
			}

			// A raster image with no thumbnail returns highResView unwrapped. A PDF always has a
			// viewport view, so it is always wrapped in a CrossfadeOverlayView, with lowResView
			// possibly null.
			if (viewportView != null || lowResView != null)
			{
				result = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, lowResView, highResView, viewportView, this._signalFactory, article, overlay, -1);
			}
			else
			{
				result = highResView;
			}

			if (overlay.contentDescriptionForAutomation != null)
			{
				// The description goes on whichever view is returned, which is the crossfade
				// wrapper when there is one.
				result.getView().setContentDescription(overlay.contentDescriptionForAutomation);
			}
		}

		return result;
	}

	private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, bravimex.hub.foliomodel.HyperlinkOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{
		Rect bounds;

		if (orientation == Orientation.PORTRAIT)
		{
			bounds = overlay.portraitBounds;
		}
		else
		{
			bounds = overlay.landscapeBounds;
		}

		ButtonOverlayView result;

		// Without bounds for the current orientation, no button is built and null is returned,
		// even if the other orientation has bounds.
		if (bounds == null)
		{
			result = null;
		}
		else
		{
			// Copies the id, both sets of bounds and the description into a button model, so the
			// button view can show the link.
			ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
			buttonOverlay.portraitBounds = overlay.portraitBounds;
			buttonOverlay.landscapeBounds = overlay.landscapeBounds;
			buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

			OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			// The single click binding carries the link's URI and its two navigation flags.
			binding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
			buttonOverlay.bindings.add(binding);

			if (overlay.upStateAssetUri != null)
			{
				// The same asset serves both orientations and is sized from the current
				// orientation's bounds. With portrait bounds of 200 by 50, both normal assets get
				// Dimension(200, 50).
				buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
			}

			if (overlay.downStateAssetUri != null)
			{
				buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
			}

			result = this.contentForButtonOverlay(context, article, buttonOverlay, dataStore, orientation);
			// Turns off the button view's own tracking. A button built directly through
			// contentForButtonOverlay keeps its default.
			result.getTracker().setOwnTrackingEnabled(false);
		}

		return result;
	}

	private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{
		return new ButtonOverlayView(article, overlay, dataStore, context, orientation, this._bindingService, this._rendererFactory, this._signalFactory, this._threadUtils, _bitmapUtils);
	}

	private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{
		// Passes this factory so the multi-state view can call createStateView, and creates a new
		// slideshow task factory for every view.
		return new MultiStateOverlayView(article, overlay, dataStore, context, orientation, this, this._activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), this._signalFactory, this._threadUtils, this._bindingService);
	}

	StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayTracker mainTracker)
	{
		// Each StateView receives this factory and the caller's tracker.
		return new StateView(context, article, state, dataStore, orientation, this, this._folioViewUtils, this._threadUtils, mainTracker, this._signalFactory);
	}

	/**
	 * Uses the application context's package name, not any caller context.
	 */
	RemoteViews getViewForAudioNotification()
	{
		// layout resource of the audio notification
		return new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.notification_audio);
	}

	NotificationCompat.Builder getBuilderForAudioNotification(Context context)
	{
		// Returns a new builder on each call, bound to the given context.
		return new NotificationCompat.Builder(context);
	}

	// MARK: - Dependency injection

	// gets rid of stupid warning that every injected reference might be null
	@SuppressWarnings("all")
	@Inject
	RendererFactory _rendererFactory;

	/**
	 * These fields stay null until the inject adapter's injectMembers runs. They are
	 * package-private so that adapter, in the same package, can assign them.
	 */
	@SuppressWarnings("all")
	@Inject
	FolioViewUtils _folioViewUtils;

	@SuppressWarnings("all")
	@Inject
	BitmapFactory _bitmapFactory;

	@SuppressWarnings("all")
	@Inject
	PdfManager _pdfManager;

	@SuppressWarnings("all")
	@Inject
	FolioViewModel _folioViewModel;

	@SuppressWarnings("all")
	@Inject
	ThreadUtils _threadUtils;

	@SuppressWarnings("all")
	@Inject
	SignalFactory _signalFactory;

	@SuppressWarnings("all")
	@Inject
	ActivityLifecycleService _activityLifecycleService;

	@SuppressWarnings("all")
	@Inject
	OverlayBindingActionService _bindingService;

	@SuppressWarnings("all")
	@Inject
	BitmapUtils _bitmapUtils;

	@SuppressWarnings("all")
	@Inject
	BackgroundExecutor _executor;

	@SuppressWarnings("all")
	@Inject
	MediaPlaybackManager _mediaManager;

	@SuppressWarnings("all")
	@Inject
	MediaUtils _mediaUtils;
}
