/*
 * Presents one state of a multi-state overlay as a ViewGroup that holds the state's child overlays
 * and forwards lifecycle, scaling and layout to them. Children are built lazily on the first
 * in-view, near, far or outside signal, using the portrait or landscape child list chosen by the
 * fixed orientation. After that, each lifecycle callback of the anonymous delegate is relayed to
 * every child. Two ContentReadyHandlers watch the children: the PARTIAL one sets this state's
 * ready state, and the FULL one removes or adds a blocker shared by all children. Measure and
 * layout scale each child's unscaled layout-params rectangle by the current scaling factor, and
 * the state's own size comes from its parent overlay's bounds.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.analytics.overlays.ITrackableOverlay;
import bravimex.hub.analytics.overlays.OverlayTracker;
import bravimex.hub.content.ContentReadyHandler;
import bravimex.hub.content.IContent;
import bravimex.hub.content.IPlayableContent;
import bravimex.hub.content.IScalableContent;
import bravimex.hub.content.LoadPriority;
import bravimex.hub.content.delegates.ContentLifecycleDelegate;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.MultiStateOverlay;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal class for presenting an individual state of an overlay.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

    /**
     * Enum representing changes for the active state within the overall multi-state overlay.
     */
    enum ActiveStateChange {
        /**
         * Handled in onStateTransitionBegin: focuses this state's delegate.
         */
        BECOME_ACTIVE,
        /**
         * Pauses any playable children but leaves focus unchanged.
         */
        BECOME_INACTIVE,
        /**
         * Unfocuses this state's delegate.
         */
        NONE
    }

    /** the article associated with the parent overlay */
    private final Article _article;
    /** the State data associated with this view */
    private final MultiStateOverlay.State _overlayState;

    /** the orientation used to pick the set of child overlays and their bounds */
    private final Orientation _orientation;

    /**
     * Package-visible and not final; assigned from the constructor arguments.
     */
    OverlayFactory _overlayFactory;
    FolioViewUtils _folioViewUtils;
    ThreadUtils _threadUtils;

    /** the OverlayTracker from the containing MultiStateOverlayView */
    private final OverlayTracker _parentTracker;

    /** overlays contained in this view */
    private final List<IContent> _children;

    /** loading delegate */
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /** anchor scaling factor passed to setScalingFactor() */
    private float _anchorScalingFactor = 1.0f;
    /** scaling factor passed to setScalingFactor() */
    private float _scalingFactor = 1.0f;
    /** viewport passed to setScalingFactor() or setViewportWhenScaled() */
    private Rect _childViewport = null;

    /** Indicates that the child overlays have been initialized */
    private boolean _isLoaded = false;

    /** Handler to signal partially-ready state */
    private ContentReadyHandler _partialReadyHandler = null;

    /** Handler to signal fully-ready state */
    private ContentReadyHandler _fullReadyHandler = null;

    /**
     * Builds no children here; dataStore is captured by the delegate callbacks and used only when
     * children are first needed.
     */
    StateView(final Context context, final Article article, final MultiStateOverlay.State state, final IOverlayDataStore dataStore,
            final Orientation orientation, final OverlayFactory overlayFactory, final FolioViewUtils folioViewUtils,
            final ThreadUtils threadUtils, final OverlayTracker parentTracker, final SignalFactory signalFactory) {
        super(context);
        _article = article;
        _overlayState = state;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = parentTracker;
        _children = new ArrayList<IContent>();

        // Each override runs the base behaviour first, then relays the same signal to every child.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(), _overlayState.id);
                // Children are created before relaying so that the very first signal already
                // reaches them; later calls do nothing because of _isLoaded.
                initializeChildOverlays(dataStore);
                for (final IContent content : _children) {
                    content.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(final int direction, final WindowLocation location) {
                super.onNear(direction, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", direction, _article.getId(), _overlayState.id);
                initializeChildOverlays(dataStore);
                for (final IContent content : _children) {
                    content.getLifecycleDelegate().onNear(direction, location);
                }
            }

            @Override
            public void onFar(final int direction, final WindowLocation location) {
                super.onFar(direction, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", direction, _article.getId(), _overlayState.id);
                initializeChildOverlays(dataStore);
                for (final IContent content : _children) {
                    content.getLifecycleDelegate().onFar(direction, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(), _overlayState.id);
                initializeChildOverlays(dataStore);
                for (final IContent content : _children) {
                    content.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                // This callback does not create children, so before the first loading signal it
                // relays to an empty list.
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(), _overlayState.id);

                for (final IContent content : _children) {
                    content.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                // Focus does not trigger loading either; unloaded children simply receive nothing.
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(), _overlayState.id);
                for (final IContent content : _children) {
                    content.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(), _overlayState.id);

                for (final IContent content : _children) {
                    content.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(final Object v, final int visibility) {
                // Only VISIBLE and INVISIBLE are accepted; GONE or any other value throws before
                // the base method runs.
                switch (visibility) {
                    case View.VISIBLE:
                        // this state is being shown, so remove it as a blocker of its children
                        for (final IContent content : _children) {
                            // The blocker key is this StateView, which is separate from the
                            // _children-list key used for readiness.
                            content.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    case View.INVISIBLE:
                        // this state is being hidden, so it blocks its children until it is visible again
                        for (final IContent content : _children) {
                            content.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }
                // The base method runs only after the children's blockers have been updated.
                super.setContentVisibility(v, visibility);
            }
        };
    }

    /**
     * The name is the state's id.
     */
    public String getName() {
        return _overlayState.id;
    }

    /**
     * Loads all child overlays once. This is done during the first lifecycle signal that needs them.
     */
    private synchronized void initializeChildOverlays(final IOverlayDataStore dataStore) {
        // The method is synchronized and the flag is set first, so repeated or concurrent
        // lifecycle signals build the children only once. The flag stays set even if building
        // stops part way.
        if (!_isLoaded) {
            _isLoaded = true;

            // grab the correct set of children based on orientation
            final boolean isPortrait = _orientation == Orientation.PORTRAIT;
            // Any orientation other than PORTRAIT uses the landscape list; a null list yields no
            // children.
            final List<Overlay> overlays = isPortrait ? _overlayState.portraitChildren : _overlayState.landscapeChildren;
            if (overlays != null) {
                for (final Overlay childOverlayInfo : overlays) {
                    final IOverlayView content = _overlayFactory.contentForOverlay(getContext(), _article, childOverlayInfo, dataStore, _orientation);
                    // Overlays the factory returns null for are skipped, so the child count can be
                    // lower than the list size.
                    if (content == null) {
                        continue;
                    }
                    _children.add(content);

                    final View view = content.getView();
                    // add child overlay view
                    final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(childOverlayInfo, _orientation);

                    // The layout params store unscaled bounds; onMeasure and onLayout multiply
                    // them by _scalingFactor. For example, left 100, top 40 and size 200x50 at
                    // factor 1.5 are laid out from (150,60) to (450,135).
                    final RelativeLayout.LayoutParams childLp = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
                    childLp.leftMargin = bounds.left;
                    childLp.topMargin = bounds.top;

                    // This two-argument addView reaches the overridden three-argument addView,
                    // which pushes the current scaling onto scalable children before they are
                    // attached.
                    addView(view, childLp);

                    // Links the child's analytics tracker to the containing overlay's tracker.
                    if (view instanceof ITrackableOverlay) {
                        ((ITrackableOverlay) view).getTracker().setParent(_parentTracker);
                    }
                }
            }

            if (_children.isEmpty()) {
                // without any children there is nothing to wait for, so this state is fully ready
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            } else {
                // the children stay hidden until all of them are fully ready
                for (final IContent content : _children) {
                    final IContentLifecycle childDelegate = content.getLifecycleDelegate();
                    // The _children list object itself is the blocker key, so the FULL handler
                    // below can remove the same key from every child.
                    childDelegate.addVisibilityBlocker(_children);
                }

                // partial readiness of the children makes this state ready; full readiness
                // of the children lifts the blocker that keeps them hidden
                _partialReadyHandler = new ContentReadyHandler(StateView.this, _children, new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(final Object content) {
                        // Partial readiness of the children is reported upward as FULL for this
                        // state.
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }

                    @Override
                    public void onHideContent(final Object content) {
                        // If the children fall back, this state is reported as not ready.
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                    }
                }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

                // Both handlers are kept in fields so they stay referenced for the view's
                // lifetime.
                _fullReadyHandler = new ContentReadyHandler(StateView.this, _children, new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(final Object content) {
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                        }
                    }

                    @Override
                    public void onHideContent(final Object content) {
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(_children);
                        }
                    }
                }, IContentLifecycle.ReadyState.FULL, _threadUtils);
            }
        }
    }

    /**
     * Registers all children with the OverlayBindingActionService
     */
    void registerChildrenForBinding(final OverlayBindingActionService bindingService) {
        for (final IContent content : _children) {
            // The cast requires every child to be an IOverlayView; the factory only ever produces
            // these.
            final IOverlayView view = (IOverlayView) content;
            bindingService.registerOverlay(view.getArticle(), view.getData(), view.getView());
        }
    }

    /**
     * Unregisters all children from the OverlayBindingActionService
     */
    void unregisterChildrenForBinding(final OverlayBindingActionService bindingService) {
        for (final IContent content : _children) {
            // Unregistration is keyed by article and data only, with no view.
            final IOverlayView view = (IOverlayView) content;
            bindingService.unregisterOverlay(view.getArticle(), view.getData());
        }
    }

    /**
     * Focus is gained on BECOME_ACTIVE and lost on NONE; BECOME_INACTIVE only pauses playable
     * children.
     */
    void onStateTransitionBegin(final ActiveStateChange stateChange) {
        switch (stateChange) {
            case BECOME_ACTIVE:
                _lifecycleDelegate.onFocus();
                break;
            case BECOME_INACTIVE:
                for (final IContent child : _children) {
                    if (child instanceof IPlayableContent) {
                        ((IPlayableContent) child).getPlayDelegate().pause();
                    }
                }

                break;
            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
            default:
                break;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * @inheritDoc
     */
    @Override
    public View getView() {
        return this;
    }

    void resetToInitialState() {
        // Restores full opacity, for example after a cross-fade has left alpha at 0.
        setAlpha(1);
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // Every child is called, with no short-circuit; the result is true if any child returned
        // true, and false when there are no children.
        boolean result = false;
        for (final IContent child : _children) {
            result = ((IOverlayView) child).setLayerType(layerType) ? true : result;
        }
        return result;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        // The sum is 0 until the children are loaded.
        int total = 0;
        for (final IContent child : _children) {
            total += child.getMemoryEstimate(state);
        }
        return total;
    }

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor, final Rect viewportWhenScaled, final boolean enableAntiAliasing) {

        // When the factor is unchanged and anti-aliasing is off, the call returns without storing
        // the new anchor factor or viewport. For example, 1.0 to 1.0 with the flag false does
        // nothing.
        if (enableAntiAliasing || scalingFactor != _scalingFactor) {
            // if the flag is set or scalingFactor has changed
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = viewportWhenScaled;
            _scalingFactor = scalingFactor;
            // Iterates the attached child views rather than _children; children are added to both
            // together.
            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setScalingFactor(anchorScalingFactor, scalingFactor, viewportWhenScaled, enableAntiAliasing);
                }
            }
            // A relayout is needed because onMeasure and onLayout read _scalingFactor.
            this.requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewportWhenScaled, final boolean enableAntiAliasing) {
        // Stores only the viewport and leaves both scaling factors untouched.
        _childViewport = viewportWhenScaled;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(_childViewport, enableAntiAliasing);
            }
        }
        this.requestLayout();
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // A new child gets the stored scale with anti-aliasing forced on, so it matches the
        // existing children before it is attached.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        for (final IContent content : _children) {
            final View view = content.getView();
            final ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Each child is sized exactly to its unscaled size times the factor, rounded; for
            // example, width 200 at 1.5 becomes 300.
            final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(lp.width * _scalingFactor), MeasureSpec.EXACTLY);
            final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(lp.height * _scalingFactor), MeasureSpec.EXACTLY);
            view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        // this state is positioned by its parent without layout params, so the size is taken from the parent overlay's bounds
        final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(_overlayState.parent, _orientation);
        // The parent's measure specs are ignored; the size is always the parent overlay's bounds
        // scaled.
        setMeasuredDimension(Math.round(bounds.width() * _scalingFactor), Math.round(bounds.height() * _scalingFactor));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        for (final IContent content : _children) {
            final View view = content.getView();
            // GONE children are not laid out and keep their previous position.
            if (view.getVisibility() == View.GONE) {
                continue;
            }

            final ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Children whose params are not RelativeLayout.LayoutParams are measured but never
            // positioned.
            if (lp instanceof RelativeLayout.LayoutParams) {
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
                final int left = Math.round(params.leftMargin * _scalingFactor);
                final int top = Math.round(params.topMargin * _scalingFactor);
                final int right = Math.round((params.leftMargin + params.width) * _scalingFactor);
                final int bottom = Math.round((params.topMargin + params.height) * _scalingFactor);
                view.layout(left, top, right, bottom);
            }
        }
    }

}
