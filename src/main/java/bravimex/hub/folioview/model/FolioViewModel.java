package bravimex.hub.folioview.model;

import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.VideoOverlay;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.ChangeSignalMessage;
import bravimex.hub.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * View model for a folio
 */
@Singleton
public class FolioViewModel {

    /**
     * The folio being displayed
     */
    private volatile Folio _currentFolio = null;

    /**
     * The scale at which the current folio is anchored
     */
    private volatile float _currentFolioAnchorScale = 1f;

    /**
     * The current orientation
     */
    private volatile Orientation _currentOrientation = null;

    /**
     * Key: Overlay Value: corresponding overlay view model
     */
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();

    /**
     * The video overlay in fullscreen mode (null if none)
     */
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;


    private OverlayBindingActionService _bindingService;
    /**
     * This signal is fired when the currentFolio is set (via {@link #setCurrentFolio(Folio)}) and
     * the value for the old folio is different.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;

    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        _bindingService = bindingService;
        // Created once per instance; listeners registered here stay attached across folio changes.
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    /**
     * Sets the current folio being viewed. Also removes any overlays from the previous folio that were
     * displayed.
     *
     * @param fv the new current folio being viewed
     */
    public synchronized void setCurrentFolio(final Folio fv) {
        //pass along to binding service
        _bindingService.setCurrentFolio(fv);

        // Locks the map as well as this, because getOverlay synchronizes only on the map. The
        // order here is always this, then the map.
        synchronized (_currentOverlays) {
            // Setting the same folio again keeps its listeners and overlays. With no previous
            // folio there is nothing to clear.
            if ((_currentFolio != null) && (_currentFolio != fv)) {
                //remove all the signal listeners for the folio and its articles
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                for (Article a : _currentFolio.getArticles()) {
                    a.getScrollPositionChangedSignal().removeAll();
                }

                //remove all of the overlays.
                _currentOverlays.clear();
            }
        }
        // Built before _currentFolio is overwritten so it carries the old and new values. It stays
        // null when unchanged, so re-setting the same folio dispatches nothing.
        ChangeSignalMessage<Folio> changeMessage=null;
        if(_currentFolio != fv){
            changeMessage= new ChangeSignalMessage<Folio>(_currentFolio, fv, this);
        }
        _currentFolio = fv;

        //reset the anchor scales
        setCurrentFolioAnchorScale(1f);

        // Dispatched last, after the folio and anchor scale are updated, and still inside this
        // monitor; listeners on the same thread can call the synchronized getters.
        if(changeMessage!=null){
            _currentFolioChangedSignal.dispatch(changeMessage);
        }
    }

    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    /**
     * Sets the anchor scale for the current folio.
     *
     * @param scale         the anchor scale
     */
    public synchronized void setCurrentFolioAnchorScale(final float scale) {
        _currentFolioAnchorScale = scale;
    }

    /**
     * Gets the anchor scale for the current folio.
     *
     * @return the anchor scale
     */
    public synchronized float getCurrentFolioAnchorScale() {
        return _currentFolioAnchorScale;
    }

    /**
     * Sets the orientation of the device/app
     *
     * @param orientation the current orientation being displayed
     */
    public synchronized void setCurrentOrientation(final Orientation orientation) {
        _currentOrientation = orientation;
    }

    /**
     * Gets orientation of the device/app
     *
     * @return the current orientation
     */
    public synchronized Orientation getCurrentOrientation() {
        return _currentOrientation;
    }

    /**
     * Returns a view model object for the given overlay
     *
     * @param o       the overlay
     * @param article the article which use this overlay
     * @return null if no results were found
     */
    public ContentViewModel<?> getOverlay(final Overlay o, Article article) {

        // View models are created lazily only for VideoOverlay; other types return null unless
        // already cached. Later calls for the same overlay return the first instance, with the
        // article given first.
        synchronized (_currentOverlays) {
            ContentViewModel<?> result = _currentOverlays.get(o);
            if ((result == null) && (o instanceof VideoOverlay)) {
                result = new VideoOverlayViewModel((VideoOverlay) o, article);
                _currentOverlays.put(o, result);
            }
            return result;
        }
    }

    /**
     * Sets the current video overlay that is in fullscreen mode
     *
     * @param o the overlay (null if none)
     */
    public synchronized void setFullscreenVideoOverlay(final VideoOverlayViewModel o) {
        _fullscreenVideoOverlay = o;
    }

    /**
     * Gets the current fullscreen video overlay
     *
     * @return the video overlay
     */
    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }


    /**
     * Get the current folio's preference for orientation
     *
     * @return the orientation preference
     */
    public SupportedOrientations getOrientationToRequest() {

        // Requires a current folio; this reads the volatile field without synchronizing.
        return _currentFolio.getSupportedOrientations();

    }

    /**
     * Returns the signal which is fired to notify listeners when the current folio has changed.
     */
    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
        return _currentFolioChangedSignal;
    }
}
