/*
 * Animates a view's layout width and height between two factors of the size it had when the
 * animation was initialized. Example: fromSize 1 and toSize 0.5 on a 200x100 view gives 150x75 at
 * half time and 100x50 at the end.
 */
package com.evsanix.android.memory.meister.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SizeAnimation extends Animation {
    int originalWidth, originalHeight;
    View target;
    float fromSize;
    float toSize;
    public SizeAnimation(View v, float fromSize, float toSize) {
        target = v;
        this.fromSize = fromSize;
        this.toSize = toSize;
    }
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float height = this.originalHeight;
        float width = this.originalWidth;
        target.getLayoutParams().height = (int)(height * (fromSize + (toSize - fromSize) * interpolatedTime));
        target.getLayoutParams().width = (int)(width * (fromSize + (toSize - fromSize) * interpolatedTime));
        target.requestLayout();
    }
    /**
     * Restores the recorded size before the base cancel runs, so a cancelled run leaves the
     * original layout size.
     */
    @Override
    public void cancel() {
        target.getLayoutParams().height = originalHeight;
        target.getLayoutParams().width = originalWidth;
        target.requestLayout();
        super.cancel();
    }
    /**
     * The framework calls this before the first frame; the sizes recorded here are the base for
     * every scale step and for cancel.
     */
    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        originalWidth = width;
        originalHeight = height;
    }
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
