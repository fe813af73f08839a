package bravimex.hub.folioview.gesture;

/**
 * A view that takes part in the gestures of the central {@link FolioViewGestureDetector}.
 */
public interface HasOnGestureListener {
    OnGestureListener getOnGestureListener();
}
