/*
 * Shows a button overlay as an image button with an up-state bitmap and a down-state bitmap,
 * chosen by orientation and rendered in the background only while the lifecycle is near or in
 * view, then released when it moves far, outside or exits. The lifecycle delegate subclass drives
 * loadAssets and unloadAssets; each render callback stores its bitmap, and once every present
 * asset has one, a pressed-state drawable is built on the UI thread or deferred until attach.
 * Touches reach it through the gesture listener it hands to an outside detector, where release
 * dispatches a CLICK event unless the gesture was consumed first. The pressed state is saved to
 * and restored from an overlay data store, and match bindings on "selected" drive it.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.analytics.overlays.ITrackableOverlay;
import bravimex.hub.analytics.overlays.OverlayStartTracker;
import bravimex.hub.analytics.overlays.OverlayTracker;
import bravimex.hub.content.AbstractRenderer;
import bravimex.hub.content.IContent;
import bravimex.hub.content.RendererFactory;
import bravimex.hub.content.delegates.ContentLifecycleDelegate;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.content.overlays.binding.IBindableOverlayView;
import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Asset;
import bravimex.hub.foliomodel.ButtonOverlay;
import bravimex.hub.foliomodel.IOverlayBinding;
import bravimex.hub.foliomodel.MatchOverlayBinding;
import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.folioview.gesture.HasOnDoubleTapListener;
import bravimex.hub.folioview.gesture.HasOnGestureListener;
import bravimex.hub.folioview.gesture.OnGestureListener;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.BitmapUtils;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent, IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener{

    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;

    private final OverlayTracker _tracker;
    private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<Event> _eventSignal;

    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * True when any binding is a MatchOverlayBinding; then releasing a tap leaves the pressed
     * state alone so that handleMatch alone decides it.
     */
    private final boolean _hasMatchBinding;

    private final Asset _upStateAsset;
    private final Asset _downStateAsset;
    private ContentLifecycleDelegate _lifecycleDelegate;
    private final int _memoryEstimate;

    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;

    /**
     * Pressed state captured at onDown, so that a scroll, pinch or double tap can put it back, and
     * so that tracking start and stop fire only for gestures that began unpressed.
     */
    private boolean _isPressedBeforeOnDown = false;

    private AbstractRenderer _upStateRenderer = null;
    /**
     * A future is non-null from the moment rendering starts until unloadAssets cancels it;
     * loadAssets uses null to decide whether a render still has to be started, which stops
     * repeated lifecycle calls from starting duplicates.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;

    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;

    /**
     * Set when all bitmaps arrive while the view has no handler; compareAndSet in
     * onAttachedToWindow clears it, so the drawable is built once for each deferral.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

    /**
     * Mirror of the last value given to setPressed, read back by onWindowFocusChanged.
     */
    private boolean _pressed;
    /**
     * Set once a gesture is consumed by a long press, scroll, pinch, double tap or an already
     * dispatched click; onUp dispatches CLICK only while it is false.
     */
    private boolean _gestureHandled;

    ButtonOverlayView(Article article, ButtonOverlay overlay, IOverlayDataStore store, Context ctx,
                      Orientation orientation, OverlayBindingActionService bindingService,
                      RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
        super(ctx);
        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        if(overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Stops scanning at the first match binding; a null binding list counts as having none.
        boolean hasMatch = false;
        if(_overlay.bindings != null) {
            for (IOverlayBinding b : _overlay.bindings) {
                if (b instanceof MatchOverlayBinding) {
                    hasMatch = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatch;

        // A transparent background, FIT_XY and zero padding make the state bitmap fill the view
        // bounds exactly.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);
        initializeGestureDetector();

        // Any orientation other than LANDSCAPE uses the portrait assets.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else { //default to portrait state
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        // A renderer exists only for an asset that exists; allBitmapsAreLoaded treats a missing
        // asset as already satisfied.
        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }

        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        // Restores the pressed state that storeIntoDataStore saved; missing or non-Boolean data
        // leaves it unchanged.
        restoreFromDataStore(store);

        // Loading runs after the base handling, and unloading runs before it; onExitFar also saves
        // the pressed state, which unloading does not change.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int loadPriority, WindowLocation windowLocation) {
                super.onNear(loadPriority, windowLocation);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
                // A view is tracked on every entry into view, not only on the first one.
                _tracker.trackView();
            }

            @Override
            public void onFar(int loadPriority, WindowLocation windowLocation) {
                unloadAssets();
                super.onFar(loadPriority, windowLocation);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                storeIntoDataStore(store);
                super.onExitFar();
            }
        };

        restoreFromDataStore(store);

        // Summed size of the state bitmaps that exist; a missing asset adds 0. getMemoryEstimate
        // reports it for NEAR and IN_VIEW.
        _memoryEstimate = (_upStateAsset == null? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height))
                + (_downStateAsset == null? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
    }

    private void initializeGestureDetector() {

        // onDown presses the button and starts tracking; the callbacks that follow decide whether
        // the release becomes a CLICK or restores the earlier pressed state.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Read before setPressed(true) below overwrites it.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                // Only track the start if the button wasn't already pressed
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStart(false);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // With a match binding the button stays pressed after release until handleMatch
                // changes it.
                if(!_hasMatchBinding)
                    setPressed(false);
                // A plain tap runs onDown (flag false) and then onUp, which dispatches CLICK and
                // sets the flag; after a long press the flag is already true, so no CLICK is sent.
                if(!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                // Pairs with trackStart in onDown; both are skipped when the button was already
                // pressed at touch down.
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if(!_hasMatchBinding)
                    setPressed(false);
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D vec) {
                // A drag cancels the press: the pressed state from before onDown returns and the
                // click is suppressed.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                // A double tap is handled like a drag, so neither tap produces a CLICK.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A pinch cancels the press the same way a drag does.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    private void loadAssets() {
        // If every bitmap is already held, for example when onInView follows a completed onNear,
        // the view is just marked FULL; otherwise each renderer gets the current priority and
        // starts only if it has no future.
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }

            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            public void onSuccess(RefCountedBitmap bitmap) {
                // The renderer was possibly canceled from an onFar lifecycle event while on it's way to the finish
                // line, so make sure the lifecycle state hasn't changed since we released our previous content.
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    bitmap.release();
                } else {
                    // The renderer identity chooses which state field receives the bitmap.
                    if (renderer == _downStateRenderer) {
                        _downStateBitmap = bitmap;
                    } else if (renderer == _upStateRenderer) {
                        _upStateBitmap = bitmap;
                    }

                    // With both assets present, the first callback stores one bitmap and the check
                    // fails; the second stores the other, the check passes, and updateDrawable is
                    // posted.
                    if (allBitmapsAreLoaded()) {
                        // Update must happen on UI thread or we will receive ViewRootImpl$CalledFromWrongThreadException
                        if(getHandler() != null) {
                            post(new Runnable() {
                                public void run() {
                                    updateDrawable();
                                }
                            });
                        } else {
                            // A view with no handler is not attached yet, so the drawable is built
                            // in onAttachedToWindow.
                            _updateDrawableOnAttach.set(true);
                        }
                    }
                }
            }

            public void onFailure(Throwable t) {
                // Cancellations are expected from unloadAssets, so they are not logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    private boolean allBitmapsAreLoaded() {
        // A missing asset counts as loaded, so with both assets absent this is true at once and
        // loadAssets marks FULL without rendering.
        return (_downStateAsset == null || _downStateBitmap != null)
                && (_upStateAsset == null || _upStateBitmap != null);
    }

    private void updateDrawable() {
        final StateListDrawable drawable = new StateListDrawable();

        // The pressed entry is added before the empty state set because StateListDrawable uses the
        // first entry that matches; the empty set matches every state and so acts as the fallback.
        if (_downStateBitmap != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }

        if (_upStateBitmap != null) {
            drawable.addState(new int[]{},
                    new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }

        setImageDrawable(drawable);

        // FULL is reported only once the drawable has been set.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super skips ImageButton's own press and click handling;
        // presses come only from the gesture listener.
        return false;
    }

    private void unloadAssets() {
        // The drawable is cleared before the bitmaps behind it are released.
        setImageDrawable(null);

        // Both the future and the renderer are cancelled, and the bitmap is released and set to
        // null, so that the next loadAssets renders again.
        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState atState) {
        // Bitmaps are kept only in NEAR and IN_VIEW, so every other state reports 0.
        switch (atState) {
            case NEAR:
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() { return _article; }

    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object data = dataStore.retrieveDataForOverlay(getData());
        // The instanceof check also handles null data.
        if (data instanceof Boolean) {
            setPressed((Boolean) data);
        }
    }

    /**
     * A button has no child overlays, so there is nothing to register.
     */
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {

    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {

    }

    @Override
    public void handleMatch(MatchOverlayBinding property, boolean matched) {
        // Only the "selected" attribute is handled; any other attribute is ignored.
        if(property.attributeToSet.equals("selected")) {
            // Goes through postSetPressed, so the pressed state changes on the main thread
            // whichever thread calls.
            postSetPressed(matched);
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Listeners on getEventSignal receive the event type and this view.
     */
    private void dispatchEvent(OnEventOverlayBinding.Type eventType) {
        Event e = new IBindableOverlayView.Event();
        e.type = eventType;
        e.view = this;
        _eventSignal.dispatch(e);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The base focus handling can change the pressed state, so the value saved beforehand is
        // applied again.
        boolean wasPressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(wasPressed);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Kept in step with every pressed change, including those from restoreFromDataStore and
        // handleMatch.
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressedForRunnable) {
        // On the main thread the change is applied at once; otherwise it is posted to the view's
        // queue.
        if(_threadUtils.isMainThread()) {
            setPressed(pressedForRunnable);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    ButtonOverlayView.this.setPressed(pressedForRunnable);
                }
            });
        }
    }

}
