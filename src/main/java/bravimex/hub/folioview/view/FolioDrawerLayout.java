package bravimex.hub.folioview.view;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Root of the folio view: the folio frame with the table of contents as its left drawer. While
 * no drawer shows, it leaves every touch to the activity, whose central gesture detector scrolls
 * the folio.
 */
public class FolioDrawerLayout extends DrawerLayout {

    /**
     * Told when a drawer starts to open and when the drawer state changes (1 means dragging).
     */
    public interface DpsDrawerListener {
        void onDrawerOpening(int gravity);

        void onDrawerStateChanged(int newState);
    }

    private DpsDrawerListener _dpsDrawerListener = null;

    public FolioDrawerLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setDrawerListener(DpsDrawerListener listener) {
        _dpsDrawerListener = listener;
        super.setDrawerListener(listener == null ? null : new SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                _dpsDrawerListener.onDrawerStateChanged(newState);
            }
        });
    }

    @Override
    public void openDrawer(int gravity) {
        if (_dpsDrawerListener != null) {
            _dpsDrawerListener.onDrawerOpening(gravity);
        }
        super.openDrawer(gravity);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isAnyDrawerVisible() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isAnyDrawerVisible() && super.onTouchEvent(event);
    }

    private boolean isAnyDrawerVisible() {
        return isDrawerVisible(GravityCompat.START) || isDrawerVisible(GravityCompat.END);
    }
}
