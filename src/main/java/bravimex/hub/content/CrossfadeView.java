/*
 * Stacks an optional background content, a required foreground content and an optional viewport
 * content as children of one view group, each laid out to fill it, and fades the foreground in
 * over the background. The anonymous lifecycle delegate forwards each lifecycle event and
 * visibility-blocker change to the children, then derives this view's ready state from theirs.
 * Ready signals from the foreground add or remove a blocker keyed by this view, and when the
 * foreground's blocker removal returns true the fade starts. The fade runs on the UI thread, is
 * posted there, or is deferred until the view is attached to a window. Scaling calls are passed on
 * to the children, with the viewport child receiving a rectangle relative to this view.
 */
package bravimex.hub.content;

import bravimex.hub.MainApplication;
import bravimex.hub.content.delegates.ContentLifecycleDelegate;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.UiUtils;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {

	/**
	 * Children are appended as background, foreground, viewport, so the foreground draws above the
	 * background and the viewport draws above both.
	 */
	protected final IContent _foregroundView;
	protected final IContent _backgroundView;
	protected final IContent _viewportView;
	protected final ContentLifecycleDelegate _lifecycleDelegate;
	private final Signal.Handler<IContent> _foregroundReadyHandler;
	/**
	 * Not final because it is only created when a background view exists.
	 */
	private Signal.Handler<IContent> _backgroundReadyHandler = null;
	private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
	@Inject ThreadUtils _threadUtils;
	/**
	 * Set when a fade is requested off the main thread before a Handler exists, and replayed in
	 * onAttachedToWindow; the object also serves as the lock that makes the Handler check and the
	 * attach replay mutually exclusive.
	 */
	private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
	/**
	 * True from a fade request until the fade ends, is cancelled, or is skipped for a non-positive
	 * duration; while it is true, the foreground becoming visible does not block the background.
	 */
	private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
	/**
	 * Last viewport scale applied; setScalingFactor ignores calls repeating this value unless
	 * forced.
	 */
	private float _viewportViewScale = 1.0f;
	/**
	 * These rectangles are reused on each scaling call rather than allocated per call.
	 */
	private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
	private final Rect _viewportRect = new Rect(0, 0, 0, 0);
	private final int _crossfadeDuration;

	public CrossfadeView(Context context, LoadPriority.ContentType contentType, IContent backgroundView, IContent foregroundView, IContent viewportView, SignalFactory signalFactory, int crossfadeDuration) {
		super(context);

		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

		// The foreground is the only required child; background and viewport may be null.
		if (foregroundView == null)
		{
			throw new IllegalArgumentException("Foreground view was null");
		}

		// The viewport child is later cast to IScalableContent for scaling, so any other type is
		// rejected here.
		if ((viewportView != null) && (!(viewportView instanceof IScalableContent)))
		{
			throw new IllegalArgumentException("Viewport view must implement IScalableContent");
		}

		_backgroundView = backgroundView;
		_foregroundView = foregroundView;
		_viewportView = viewportView;
		_crossfadeDuration = crossfadeDuration;

		// Each override forwards the event to every non-null child before calling the superclass
		// handler.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
			@Override
			public void onInView() {
				if (_backgroundView != null) _backgroundView.getLifecycleDelegate().onInView();
				_foregroundView.getLifecycleDelegate().onInView();
				if (_viewportView != null) _viewportView.getLifecycleDelegate().onInView();
				super.onInView();
			}

			@Override
			public void onNear(int distanceFromCurrentPosition, WindowLocation loc) {
				if (_backgroundView != null) _backgroundView.getLifecycleDelegate().onNear(distanceFromCurrentPosition, loc);
				_foregroundView.getLifecycleDelegate().onNear(distanceFromCurrentPosition, loc);
				if (_viewportView != null) _viewportView.getLifecycleDelegate().onNear(distanceFromCurrentPosition, loc);
				super.onNear(distanceFromCurrentPosition, loc);
			}

			@Override
			public void onFar(int distanceFromCurrentPosition, WindowLocation loc) {
				if (_backgroundView != null) _backgroundView.getLifecycleDelegate().onFar(distanceFromCurrentPosition, loc);
				_foregroundView.getLifecycleDelegate().onFar(distanceFromCurrentPosition, loc);
				if (_viewportView != null) _viewportView.getLifecycleDelegate().onFar(distanceFromCurrentPosition, loc);

				// Recomputed after the children have handled onFar, so it reflects their updated
				// ready states.
				updateReadyState();

				super.onFar(distanceFromCurrentPosition, loc);
			}

			@Override
			public void onOutside() {
				if (_backgroundView != null) _backgroundView.getLifecycleDelegate().onOutside();
				_foregroundView.getLifecycleDelegate().onOutside();
				if (_viewportView != null) _viewportView.getLifecycleDelegate().onOutside();
				// Leaving the range resets the composite to NONE directly instead of deriving it
				// from the children.
				this.setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onOutside();
			}

			@Override
			public void onExitFar() {
				if (_backgroundView != null) _backgroundView.getLifecycleDelegate().onExitFar();
				_foregroundView.getLifecycleDelegate().onExitFar();
				if (_viewportView != null) _viewportView.getLifecycleDelegate().onExitFar();
				this.setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onExitFar();
			}

			// The background is not blocked here; only the viewport and foreground are, and the
			// result is the foreground's.
			@Override
			public boolean addVisibilityBlocker(Object b) {
				if (_viewportView != null) _viewportView.getLifecycleDelegate().addVisibilityBlocker(b);
				return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(b);
			}

			@Override
			public boolean removeVisibilityBlocker(Object b) {
				if (_viewportView != null) _viewportView.getLifecycleDelegate().removeVisibilityBlocker(b);
				// The viewport's result is ignored; only a true result from the foreground starts
				// the fade.
				if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(b)) {
					postCrossfadeToForegroundView();
					return true;
				}
				else {
					return false;
				}
			}
		};

		// A foreground that is not FULL cancels any pending fade and keeps a blocker keyed by this
		// view; reaching FULL removes that blocker, which through the removeVisibilityBlocker
		// override above can start the fade.
		_foregroundReadyHandler = new Signal.Handler<IContent>() {
			@Override
			public void onDispatch(IContent target) {
				if (target.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
					postCancelCrossfadeToForegroundView();
					_lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
				}
				else {
					_lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
				}
				updateReadyState();
			}
		};
		_foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

		if (_backgroundView != null) {
			// Added first, so it sits beneath the foreground.
			addView(_backgroundView.getView(), -1);
			_backgroundReadyHandler = new Signal.Handler<IContent>() {
				@Override
				public void onDispatch(IContent target) {
					updateReadyState();
				}
			};
			_backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

			// Foreground turning INVISIBLE unblocks the background so it can show; turning VISIBLE
			// blocks it again, unless a fade is pending, in which case onAnimationEnd adds that
			// blocker once the foreground is fully faded in.
			_foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
				@Override
				public void onDispatch(Integer newVisibility) {
					switch (newVisibility)
					{
						case View.INVISIBLE:
							_backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
							break;
						case View.VISIBLE:
							if (!_crossfadeToForegroundInitiated.get())
							{
								_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
							}
							break;
						case View.GONE:
						default:
							break;
					}
				}
			};
			_foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
		}
		else {
			_foregroundChangingVisibilityHandler = null;
		}
		addView(_foregroundView.getView(), -1);


		if (_viewportView != null)
		{
			addView(_viewportView.getView(), -1);
		}
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	/**
	 * Forwarded only to the background, and only while the foreground is not yet FULL.
	 */
	@Override
	public void onImmediateScreenEnter() {
		//we only care about the background view
		if ((_backgroundView instanceof OnImmediateScreenChangeListener) && (_foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL)) {
			((OnImmediateScreenChangeListener)_backgroundView).onImmediateScreenEnter();
		}
	}

	@Override
	public void onImmediateScreenExit() {
		//don't care
	}

	/**
	 * Example: foreground NONE with a background at PARTIAL or FULL gives PARTIAL; foreground NONE
	 * with no background gives NONE; foreground FULL gives FULL whatever the background is.
	 */
	private void updateReadyState() {
		switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
		case FULL:
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			break;
		case PARTIAL:
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
			break;
		case NONE:
			if ((_backgroundView != null) && (_backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE)) {
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
			}
			else {
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The flag is set before any posting so a cancel arriving before the runnable runs makes it a
	 * no-op.
	 */
	private void postCrossfadeToForegroundView()
	{
		_crossfadeToForegroundInitiated.set(true);

		if (_threadUtils.isMainThread())
		{
			crossfadeToForegroundView();
		}
		else
		{
			synchronized(_needsCrossfadeOnAttach)
			{
				// With no Handler the view is not attached, so the request is recorded and
				// replayed by onAttachedToWindow.
				if (getHandler() == null)
				{
					_needsCrossfadeOnAttach.set(true);
				}
				else
				{
					_threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
				}
			}
		}
	}

	/**
	 * One shared runnable serves every posted fade request.
	 */
	private final Runnable _crossfadeRunnable = new Runnable()
	{
		@Override
		public void run() {
			crossfadeToForegroundView();
		}
	};

	private void crossfadeToForegroundView()
	{
		if (!_threadUtils.isMainThread())
		{
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}

		// Checked again here because a cancel may have cleared the flag after the request was
		// posted.
		if (_crossfadeToForegroundInitiated.get())
		{
			if (_crossfadeDuration > 0)
			{
				// Fades from transparent to opaque; fill-after keeps the foreground opaque once
				// the animation finishes.
				AlphaAnimation anim = new AlphaAnimation(0f, 1f);
				anim.setDuration(_crossfadeDuration);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						//no-op
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						//no-op
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (_backgroundView != null)
						{
							_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						}
						_crossfadeToForegroundInitiated.set(false);
					}
				});
				anim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
				_foregroundView.getView().setAnimation(anim);
			}
			else
			{
				// With a zero or negative duration there is no animation, so the fade counts as
				// done immediately.
				_crossfadeToForegroundInitiated.set(false);
			}
		}
	}

	/**
	 * Mirrors postCrossfadeToForegroundView, but when no Handler exists it clears the deferred
	 * request instead of posting.
	 */
	private void postCancelCrossfadeToForegroundView()
	{
		if (_threadUtils.isMainThread())
		{
			cancelCrossfadeToForegroundView();
		}
		else
		{
			synchronized(_needsCrossfadeOnAttach)
			{
				if (getHandler() == null)
				{
					_needsCrossfadeOnAttach.set(false);
				}
				else
				{
					post(new Runnable()
					{
						@Override
						public void run() {
							cancelCrossfadeToForegroundView();
						}
					});
				}
			}
		}
	}

	private void cancelCrossfadeToForegroundView()
	{
		if (!_threadUtils.isMainThread())
		{
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}

		// getAndSet clears the flag and only clears the foreground's animation if a fade was still
		// pending.
		if (_crossfadeToForegroundInitiated.getAndSet(false))
		{
			_foregroundView.getView().clearAnimation();
		}
	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		synchronized(_needsCrossfadeOnAttach)
		{
			// getAndSet consumes the deferred request so it replays only once per request.
			if ((_needsCrossfadeOnAttach.getAndSet(false)) && (_crossfadeDuration >= 0))
			{
				postCrossfadeToForegroundView();
			}
		}
	}

	/**
	 * Synchronized on this view; a non-positive viewportScale is ignored even when forced.
	 */
	@Override
	public void setScalingFactor(float scale, float viewportScale, Rect viewport, boolean forceUpdate) {
		synchronized(this) {
			if (forceUpdate || (viewportScale != _viewportViewScale)) {
				if (viewportScale > 0.0f) {
					_viewportViewScale = viewportScale;
					// Background and foreground receive a null viewport; only the viewport child
					// gets a rectangle.
					if (_backgroundView != null) ((IScalableContent)_backgroundView).setScalingFactor(scale, viewportScale, null, forceUpdate);
					((IScalableContent)_foregroundView).setScalingFactor(scale, viewportScale, null, forceUpdate);

					if (_viewportView != null) {
						// This view's bounds, mapped against the parent viewport, give the
						// viewport child its rectangle.
						_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
						UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewport, _viewportRect);
						((IScalableContent)_viewportView).setScalingFactor(scale, viewportScale, _viewportRect, forceUpdate);
					}

					requestLayout();
				}
			}
		}
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean forceUpdate) {
		synchronized(this) {
			// Only the viewport child takes a viewport; background and foreground are left alone.
			if (_viewportView != null) {
				_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
				UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewport, _viewportRect);
				((IScalableContent)_viewportView).setViewportWhenScaled(_viewportRect, forceUpdate);
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Returns false and applies no layer type to this view.
	 */
	@Override
	public boolean setLayerType(int layerType) {
		//Defer to the child views
		return false;
	}

	/**
	 * Sum of the estimates of every non-null child for the given state.
	 */
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
		int bytes = _foregroundView.getMemoryEstimate(lifecycleState);

		if (_backgroundView != null)
		{
			bytes += _backgroundView.getMemoryEstimate(lifecycleState);
		}

		if (_viewportView != null)
		{
			bytes += _viewportView.getMemoryEstimate(lifecycleState);
		}
		return bytes;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are used whatever the mode, so this view claims the full size offered.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Measure the content views
		for (int i=0;i < getChildCount();i++) {
			final View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int w = getWidth();
		final int h = getHeight();

		// Layout the content views
		for (int i=0;i < getChildCount();i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.layout(0, 0, w, h);
			}
		}
	}
}
