/*
 * Contract for content that exposes a playback delegate.
 */
package bravimex.hub.content;

import bravimex.hub.content.delegates.IPlayable;

public interface IPlayableContent {
	IPlayable getPlayDelegate();
}
