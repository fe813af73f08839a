/*
 * Tracks play state and volume for a playable content item without driving any media itself. play,
 * pause and reset only move the state among RESET, PLAYING and PAUSED, notify the single
 * registered listener, and report whether the state actually changed.
 */
package bravimex.hub.content.delegates;

import bravimex.hub.content.IPlayableContent;

/**
 * Implementation for handling playable content play state, volume, and listening.
 *
 */
public class ContentPlayDelegate implements IPlayable
{
	private final IPlayableContent _playable;
	
	/**
	 * Only one listener is held, so setting a new one replaces the old one, and while it is null,
	 * state changes go unreported.
	 */
	private OnPlayStateChangedListener _listener;
	
	private PlayState _state;
	private float _volume;
	
	public ContentPlayDelegate(IPlayableContent playable)
	{
		// A new delegate starts in RESET at full volume.
		_state = PlayState.RESET;
		_volume = 1.0F;
		_playable = playable;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IPlayable#play()
	 */
	@Override
	public boolean play()
	{
		boolean immediateChange = false;
		// Calling play while already playing returns false and fires no callback.
		if (_state != PlayState.PLAYING)
		{
			_state = PlayState.PLAYING;
			
			if (_listener != null)
			{
				_listener.onPlayStateChange(_playable, PlayState.PLAYING);
			}
			
			immediateChange = true;
		}
		
		return immediateChange;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IPlayable#pause()
	 */
	@Override
	public boolean pause()
	{
		boolean immediateChange = false;
		// Pause applies only from PLAYING, so pausing while RESET or already PAUSED returns false
		// with no callback.
		if (_state == PlayState.PLAYING)
		{
			_state = PlayState.PAUSED;
			
			if (_listener != null)
			{
				_listener.onPlayStateChange(_playable, PlayState.PAUSED);
			}
			
			immediateChange = true;
		}
		
		return immediateChange;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IPlayable#release()
	 */
	@Override
	public void release()
	{
		if (_state == PlayState.PLAYING)
		{
			// No playback resources are held by this delegate.
		}
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IPlayable#reset()
	 */
	@Override
	public boolean reset()
	{
		boolean immediateChange = false;
		if (_state != PlayState.RESET)
		{
			_state = PlayState.RESET;
			
			if (_listener != null)
			{
				_listener.onPlayStateChange(_playable, PlayState.RESET);
			}
			
			immediateChange = true;
		}
		
		return immediateChange;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IPlayable#getPlayState()
	 */
	@Override
	public PlayState getPlayState()
	{
		return _state;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IPlayable#setOnPlayStateChangedListener(bravimex.hub.content.delegates.IPlayable.OnPlayStateChangedListener)
	 */
	@Override
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener playStateListener)
	{
		_listener = playStateListener;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IPlayable#changeVolume(float)
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public boolean changeVolume(float newVolume)
	{
		// An out-of-range volume throws instead of being clamped: 1.5 fails, while 0 and 1 pass.
		if (newVolume < 0.0F || newVolume > 1.0F)
		{
			throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
		}
		
		boolean immediateChange = false;
		// This is an exact float comparison, so setting 0.5 twice returns true and then false, and
		// no listener hears about volume changes.
		if (_volume != newVolume)
		{
			_volume = newVolume;
			
			immediateChange = true;
		}
		
		return immediateChange;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IPlayable#getVolume()
	 */
	@Override
	public float getVolume()
	{
		return _volume;
	}
}
