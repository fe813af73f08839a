/*
 * Contract for content that takes a current and full-screen scale plus a viewport rectangle, each
 * call carrying a force flag.
 */
package bravimex.hub.content;

import android.graphics.Rect;

public interface IScalableContent {
	public abstract void setScalingFactor(float currentScale, float fullScreenScale, Rect viewport, boolean force);

	public abstract void setViewportWhenScaled(Rect viewport, boolean force);
}
