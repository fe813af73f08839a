package bravimex.hub.content.delegates;

import bravimex.hub.content.IPlayableContent;

/**
 * Interface exposing basic functionality for classes with playable media.
 *
 */
public interface IPlayable
{
	/**
	 * Potential states of {@link IPlayable} view/content.
	 */
	public enum PlayState
	{
		/**
		 * Initial state of ContentPlayDelegate. reset() returns here from either other state.
		 */
		RESET,
		/**
		 * In ContentPlayDelegate, play() enters this state from RESET or PAUSED. Calling play()
		 * while already playing is not a change.
		 */
		PLAYING,
		/**
		 * In ContentPlayDelegate, this state is reached only from PLAYING through pause(). play()
		 * leaves it and reset() clears it.
		 */
		PAUSED
	}
	
	/**
	 * Receives callbacks for playable content play state changes.
	 */
	public interface OnPlayStateChangedListener
	{
		/**
		 * Receives an {@link IPlayable} object that has been changed to a the given {@link PlayState}.
		 * 
		 * @param playableObject
		 * @param newState
		 */
		public abstract void onPlayStateChange(IPlayableContent playableObject, PlayState newState);
	}
	
	/**
	 * Attempts to start auto activation based on implementation type.
	 * 
	 * @return True if the playable state changed.
	 */
	public abstract boolean play();
	
	/**
	 * Attempts to pause auto activation based on implementation type.
	 * 
	 * @return True if the playable state changed.
	 */
	public abstract boolean pause();
	
	/**
	 * Stops auto play and frees all resources based on implementation type.
	 */
	public abstract void release();
	
	/**
	 * Stops auto play and resets based on implementation type.
	 * 
	 * @return True if the playable state changed.
	 */
	public abstract boolean reset();
	
	/**
	 * Returns the play state of the implementing object/view.
	 * 
	 * @return
	 */
	public abstract PlayState getPlayState();
	
	/**
	 * Provide a point of entrance for listening on play states.
	 * 
	 * @param playStateListener
	 */
	public abstract void setOnPlayStateChangedListener(OnPlayStateChangedListener playStateListener);
	
	/**
	 * Changes the volume of playable content assuming there is video or audio available.
	 * 
	 * @param newVolume
	 * 		The new volume of this content ranging from 0 to 1
	 * @return True if the new volume has been established, false otherwise. False value doesn't necessary mean content was not altered. This could be a lazy
	 *         menthod.
	 */
	public abstract boolean changeVolume(float newVolume);
	
	/**
	 * Gets the current volume of this IPlayable content.
	 * 
	 * @return
	 */
	public abstract float getVolume();
}
