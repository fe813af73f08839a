/*
 * Subclass of CustomVideoControls that switches the video view's system UI flags along with the
 * controls' own visibility when the device reports immersive mode. The immersive setting is read
 * once in the constructor, so _deviceUtils must already be injected when super returns.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.utils.DeviceUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import javax.inject.Inject;

public class FullscreenCustomVideoControls extends CustomVideoControls {
    private final boolean _immersiveModeEnabled;
    @Inject DeviceUtils _deviceUtils;

    public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // If immersive mode enabled, utilize it and its APIs
        if (_immersiveModeEnabled && _videoView != null) {
            // Shown controls keep only the layout flags, so system bars can appear without the
            // content moving; any other visibility adds the fullscreen, hide-navigation,
            // low-profile and immersive flags to hide the bars.
            if (visibility == VISIBLE) {
                _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }
    }
}
