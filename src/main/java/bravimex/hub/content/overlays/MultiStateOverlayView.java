/*
 * Builds one StateView per state through the overlay factory, stacks them all at the top left of
 * this group, and outside a crossfade keeps the active state unblocked and the others blocked by
 * this view, unless the overlay is hidden until triggered. Lifecycle callbacks go to every state,
 * so all of them load, and moving away stops slideshows. Actions from the binding service and
 * match bindings are posted to the UI thread and end in changeState, directly or through
 * stepState, reset or a slideshow runnable; changeState stores the new id, starts any fade,
 * refreshes the ready state and dispatches the state property. Slideshow runnables read this
 * view's fields directly and stop once _slideshow no longer points at them.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.overlays.ITrackableOverlay;
import bravimex.hub.analytics.overlays.OverlayTracker;
import bravimex.hub.content.IContent;
import bravimex.hub.content.IScalableContent;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.content.overlays.binding.IBindableOverlayView;
import bravimex.hub.content.overlays.binding.IOverlayActionTarget;
import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.ChangeStateOverlayAction;
import bravimex.hub.foliomodel.IOverlayBinding;
import bravimex.hub.foliomodel.MatchOverlayBinding;
import bravimex.hub.foliomodel.MultiStateOverlay;
import bravimex.hub.foliomodel.NextStateOverlayAction;
import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.foliomodel.OverlayAction;
import bravimex.hub.foliomodel.PauseOverlayAction;
import bravimex.hub.foliomodel.PlaySlideshowOverlayAction;
import bravimex.hub.foliomodel.ResetOverlayAction;
import bravimex.hub.foliomodel.StopOverlayAction;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.folioview.gesture.HasOnDoubleTapListener;
import bravimex.hub.folioview.gesture.HasOnGestureListener;
import bravimex.hub.folioview.gesture.OnGestureListener;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows one state of a multi-state overlay at a time. Every state has its own StateView; the
 * states that are not shown are blocked, with this view as the blocker. Actions, swipes and
 * slideshows change the state, with a crossfade by SlideshowAnimator when there is a transition
 * time. The current state id is kept in the data store and published as the "state" property, so
 * match bindings can follow it.
 */
public class MultiStateOverlayView extends ViewGroup implements IOverlayView, IBindableOverlayView, IOverlayActionTarget,
        ITrackableOverlay, IScalableContent, HasOnGestureListener, HasOnDoubleTapListener {

    /** The property that carries the current state id. */
    public static final String STATE_PROPERTY = "state";

    /**
     * Injected in the constructor before the lifecycle delegate is built with it.
     */
    @Inject BackgroundExecutor _executor;

    private final Article _article;
    private final MultiStateOverlay _overlay;
    /**
     * Holds the active state's id as a String, or null after a reset of a hidden-until-triggered
     * overlay.
     */
    private final IOverlayDataStore _dataStore;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;

    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;

    /**
     * In the order of overlay.states.values(); stepping and slideshows move through this order.
     */
    private final List<StateView> _states = new ArrayList<StateView>();

    /* The fields below change on the UI thread only. */
    private StateView _activeState = null;
    /** True while a hidden-until-triggered overlay waits for its first change. */
    private boolean _hidden;
    /**
     * _animator and _fadingOutState are set and cleared together, under _animationLock.
     */
    private SlideshowAnimator _animator = null;
    private StateView _fadingOutState = null;
    /**
     * The running slideshow task; a task that finds another value here stops, so setting it to
     * null cancels it.
     */
    private Runnable _slideshow = null;
    /**
     * The delegate of the running slideshow's action; it gets cancel or done once and is then
     * dropped.
     */
    private ExecutionDelegate _slideshowDelegate = null;

    /** Lock shared with the animators. */
    private final Object _animationLock = new Object();

    /**
     * Ready changes from states that are not active are ignored, since only the active state
     * decides this overlay's ready state.
     */
    private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent state) {
            if (state == _activeState) {
                updateReadyState();
            }
        }
    };

    public MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Context context,
                                 Orientation orientation, OverlayFactory overlayFactory, ActivityLifecycleService lifecycleService,
                                 PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
                                 OverlayBindingActionService bindingService) {
        super(context);
        // Must run before the lifecycle delegate below uses _executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _slideshowTaskFactory = slideshowTaskFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;

        _tracker = new OverlayTracker(overlay, article, OverlayType.CONTAINER);
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // States forward their lifecycle before super, so their children exist when the overlay
        // registers them with the binding service.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, false, 0, _executor, lifecycleService, signalFactory) {
            @Override
            public void onInView() {
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onInView();
                }
                super.onInView();
                _tracker.trackView();
            }

            @Override
            public void onNear(int distance, WindowLocation windowLocation) {
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onNear(distance, windowLocation);
                }
                super.onNear(distance, windowLocation);
            }

            @Override
            public void onFar(int distance, WindowLocation windowLocation) {
                // Moving away ends a running slideshow, which cancels its action's delegate.
                stopSlideshow();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onFar(distance, windowLocation);
                }
                super.onFar(distance, windowLocation);
            }

            @Override
            public void onOutside() {
                stopSlideshow();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onOutside();
                }
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                stopSlideshow();
                // Exiting far also ends any fade, so the outgoing state is blocked and reset
                // before the states exit.
                cancelAnimation();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onExitFar();
                }
                super.onExitFar();
            }

            @Override
            public void onFocus() {
                // Focus makes the active state active; unfocus below stops a slideshow and returns
                // the active state to NONE.
                super.onFocus();
                if (_activeState != null) {
                    _activeState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stopSlideshow();
                if (_activeState != null) {
                    _activeState.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
            }
        };

        for (MultiStateOverlay.State state : overlay.states.values()) {
            StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
            _states.add(stateView);
            // Every state starts blocked by this view; only the initial one is unblocked further
            // down.
            addView(stateView);
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);
            stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
        }

        // A state kept from an earlier view of this overlay wins over the default state.
        Object stored = dataStore.retrieveDataForOverlay(overlay);
        // A stored value that is not a String, or names no state, gives null and falls through to
        // the default.
        StateView initial = stateById(stored instanceof String ? (String) stored : null);
        // Only an overlay with no stored state starts hidden: a stored state means it was
        // triggered before.
        _hidden = overlay.hiddenUntilTriggered && initial == null;
        if (initial == null && overlay.defaultState != null) {
            initial = stateById(overlay.defaultState.id);
        }
        // With no usable default state either, the first state in list order is used.
        if (initial == null && !_states.isEmpty()) {
            initial = _states.get(0);
        }
        _activeState = initial;
        // A hidden overlay leaves its initial state blocked until the first change.
        if (_activeState != null && !_hidden) {
            _activeState.getLifecycleDelegate().removeVisibilityBlocker(this);
        }
        updateReadyState();
    }

    // MARK: - States

    private StateView stateById(String id) {
        // A null id or an id matching no state name gives null, which changeState ignores.
        if (id != null) {
            for (StateView state : _states) {
                if (id.equals(state.getName())) {
                    return state;
                }
            }
        }
        return null;
    }

    /**
     * Shows the given state, crossfading over the duration when there is a state on screen.
     */
    private void changeState(StateView next, int duration) {
        if (next == null) {
            return;
        }
        // Any change reveals a hidden overlay, even a change to the state already active.
        boolean wasHidden = _hidden;
        _hidden = false;
        // An unfinished fade is ended first, so its outgoing state is blocked and reset before
        // _activeState is read.
        cancelAnimation();

        StateView previous = _activeState;
        // Asking for the active state only unblocks it when the overlay was hidden.
        if (next == previous) {
            if (wasHidden) {
                next.getLifecycleDelegate().removeVisibilityBlocker(this);
                updateReadyState();
            }
            return;
        }

        DpsLog.d(DpsLogCategory.MSO, "MSO %s: state %s -> %s", _overlay.id, previous == null ? null : previous.getName(), next.getName());
        _activeState = next;
        // Stored at once, so a new view of the overlay starts in this state even if the fade never
        // completes.
        _dataStore.storeDataForOverlay(_overlay, next.getName());

        if (previous != null) {
            previous.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
        }
        // An unfocused overlay leaves the new state to become active in onFocus.
        if (_lifecycleDelegate.isFocused()) {
            next.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
        }

        // Switches at once when there is nothing to fade from, when revealing a hidden overlay or
        // with no duration; a duration of 300 with a visible previous state fades instead.
        if (previous == null || wasHidden || duration <= 0) {
            next.getLifecycleDelegate().removeVisibilityBlocker(this);
            if (previous != null) {
                endTransition(previous);
            }
        } else {
            final StateView fadingOut = previous;
            synchronized (_animationLock) {
                _fadingOutState = fadingOut;
                // The fade runs in SlideshowAnimator, which shares _animationLock with this view.
                _animator = new SlideshowAnimator(this, next, fadingOut, duration, _signalFactory, _animationLock);
                _animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                    @Override
                    public void onDispatch(StateView fadedIn) {
                        // When the fade completes, the fields are cleared before the outgoing
                        // state is blocked and reset.
                        _animator = null;
                        _fadingOutState = null;
                        endTransition(fadingOut);
                    }
                });
                _animator.start();
            }
        }

        // Done right after the fade starts, so the ready state and bindings follow the new state
        // without waiting for the fade.
        updateReadyState();
        dispatchStateProperty();
    }

    /**
     * Leaves the faded-out state hidden, unfocused and fully opaque for its next showing.
     */
    private void endTransition(StateView previous) {
        previous.getLifecycleDelegate().addVisibilityBlocker(this);
        previous.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
        previous.resetToInitialState();
    }

    /**
     * Ends a fade at once, treating the outgoing state as if the fade had finished.
     */
    private void cancelAnimation() {
        synchronized (_animationLock) {
            if (_animator != null) {
                _animator.cancel();
                _animator = null;
                endTransition(_fadingOutState);
                _fadingOutState = null;
            }
        }
    }

    /**
     * Moves one state forward or back. At either end it wraps when asked, else stays. Returns
     * whether the state changed.
     */
    private boolean stepState(boolean forward, boolean wrap, int duration) {
        // Nothing to step with no active state or a single state.
        if (_activeState == null || _states.size() < 2) {
            return false;
        }
        // Example with four states: forward from index 3 gives 4, which wraps to 0 when asked and
        // otherwise leaves the state as it is.
        int index = _states.indexOf(_activeState) + (forward ? 1 : -1);
        if (index < 0 || index >= _states.size()) {
            if (!wrap) {
                return false;
            }
            index = forward ? 0 : _states.size() - 1;
        }
        changeState(_states.get(index), duration);
        return true;
    }

    /**
     * True on the last state going forward, or on the first going back.
     */
    private boolean isAtEnd(boolean forward) {
        int index = _states.indexOf(_activeState);
        return forward ? index == _states.size() - 1 : index == 0;
    }

    private void reset() {
        cancelAnimation();
        // The default state, or the first state when there is no default or it names no state.
        StateView initial = _overlay.defaultState != null ? stateById(_overlay.defaultState.id) : null;
        if (initial == null && !_states.isEmpty()) {
            initial = _states.get(0);
        }
        // Changes with no fade; changeState clears _hidden, so a hidden-until-triggered overlay is
        // hidden again below.
        changeState(initial, 0);
        if (_overlay.hiddenUntilTriggered && _activeState != null) {
            _hidden = true;
            _activeState.getLifecycleDelegate().addVisibilityBlocker(this);
            // Clearing the stored id makes the next view of this overlay start hidden too, since
            // the constructor then finds nothing stored.
            _dataStore.storeDataForOverlay(_overlay, null);
            updateReadyState();
        }
    }

    /**
     * Hidden or without states counts as FULL; otherwise the overlay is as ready as its active
     * state.
     */
    private void updateReadyState() {
        _lifecycleDelegate.setReadyState(_hidden || _activeState == null
                ? IContentLifecycle.ReadyState.FULL : _activeState.getLifecycleDelegate().getReadyState());
    }

    /**
     * No property is sent without an active state.
     */
    private void dispatchStateProperty() {
        if (_activeState != null) {
            PropertyChange change = new PropertyChange();
            change.view = this;
            change.name = STATE_PROPERTY;
            change.value = _activeState.getName();
            _propertyChangeSignal.dispatch(change);
        }
    }

    // MARK: - Slideshow

    private void startSlideshow(PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
        // A new slideshow replaces a running one, whose delegate is cancelled.
        stopSlideshow();
        _slideshow = _slideshowTaskFactory.createTask(this, action);
        _slideshowDelegate = delegate;
        // The first step comes after the action's delay; a negative delay counts as 0.
        postDelayed(_slideshow, Math.max(action.delayInMs, 0));
    }

    /**
     * Ends a running slideshow before its end; its action counts as cancelled.
     */
    private void stopSlideshow() {
        if (_slideshow != null) {
            removeCallbacks(_slideshow);
            _slideshow = null;
            // cancel marks the action as cut short, where finishSlideshow reports done.
            _slideshowDelegate.cancel();
            _slideshowDelegate = null;
        }
    }

    /**
     * Called by the task when it ends on its own.
     */
    private void finishSlideshow() {
        _slideshow = null;
        _slideshowDelegate.done();
        _slideshowDelegate = null;
    }

    /**
     * Makes the runnables that play a slideshow: each run shows the next state and posts itself
     * again after the action's delay. A pass ends on the last state; after loopCount passes
     * (without end when negative) the slideshow stops there, or goes back to the first state
     * unless stopAtEnd is set.
     */
    public static class PlaySlideshowTaskFactory {
        public PlaySlideshowTaskFactory() {
        }

        Runnable createTask(final MultiStateOverlayView view, final PlaySlideshowOverlayAction action) {
            return new Runnable() {
                // Each task counts its own passes, starting from the action's loopCount.
                private int _passesLeft = action.loopCount;
                // False until the first step, so a slideshow started on the end state moves on
                // rather than ending at once.
                private boolean _stepped = false;

                @Override
                public void run() {
                    // A task that is no longer the current slideshow returns without stepping or
                    // posting itself again.
                    if (view._slideshow != this) {
                        return;
                    }
                    boolean forward = !action.reverseDirection;
                    if (view._states.size() < 2) {
                        view.finishSlideshow();
                        return;
                    }
                    // Trace with states A, B, C, starting at A going forward with loopCount 2: A
                    // to B, B to C, at C one pass is left and the task wraps to A, then at C again
                    // none is left. A loopCount of 0 or 1 ends at the first reach of C; a negative
                    // one never ends.
                    if (view.isAtEnd(forward) && _stepped) {
                        if (_passesLeft > 0) {
                            _passesLeft--;
                        }
                        if (_passesLeft == 0) {
                            if (!action.stopAtEnd) {
                                // Without stopAtEnd the last step wraps to the first state, or to
                                // the last when reversed.
                                view.stepState(forward, true, action.stateTransitionDurationInMs);
                            }
                            view.finishSlideshow();
                            return;
                        }
                    }
                    _stepped = true;
                    view.stepState(forward, true, action.stateTransitionDurationInMs);
                    // Reposts itself with the same delay for the next step.
                    view.postDelayed(this, Math.max(action.delayInMs, 0));
                }
            };
        }
    }

    // MARK: - IOverlayActionTarget

    /**
     * Runs on the UI thread. A slideshow reports done when it ends; the other actions at once.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type event) {
        // Posted to the UI thread, where the state, fade and slideshow fields are changed.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action instanceof PlaySlideshowOverlayAction) {
                    PlaySlideshowOverlayAction slideshow = (PlaySlideshowOverlayAction) action;
                    // A toggle while a slideshow runs stops it: the running action's delegate is
                    // cancelled and this action reports done.
                    if (slideshow.toggle && _slideshow != null) {
                        stopSlideshow();
                        delegate.done();
                    } else {
                        // Otherwise any running slideshow is replaced, and this delegate waits for
                        // the new one to end.
                        startSlideshow(slideshow, delegate);
                    }
                    return;
                }

                // Any other action ends a running slideshow; stop and pause do nothing else.
                stopSlideshow();
                if (action instanceof ChangeStateOverlayAction) {
                    // A state name that matches nothing leaves the state as it is.
                    changeState(stateById(((ChangeStateOverlayAction) action).state), _overlay.stateTransitionDuration);
                } else if (action instanceof NextStateOverlayAction) {
                    NextStateOverlayAction next = (NextStateOverlayAction) action;
                    // Wraps at either end only when circular view is on and the action does not
                    // stop at the end.
                    stepState(next.isForwardDirection, _overlay.circularViewEnabled && !next.stopAtEnd, _overlay.stateTransitionDuration);
                } else if (action instanceof ResetOverlayAction) {
                    reset();
                } else if (!(action instanceof StopOverlayAction || action instanceof PauseOverlayAction)) {
                    DpsLog.d(DpsLogCategory.MSO, "MSO %s ignores %s", _overlay.id, action.getClass().getSimpleName());
                }
                // Reported done right away, even for actions that changed nothing.
                delegate.done();
            }
        });
    }

    // MARK: - IBindableOverlayView

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * A match binding that sets the "state" attribute shows the state it names.
     */
    @Override
    public void handleMatch(final MatchOverlayBinding matchBinding, final boolean isTrue) {
        // The value to set follows the match result; a null value or another attribute is ignored.
        final String state = isTrue ? matchBinding.valueToSetIfMatch : matchBinding.valueToSetIfNoMatch;
        if (STATE_PROPERTY.equals(matchBinding.attributeToSet) && state != null) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeState(stateById(state), _overlay.stateTransitionDuration);
                }
            });
        }
    }

    /**
     * Registers the overlays of every state, then tells the service the current state.
     */
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        for (StateView state : _states) {
            state.registerChildrenForBinding(bindingService);
        }
        // Sent after the children are registered, so bindings on the state property get its
        // current value.
        dispatchStateProperty();
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        for (StateView state : _states) {
            state.unregisterChildrenForBinding(bindingService);
        }
    }

    // MARK: - Swipe

    private boolean isSwipeEnabled() {
        // Swipes need a swipe behavior other than NONE, an active state and the overlay in view.
        return _overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE && _activeState != null
                && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
    }

    private boolean hasClickBinding() {
        for (IOverlayBinding binding : _overlay.bindings) {
            // Scans the overlay's bindings on each tap for a CLICK event binding.
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == OnEventOverlayBinding.Type.CLICK) {
                return true;
            }
        }
        return false;
    }

    private boolean isHorizontalSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
    }

    /**
     * A swipe along the overlay's axis keeps the page under it still and, as a fling, shows the
     * next state (finger moving left or up) or the previous one. A tap is a click event when the
     * overlay has click bindings.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            return isSwipeEnabled();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW || !hasClickBinding()) {
                return false;
            }
            Event click = new Event();
            click.view = MultiStateOverlayView.this;
            click.type = OnEventOverlayBinding.Type.CLICK;
            _eventSignal.dispatch(click);
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            if (!isSwipeEnabled()) {
                return null;
            }
            ScrollDescriptor sd = new ScrollDescriptor();
            // Consumes only the movement along the swipe axis, leaving the other axis to the page.
            sd.consumed = isHorizontalSwipe() ? new Vector2D(delta.x, 0) : new Vector2D(0, delta.y);
            sd.delta = new Vector2D(sd.consumed);
            return sd;
        }

        @Override
        public Vector2D doScroll(Vector2D newScroll, Vector2D delta, ScrollDescriptor sd) {
            return new Vector2D(newScroll);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!isSwipeEnabled()) {
                return false;
            }
            boolean horizontal = isHorizontalSwipe();
            float along = horizontal ? velocityX : velocityY;
            float across = horizontal ? velocityY : velocityX;
            // Example: a horizontal swipe with velocity x -2000 and y 500 runs along the axis and,
            // being negative, goes forward; one with x 200 and y 900 is ignored.
            if (Math.abs(along) < Math.abs(across)) {
                return false;
            }
            boolean forward = along < 0;
            if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                    || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE) {
                // Reverse behaviors swap the direction.
                forward = !forward;
            }
            // A swipe ends any slideshow before stepping.
            stopSlideshow();
            _tracker.trackStart(false);
            // Wraps at the ends only when circular view is on.
            stepState(forward, _overlay.circularViewEnabled, _overlay.stateTransitionDuration);
            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // MARK: - IOverlayView, ITrackableOverlay

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public ViewGroup getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean result = false;
        for (StateView state : _states) {
            // The call comes before the ||, so every state is told even after one returns true;
            // the result is true when any state accepted.
            result = state.setLayerType(layerType) || result;
        }
        return result;
    }

    /**
     * Every state loads its overlays, so all of them count.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        int total = 0;
        for (StateView stateView : _states) {
            // Adds the estimates of all states for the given lifecycle state.
            total += stateView.getMemoryEstimate(state);
        }
        return total;
    }

    // MARK: - IScalableContent

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean force) {
        for (StateView state : _states) {
            state.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, force);
        }
        // Asks for a new layout after every state has been scaled.
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean force) {
        for (StateView state : _states) {
            state.setViewportWhenScaled(viewport, force);
        }
    }

    // MARK: - Layout

    /**
     * Takes the size it is given; each state sizes itself from the overlay's bounds.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (StateView state : _states) {
            // Every state is measured with the same specs, blocked ones included.
            state.measure(widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (StateView state : _states) {
            // All states sit at the top left at their own measured size, stacked over each other.
            state.layout(0, 0, state.getMeasuredWidth(), state.getMeasuredHeight());
        }
    }
}
