/*
 * Chains view animations into a tree of steps: each step does its own work and, when that work
 * finishes, starts every follower passed to its constructor. The base start either hangs an end
 * listener on the step's Animator or, when there is no animator, starts the followers at once.
 * Subclasses either fill in animator in their constructor or override start to do timed work on a
 * worker thread, then switch to the UI thread with Activity.runOnUiThread before calling the base
 * start. Followers start only when their predecessor reaches super.start, and because followers
 * are constructor arguments, chains are built leaves-first.
 */
package com.evsanix.android.memory.meister.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.evsanix.android.memory.meister.audio.SoundEffectManager;

public class AnimationStep {

    /**
     * Steps started once this step finishes; with no varargs given this is an empty array and the
     * chain ends here.
     */
    AnimationStep[] followers;
    /**
     * Animator run by start; subclasses that do their own timing leave it null, and then followers
     * start immediately.
     */
    Animator animator = null;

    public AnimationStep(AnimationStep... followers){
        this.followers = followers;
    }

    public void start() {
        if (animator != null) {
            // Followers start only from onAnimationEnd, so they wait for the whole animator,
            // repeats included; cancel also reaches onAnimationEnd, so a cancelled step still
            // starts its followers.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    for (AnimationStep follower : followers) {
                        follower.start();
                    }
                }
            });
            animator.start();
        } else {
            for (AnimationStep follower : followers) {
                follower.start();
            }
        }
    }

    /**
     * Turns off child clipping on this view if it is a ViewGroup and on every ancestor, so a
     * scaled or shifted view can draw outside its containers; the walk stops at a view with no
     * parent or at a parent that is not a View.
     */
    protected void disableClipChildren(View view) {
        if (view.getParent() == null) return;

        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipChildren(false);
        }

        if (view.getParent() instanceof View){
            disableClipChildren((View) view.getParent());
        }
    }

    /**
     * Counts a TextView up from startScore to endScore over durationMs, showing text such as
     * "120pts", with the count sound playing; followers start after the final value is shown.
     */
    public static class ScoreCountUp extends AnimationStep {

        int durationMs = 1000;
        float pointsPerStep;
        Activity activity;
        TextView scoreView;
        int endScore;
        int startScore;

        public ScoreCountUp(Activity activity, TextView textView, int startScore, int endScore, AnimationStep ...followers){
            super(followers);
            this.activity = activity;
            this.scoreView = textView;
            // 25 updates per second matches the 40 ms sleep in start; e.g. start 100 and end 600
            // over 1000 ms give 500 / 25 = 20 points per update. durationMs already holds 1000
            // here because field initializers run before the constructor body.
            this.pointsPerStep = (endScore-startScore) / ((durationMs/1000f) * 25);
            this.startScore = startScore;
            this.endScore = endScore;
        }

        @Override
        public void start() {
            // Scale 10 is set here and not reset in this class; clipping is turned off up the tree
            // so the enlarged text is not cut by its parents.
            scoreView.setScaleX(10f);
            scoreView.setScaleY(10f);
            disableClipChildren(scoreView);
            // A gain of zero or less skips the sound and the count, sets the final text and starts
            // the followers at once on the caller's thread.
            if (endScore - startScore > 0) {
                SoundEffectManager.getInstance(activity).playScoreCount();
                new Thread(){
                    @Override
                    public void run() {
                        // Polls every 40 ms on this worker thread until the view has been laid out
                        // with a non-zero width, and only then begins counting.
                        while (scoreView.getWidth() == 0) {
                            try {
                                Thread.sleep(40);
                            } catch (InterruptedException e) {
                            }
                        }
                        int timePassed = 0;
                        double score = startScore;
                        // Runs 25 iterations for 1000 ms; score is a double so a fractional
                        // pointsPerStep accumulates, and it is cut to int only for display.
                        while (timePassed < durationMs) {
                            try {
                                Thread.sleep(40);
                            } catch (InterruptedException e) {
                            }
                            timePassed += 40;
                            score += pointsPerStep;
                            // Copied into a final local so each posted Runnable shows the value of
                            // its own tick.
                            final int finalScore = (int) score;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scoreView.setText(finalScore + "pts");
                                }
                            });
                        }
                        // Sets the exact endScore to correct any truncation drift, then starts the
                        // followers from the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scoreView.setText(endScore + "pts");
                                ScoreCountUp.super.start();
                            }
                        });
                    }
                }.start();
            } else {
                scoreView.setText(endScore+"pts");
                super.start();
            }
        }
    }

    /**
     * Waits delayMs on a worker thread, then sets the text and starts the followers from the UI
     * thread.
     */
    public static class DelayedText extends AnimationStep {

        int delayMs = 1000;
        Activity activity;
        TextView textView;
        String text;

        public DelayedText(Activity activity, TextView textView, String text, int delayMs, AnimationStep ...followers){
            super(followers);
            this.activity = activity;
            this.textView = textView;
            this.text = text;
            this.delayMs = delayMs;
        }

        @Override
        public void start() {
            new Thread(){
                @Override
                public void run() {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(text);
                            DelayedText.super.start();
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Doubles the view's size and plays it back to normal size, while position animators keep the
     * chosen corner fixed in place; all animators run together in one AnimatorSet. Width and
     * height are read at construction, so the view must already be laid out for the shifts to
     * match its size.
     */
    public static class PopUpAnimation extends AnimationStep {
        AnimatorSet.Builder builder;
        View view;

        public enum Corner {
            TOPLEFT, TOPRIGHT, BOTTOMRIGHT, BOTTOMLEFT
        }

        public PopUpAnimation(View view, Corner corner, int shiftX, int shiftY, AnimationStep ...followers){
            super(followers);
            this.view = view;
            int viewW = view.getWidth();
            int viewH = view.getHeight();
            Rect bounds = new Rect();
            Point offset = new Point();
            Log.i("PopUp", " found bound: " + bounds + " offset: " + offset + "  view:" + view.getX() + ";" + view.getY());

            // With the pivot at the top-left, scaling grows rightward and downward, so the
            // position animators below compensate to hold the other corners still.
            view.setPivotX(0);
            view.setPivotY(0);
            // grow x2
            addAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, 1, 2));
            addAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, 2));

            ObjectAnimator animator;
            switch (corner){
                case BOTTOMRIGHT:
                    // Example: shiftX 300 and width 100 move X from 200 to 100, so the doubled
                    // 200-wide view still ends at 300; Y works the same way vertically, which
                    // anchors the bottom-right corner at (shiftX, shiftY).
                    addAnimator(ObjectAnimator.ofFloat(view, View.X, shiftX - viewW, shiftX - viewW * 2));
                    animator = ObjectAnimator.ofFloat(view, View.Y, shiftY - viewH, shiftY - viewH * 2);
                    break;
                case BOTTOMLEFT:
                    animator = ObjectAnimator.ofFloat(view, View.Y, shiftY - viewH, shiftY - viewH * 2);
                    break;
                case TOPRIGHT:
                    animator = ObjectAnimator.ofFloat(view, View.X, shiftX - viewW, shiftX - viewW * 2);
                    break;
                // TOPLEFT needs no shift because the pivot already holds that corner; returning
                // here keeps only the two scale animators.
                case TOPLEFT:
                default:
                    return;
            }
            addAnimator(animator);
        }

        /**
         * The first call creates the AnimatorSet with a 500 ms duration, which AnimatorSet applies
         * to each child, and a decelerate interpolator; later calls chain with() so all animators
         * play together. One repeat in REVERSE makes each animator go out and back.
         */
        private void addAnimator(ObjectAnimator animator) {
            animator.setRepeatCount(1);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            if (this.animator == null) {
                this.animator = new AnimatorSet();
                this.animator.setDuration(500);
                this.animator.setInterpolator(new DecelerateInterpolator());
                builder = ((AnimatorSet)this.animator).play(animator);
            } else {
                builder = builder.with(animator);
            }
        }

        /**
         * Made visible and unclipped just before the animation runs, so the doubled view can
         * overflow its parents.
         */
        @Override
        public void start() {
            view.setVisibility(View.VISIBLE);
            disableClipChildren(view);
            super.start();
        }
    }

    /**
     * Plays the hit sound 250 ms later on a worker thread, while the followers start immediately
     * without waiting for the sound.
     */
    public static class DelayedAction extends AnimationStep {

        Context context;

        public DelayedAction(Context context, AnimationStep ...followers){
            super(followers);
            this.context = context;
        }

        @Override
        public void start() {
            new Thread(){
                @Override
                public void run() {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                    SoundEffectManager.getInstance(context).playHit();
                }
            }.start();
            super.start();
        }
    }

    /**
     * Alpha is zeroed at construction, so the view stays transparent until this step runs; start
     * makes it VISIBLE and fades it to opaque over 500 ms.
     */
    public static class FadeIn extends AnimationStep {
        View view;

        public FadeIn(View view, AnimationStep ...followers) {
            super(followers);
            this.view = view;
            view.setAlpha(0);
            animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());
        }

        @Override
        public void start() {
                view.setVisibility(View.VISIBLE);
            super.start();
        }
    }

    /**
     * Alpha is reset to 1 at construction; start forces the view VISIBLE so the 500 ms fade can be
     * seen, and visibility stays VISIBLE once alpha reaches 0.
     */
    public static class FadeOut extends AnimationStep {
        View view;

        public FadeOut(View view, AnimationStep ...followers) {
            super(followers);
            this.view = view;
            view.setAlpha(1);
            animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
            animator.setDuration(500);
            animator.setInterpolator(new AccelerateInterpolator());
        }

        @Override
        public void start() {
            view.setVisibility(View.VISIBLE);
            super.start();
        }
    }

    /**
     * The constructor applies the opposite of the target visibility (GONE when visible is true),
     * and start switches to the target, so the change lands at this point in the chain;
     * bringToFront and requestLayout run only at construction.
     */
    public static class VisibilityToggle extends AnimationStep {
        View view;
        boolean visible;

        public VisibilityToggle(View view, boolean visible, AnimationStep ...followers) {
            super(followers);
            this.view = view;
            this.visible = visible;
            view.setVisibility(visible?View.GONE:View.VISIBLE);
            view.bringToFront();
            view.requestLayout();
        }

        @Override
        public void start() {
            view.setVisibility(visible?View.VISIBLE:View.GONE);
            super.start();
        }
    }

    /**
     * Shrinks the view on both axes together from ten times its size to normal over 500 ms.
     */
    public static class ZoomIn extends AnimationStep {
        View view;
        Rect bounds;

        public ZoomIn(View view, AnimationStep ...followers) {
            super(followers);
            this.view = view;

            bounds = new Rect();
            view.getGlobalVisibleRect(bounds);
            animator = new AnimatorSet();
            ((AnimatorSet)animator).play(ObjectAnimator.ofFloat(view, View.SCALE_X, 10f, 1f))
                    .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, 10f, 1f));
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());
        }

        @Override
        public void start() {
            // Visible and unclipped before starting, so the oversized early frames are not cut by
            // ancestors.
            view.setVisibility(View.VISIBLE);
            disableClipChildren(view);
            super.start();
        }
    }
}
