/*
 * Contract for displayable content: its lifecycle delegate, a memory estimate per lifecycle state,
 * its view and a layer-type request.
 */
package bravimex.hub.content;

import bravimex.hub.content.delegates.IContentLifecycle;

import android.view.View;

public interface IContent {
	IContentLifecycle getLifecycleDelegate();

	int getMemoryEstimate(IContentLifecycle.LifecycleState state);

	View getView();

	boolean setLayerType(int layerType);
}
