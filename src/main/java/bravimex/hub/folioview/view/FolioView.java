package bravimex.hub.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that holds the folio's scroll view. It reports its size changes, because the folio
 * scroll view can only be scaled once the frame's size is known.
 */
public class FolioView extends FrameLayout {

    /**
     * Told each time the frame's size changes.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public FolioView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size comes before the first real layout and is of no use for scaling.
        if (_onSizeChangedListener != null && w > 0 && h > 0) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
