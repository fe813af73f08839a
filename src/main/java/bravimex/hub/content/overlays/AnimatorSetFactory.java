/*
 * Hands out a new AnimatorSet on every call to createAnimatorSet.
 */
package bravimex.hub.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {
    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
