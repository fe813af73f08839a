package bravimex.hub.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that takes the taps of the central {@link FolioViewGestureDetector}.
 */
public interface HasOnDoubleTapListener {
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
