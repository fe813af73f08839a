package bravimex.hub.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

/**
 * Static helpers for views and view geometry.
 */
public class UiUtils {

	/**
	 * Invalidates the view from any thread, on the next animation frame where the platform
	 * offers it.
	 */
	public static void postInvalidateWithCompatibility(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}

	/**
	 * Sets out to the part of the parent's viewport that the child covers, in the child's own
	 * coordinates. Both rects are in the parent's coordinates. A null viewport means the whole
	 * child is in view; a child outside the viewport gives an empty rect.
	 * For example, a child at (100,0,300,200) and a viewport of (0,0,200,100) give (0,0,100,100).
	 */
	public static void setChildViewportRectRelativeToParentViewportRect(Rect childRect, Rect parentViewport, Rect out) {
		out.set(childRect);
		if (parentViewport != null && !out.intersect(parentViewport)) {
			out.setEmpty();
			return;
		}
		out.offset(-childRect.left, -childRect.top);
	}
}
