/*
 * Plays card and view animations for the game through a singleton that getInstance creates once.
 * The constructor inflates a fixed set of AnimatorSets from animator resources, and the public
 * methods point those shared sets at whichever view is passed before starting them. Because the
 * sets are shared, play, playLooping and spinRandom clear a set's listeners before each start, so
 * reusing a set for a new view drops the listeners from its earlier use. playLooping records its
 * set as currentAnimator and restarts it after every end until cancelCurrent cancels it. crossfade
 * resets two views, waits on a background thread, then fades one view in and the other out on the
 * main thread.
 */
package com.evsanix.android.memory.meister;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import com.evsanix.android.memory.meister.view.BackgroundLoop;
import com.evsanix.android.memory.meister.view.BackgroundLoop.LifecycleListener;
import com.evsanix.android.memory.meister.view.ColorCycleAnimation;
import com.evsanix.android.memory.meister.view.SizeAnimation;

import java.util.Random;

public class AnimationManager {
    AnimatorSet[] flipAnimators;
    /**
     * Pool that spinRandom picks from; it holds one entry, so the pick is always index 0.
     */
    AnimatorSet[] spinYAnimators;
    AnimatorSet spinXInAnimator;
    AnimatorSet spinXOutAnimator;
    AnimatorSet waitSpinAnimator;
    AnimatorSet waitFlipAnimator;
    AnimatorSet scaleAnimator;
    AnimatorSet fadeInOutAnimator;
    Context context;
    /**
     * Set only by playLooping, so cancelCurrent cannot stop a set started by play or spinRandom.
     */
    AnimatorSet currentAnimator;
    Random random;
    /**
     * Created lazily by getInstance and bound to the Context of its first call.
     */
    static AnimationManager instance = null;

    
    /**
     * No-op base that lets callers override only the callbacks they need; playLooping subclasses
     * it.
     */
    public static class EmptyAnimatorListener implements AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animation) { }
        @Override
        public void onAnimationEnd(Animator animation) { }
        @Override
        public void onAnimationRepeat(Animator animation) { }
        @Override
        public void onAnimationStart(Animator animation) { }
    }
    
    /**
     * Same no-op base, for view Animation callbacks instead of Animator callbacks.
     */
    public static class EmptyAnimationListener implements AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) { }
        @Override
        public void onAnimationRepeat(Animation animation) { }
        @Override
        public void onAnimationStart(Animation animation) { }
    }
    
    /**
     * Registers ColorCycleAnimation first and then each non-null extra listener in order, starts
     * the loop and returns it while it runs. A null varargs array and null entries are both
     * skipped.
     */
    public BackgroundLoop animateCard(ImageView image, LifecycleListener... listeners) {
        ColorCycleAnimation anim = new ColorCycleAnimation(context, image);
        BackgroundLoop loop = new BackgroundLoop();
        loop.addListener(anim);
        if (listeners != null) {
            for (LifecycleListener listener : listeners) {
                if (listener != null) {
                    loop.addListener(listener );
                }
            }
        }
        loop.start();
        return loop;
    }

    /**
     * Does nothing if no looping set has been started yet. Cancelling sets the cancel flag in the
     * playLooping listener, so the end callback that follows does not restart the set.
     */
    public void cancelCurrent() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
    }

    public static void spin(Context context, View cardView, AnimatorListener listener) {
        getInstance(context).spinRandom(cardView, listener);
    }

    /**
     * The delay is spent sleeping on a new thread, so the main thread is never blocked, and both
     * view changes are posted to the main looper. The listener gets onAnimationEnd(null) only when
     * fromView's fade-out ends, not when toView's fade-in ends.
     */
    public void crossfade(final long delayMs, final View fromView, final long durationMs, final View toView, final AnimationListener listener) {
        final Runnable resetRunnable = new Runnable() {
            @Override public void run() { 
               fromView.setVisibility(View.VISIBLE);
               fromView.setAlpha(1f);
               toView.setVisibility(View.INVISIBLE); 
               toView.setAlpha(0f);
            }
        };
        
        final Runnable crossfadeRunnable = new Runnable() {
             @Override public void run() { 
                 // Alpha is zeroed before the view is made visible, so it never shows fully opaque
                 // for a frame.
                 toView.setAlpha(0f);
                 toView.setVisibility(View.VISIBLE);
                 // Animate the content view to 100% opacity, and clear any animation listener set on the view.
                 Log.i("AnimationManager", "crossfade fade out v1" );
                 toView.animate()
                     .alpha(1f)
                     .setDuration(durationMs)
                     .setListener(null);
                 // Animate the loading view to 0% opacity. After the animation ends, set its
                 // visibility to GONE.
                 Log.i("AnimationManager", "crossfade fade in v2!" );
                 fromView.animate()
                     .alpha(0f)
                     .setDuration(durationMs)
                     .setListener(new AnimatorListenerAdapter() {
                         @Override
                         public void onAnimationEnd(Animator animation) {
                             // GONE rather than INVISIBLE, so the faded view also stops taking
                             // layout space.
                             fromView.setVisibility(View.GONE);
                             Log.i("AnimationManager", "crossfade v1 gone!" );
                             if (listener != null) {
                                 listener.onAnimationEnd(null);
                             }
                         }
                     });
             }
         };
        Thread fadeUIThread = new Thread() {
            public void run() {
                // The reset is posted before the sleep, so during the delay fromView shows at full
                // opacity and toView is hidden.
                new Handler(Looper.getMainLooper()).post(resetRunnable);
                try {
                    // If the sleep is interrupted, the crossfade is posted at once instead of
                    // after the full delay.
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) { e.printStackTrace(); }
                new Handler(Looper.getMainLooper()).post(crossfadeRunnable);
            }
        }; fadeUIThread.start();
    }
    

    
    public void playWaitFlip(View cardView) {
        playLooping(cardView, waitFlipAnimator);
    }
    
    public void spinRandom(View cardView, AnimatorListener listener) {
        AnimatorSet spin = spinYAnimators[random.nextInt(spinYAnimators.length)];
        spin.setTarget(cardView);
        // Needed because the set is shared; without it, listeners from earlier spins would fire
        // again on this spin.
        spin.removeAllListeners();
        if (listener != null) {
            spin.addListener(listener);
        }
        spin.start();        
    }
    
    /**
     * Restarts the set each time it ends, which gives an endless loop until the set is cancelled.
     */
    public void playLooping(View cardView, final AnimatorSet animSet) {
        this.currentAnimator = animSet; 
        animSet.setTarget(cardView);
        animSet.removeAllListeners();
        animSet.addListener(new EmptyAnimatorListener() { 
            // A new listener with its own flag is made on each call, so a newly started loop
            // always begins uncancelled.
            boolean cancelled = false;
            @Override
            public void onAnimationEnd(Animator animation) { 
                // Android calls onAnimationEnd after onAnimationCancel, so the flag set on cancel
                // stops the restart here.
                if (!cancelled) {
                    animSet.start();
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) { 
                cancelled = true;
            }
        });
        animSet.start();
    }
    
    /**
     * Runs SizeAnimation with 1f and 1.3f for 1000 ms, then repeats once in reverse, for 2000 ms
     * in total. The listener is attached only when it is non-null.
     */
    public void pulse(View view, AnimationListener listener) {
        SizeAnimation anim = new SizeAnimation(view, 1f, 1.3f);
        anim.setDuration(1000);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(1);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        if (listener != null) {
            anim.setAnimationListener(listener);
        }
        view.startAnimation(anim);
    }

    public void playSpinXIn(View cardView) {
        play(cardView, spinXInAnimator);
    }

    public void playWaitSpin(View fragmentView) {
        playLooping(fragmentView, waitSpinAnimator);
    }

    /**
     * One-shot play. It leaves currentAnimator unchanged and removes every listener on the shared
     * set.
     */
    public void play(View cardView, AnimatorSet animSet) {
        animSet.setTarget(cardView);
        animSet.removeAllListeners();
        animSet.start();
    }

    /**
     * Each cast assumes the root of the animator resource inflates to an AnimatorSet; any other
     * root throws ClassCastException here.
     */
    AnimationManager(Context context) {
        this.context = context;
        spinYAnimators = new AnimatorSet[1];
        spinYAnimators[0] = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.spin_y);
        flipAnimators = new AnimatorSet[3];
        flipAnimators[0] = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.spin_y_180);
        flipAnimators[1] = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.spin_x_180);
        flipAnimators[2] = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.spin_z_180);
        spinXInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.spin_x_in);
        spinXOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.spin_x_out);
        waitSpinAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.wait_spin);
        waitFlipAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.wait_flip);
        scaleAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.scale);
        fadeInOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.fade_in_out);
        random = new Random();
    }

    /**
     * After the first call, the Context passed to later calls is ignored.
     */
    public static AnimationManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnimationManager(context);
        }
        return instance;
    }
}
