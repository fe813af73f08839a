/*
 * Cross-fades up to two StateViews by playing, in one AnimatorSet, an alpha animation from 0 to 1
 * on the incoming view and one from 1 to 0 on the outgoing view, with this object listening to the
 * set. start() lifts the incoming view's visibility blocker held by the MultiStateOverlayView and
 * then starts the set. When the set ends, onAnimationEnd calls terminate(true), which blocks the
 * outgoing view and passes the incoming view to the completion handler. cancel() calls
 * terminate(false), which ends a running set and skips the handler. All of these state changes run
 * under the caller-supplied synchronizer lock.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.MainApplication;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import javax.inject.Inject;

/*
 * Animates the transition between two views.
 */
public class SlideshowAnimator implements Animator.AnimatorListener
{
	/**
	 * Filled by the injection call in the constructor, which must happen before the factory is
	 * used to build the animator set.
	 */
	@Inject AnimatorSetFactory _animatorSetFactory;
	
	private final MultiStateOverlayView _msoView;
	private final StateView _fadeInView;
	private final StateView _fadeOutView;
	/**
	 * Lock object supplied by the caller and shared with it; start and terminate both hold it.
	 */
	private final Object _synchronizer;
	/**
	 * May stay null, in which case completion notifies no one.
	 */
	private Signal.Handler<StateView> _handler;

	private final AnimatorSet _animatorSet;
	private final boolean _needsSoftwareRendering;
	/**
	 * Once true, terminate does nothing more, so later end notifications are ignored.
	 */
	private boolean _isCanceled = false;
	/**
	 * Set by both completion and cancel; it stops a later start() from running the set.
	 */
	private boolean _isTerminated = false;
	
	/*
	 * Creates a new SlideshowAnimator for use in cross-fading two views.
	 */
	public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int crossFadeDuration,
		SignalFactory signalFactory, Object synchronizer)
	{
		super();
		
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// Either view may be null but not both; with only a fade-in view, the set holds a single
		// 0-to-1 animator.
		if (fadeInView == null && fadeOutView == null)
		{
			throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
		}
		
		_msoView = msoView;
		_fadeInView = fadeInView;
		_fadeOutView = fadeOutView;
		_synchronizer = synchronizer;
		
		_animatorSet = _animatorSetFactory.createAnimatorSet();
		ArrayList<Animator> animations = new ArrayList<Animator>();
		if (_fadeInView != null)
		{
			Animator animation = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0, 1);
			animation.setDuration(crossFadeDuration);
			animations.add(animation);
		}
		if (_fadeOutView != null)
		{
			Animator animation = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1, 0);
			animation.setDuration(crossFadeDuration);
			animations.add(animation);
		}
		
		// The set itself reports the end, so completion fires once for the whole cross-fade rather
		// than once per view.
		_animatorSet.addListener(this);
		_animatorSet.playTogether(animations);
		
		// Computed once; true only on API level 15.
		_needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}
	
	/*
	 * Sets the handler that will be notified when all the animations are completed.
	 */
	public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
	{
		_handler = handler;
	}
	
	/*
	 * Starts the animation.
	 */
	public void start()
	{
		synchronized (_synchronizer)
		{
			if (!_isTerminated)
			{
				if (_fadeInView != null)
				{
					if (_needsSoftwareRendering)
					{							
						_fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
					}							
					// The incoming view is unblocked just before the set starts, so it can be
					// shown while its alpha rises from 0.
					_fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
				}
				if (_fadeOutView != null)
				{
					if (_needsSoftwareRendering)
					{							
						_fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
					}							
				}
				_animatorSet.start();
			}
		}
	}
	
	/*
	 * Cancels the animation.
	 */
	public void cancel()
	{
		terminate(false);
	}
	
	/*
	 * Returns true if the animation was canceled.
	 */
	public boolean isCanceled()
	{
		return _isCanceled;
	}
	
	private void terminate(boolean isComplete)
	{
		synchronized (_synchronizer)
		{
			// A cancel absorbs everything after it, including the end notification that its own
			// end() call triggers below.
			if (!_isCanceled)
			{
				_isTerminated = true;
				if (!isComplete)
				{
					_isCanceled = true;
					if (_animatorSet.isRunning())
					{
						// end() jumps the animators to their final values and fires
						// onAnimationEnd, which re-enters terminate(true) on the same thread. The
						// lock is reentrant, and _isCanceled is already true, so the handler is
						// not called.
						_animatorSet.end();
					}
					if (_fadeInView != null)
					{
						if (_needsSoftwareRendering)
						{
							// Software layers are switched back to hardware only on this cancel
							// path.
							_fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
						}
					}
					if (_fadeOutView != null)
					{
						if (_needsSoftwareRendering)
						{
							_fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
						}
					}
				}
				if (_fadeOutView != null)
				{
					// The outgoing view is blocked on both completion and cancel.
					_fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
				}
				if (isComplete)
				{
					if (_handler != null)
					{
						// The handler receives the fade-in view, which is null when only a
						// fade-out was requested.
						_handler.onDispatch(_fadeInView);
					}
				}
			}
		}
		
	}
	@Override
	public void onAnimationStart(Animator animation)
	{
		// Do nothing.
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
		// Do nothing.
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		terminate(true);
	}

	/**
	 * Cancellation reported by the set is ignored; cancel() goes through terminate(false) instead.
	 */
	@Override
	public void onAnimationCancel(Animator animation)
	{
		// Do nothing.
	}
	
}
