/*
 * Handles card clicks in the memory grid. Each accepted click expands the card into the next of
 * two ExpandContainer slots; on the second click the slots are compared with isSame and both are
 * animated at once. zoomCard grows the slot image from the card's on-screen rectangle to the slot
 * bounds, waits on a background thread, then shrinks it back on the UI thread and runs an outcome
 * step. A match marks the card flipped and reports onRevealComplete; a mismatch shows the card
 * back and reports onClickabilityChanged. The busy flag is shared by the two slots' end steps, so
 * only the later of the two fires the ZoomCallback. setCards must run before any click arrives.
 */
package com.evsanix.android.memory.meister.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.evsanix.android.memory.meister.GameActivity;
import com.evsanix.android.memory.meister.images.LoadedImage;

/**
 * This class manages a number of cards, handling clicks on the card - directly implementing the onClick-callback. Clicks are handled by
 * "zooming in" and out from one view. After each zoom-in and
 * -out a callback is fired. Clicks while not clickable are ignored.
 * After two cards are revealed, the necessary zoom-outs are done at the same time.
 */
public class ImageZoomer implements View.OnClickListener {
    boolean busy; // true during zoom-ins and outs
    /**
     * When keepVisible is false, a matched card is set GONE once its zoom-back ends.
     */
    boolean clickable, keepVisible; // true to allow click-registration and reaction
    Activity activity;
    LoadedImage[] cards;
    /**
     * Index 0 holds the first card of a pair and index 1 the second; selectedCount picks which
     * slot the next click fills.
     */
    GameActivity.ExpandContainer[] slots;
    /**
     * Callback for updated Zoom-States
     */
    public interface ZoomCallback {
        public void onCardFlipped(int position);

        public void onClickabilityChanged(boolean flag);
        // a card zoom-back animation has completed, revealSimulated is true if this was a
        // simulated click. If all cards were revealed, complete is true
        public void onRevealComplete(boolean revealSimulated, boolean complete);

        public void onPairChecked(boolean simulated, boolean found);
    }
    public interface CardClickListener {
        void onCardSelected(ImageView view, LoadedImage cardImage);
    }
    ZoomCallback callback;
    CardClickListener listener;
    int selectedCount; // counts 0..2 when two cards are selected
    /**
     * In milliseconds, used for both the zoom-in and the zoom-back.
     */
    private int animationDuration = 500;
    public ImageZoomer(Activity activity, ZoomCallback callback, GameActivity.ExpandContainer leftExpand, GameActivity.ExpandContainer rightExpand, boolean keepVisible) {
        this.activity = activity;
        this.slots = new GameActivity.ExpandContainer[2];
        slots[0] = leftExpand;
        slots[1] = rightExpand;
        this.callback = callback;
        this.clickable = true;
        this.keepVisible = keepVisible;
    }
    public void setCardClickListener(CardClickListener listener) {
        this.listener = listener;
    }

    public void setClickability(boolean flag) {
        Log.i("ImageZoomer", "setClickability "+flag);
        synchronized(this){
            this.clickable = flag;
        }
    }
    public void setCards(LoadedImage[] cards) {
        this.cards = cards;
    }
    public boolean isClickable() {
        return this.clickable;
    }

    @Override
    public void onClick(View v) {
        // Returns early when the activity is locked. Otherwise the card's simulated-click flag is
        // consumed before the null-image check. Simulated clicks skip the clickability gate and
        // the onCardFlipped callback.
        CardImageView card = (CardImageView)v;
        if (((GameActivity) activity).isLocked()) return;
        boolean simulated = card.consumeSimulatedClick();
        Log.i("ImageZoomer", "click 1  card"+card.position);
        if (cards[card.position] == null) return;
        Log.i("ImageZoomer", "click 2  card"+card.position);
        if (!simulated) {
            if (!this.isClickable()) return;
            if (selectedCount == 1 && slots[0].started && card.position == slots[0].cardView.position) return; // click same card again
            Log.i("ImageZoomer", "click 3  card"+card.position);
            callback.onCardFlipped(card.position);
        }
        Log.i("ImageZoomer", "click 4  card"+card.position);
        // A card view left in this slot by the previous pair is made opaque again before the slot
        // is replaced.
        if (slots[selectedCount].cardView != null) {
            slots[selectedCount].cardView.setAlpha(1);
        }
        // The slot is replaced by its copy() before expanding, and selectedCount then moves on so
        // the next click fills the other slot.
        slots[selectedCount] = slots[selectedCount].copy();
        slots[selectedCount++].expand(card);
        if (listener != null) {
            listener.onCardSelected((ImageView) v, cards[card.position]);
        }
        if (selectedCount > 1) {
            Log.i("ImageZoomer", "click 5  card"+card.position);
            // remove clickability asap, clicks on pending zooming cards are not handled
            setClickability(false);
            // "reset" for next zoom
            selectedCount = 0;
            slots[0].started = false;
            slots[1].started = false;
            // The started flags and the count were reset just above, so a new pair can begin once
            // clicks are enabled again.
            boolean found = slots[0].isSame(slots[1]);
            Log.i("ImageZoomer", "click 6  cards "+slots[0].cardView.position+"/"+slots[1].cardView.position+" success="+found);
            callback.onPairChecked(simulated, found);
            // busy is reset inside the same lock the end steps use. Both zooms start from the same
            // state, and only the second one to finish reaches the callback.
            synchronized(this) {
                busy = false; // reset busy for second zoominit
                zoomCard(slots[0], slots[0].cardView, slots[0].imageView, 0, simulated, found);
                zoomCard(slots[1], slots[1].cardView, slots[1].imageView, 1, simulated, found);
            }
        }
    }

    /**
     * Zooms the given card from its card position to the slot location, waits a moment and
     * zooms back, then runs the reveal or hide callback.
     */
    private void zoomCard(final GameActivity.ExpandContainer slot, final CardImageView card, final ImageView view, int slotIndex, final boolean simulated, final boolean success) {
        // Listeners are removed before cancel, because an Android animator cancel also fires
        // onAnimationEnd, which would otherwise run the old outcome step.
        if (slot.animator != null) {
            slot.animator.removeAllListeners();
            slot.animator.cancel();
        }
        slot.show();
        final Rect startBounds = new Rect();
        card.getGlobalVisibleRect(startBounds);
        // Moves the card's global rectangle up by the slot's origin y, so it is in the same
        // vertical space as slot.bounds.
        startBounds.offset(0, -slot.originPoint.y);

        // keep aspect ratio when animating
        float startScale;
        final float expandStartScale;
        // Keeps the slot's aspect ratio by matching one side and padding the other evenly.
        // Example: slot 400x200 and card 100x100 gives startScale 200 → 100 = 0.5, a start width
        // of 200 and a delta of 50, so the start rectangle grows to 200x100.
        if ((float) slot.bounds.width() / slot.bounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / slot.bounds.height();
            expandStartScale = startScale;
            float startWidth = slot.bounds.width() * expandStartScale;
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / slot.bounds.width();
            expandStartScale = startScale;
            float startHeight = slot.bounds.height() * expandStartScale;
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
        // The grid card is hidden while its enlarged image is shown. A pivot of 0,0 makes scaling
        // grow from the top-left corner that the X/Y animations move.
        card.setAlpha(0);
        view.setPivotX(0f);
        view.setPivotY(0f);
        // Zoom-back step, posted to the UI thread after the pause. It does nothing if the activity
        // has been locked in the meantime.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (((GameActivity)activity).isLocked()) return;
                int reverseDuration = animationDuration;
                final Runnable callbackRunnable = success ?
                    // revealed normally, schedule the onRevealed callback.
                    new Runnable() { public void run() { if (!keepVisible) card.setVisibility(View.GONE); card.setOnClickListener(null); cards[card.position].flipped = true; Log.i("ImageZoomer", " clicked card "+card.position+" revealed");
                                     boolean all = true; for (LoadedImage c : cards) { all &= c.flipped; } synchronized(ImageZoomer.this) { if (!busy || ((GameActivity)activity).isLocked()) { busy = true; } else { busy = false; callback.onRevealComplete(simulated, all); } } } }
                :
                    // was hidden, schedule a backflip
                    new Runnable() { public void run() { card.showBackground(); synchronized(ImageZoomer.this) { if (!busy || ((GameActivity)activity).isLocked()) busy = true; else { busy = false; callback.onClickabilityChanged(simulated); } }  } };

                // zoom back to the card position
                AnimatorSet set = new AnimatorSet();
                // Only end values are given, so the zoom-back starts from wherever the view is and
                // ends on the card's padded rectangle at the start scale.
                set.play(ObjectAnimator.ofFloat(view, View.X, startBounds.left)).with(ObjectAnimator.ofFloat(view,View.Y,startBounds.top))
                        .with(ObjectAnimator.ofFloat(view,  View.SCALE_X, expandStartScale))
                        .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, expandStartScale));
                set.setDuration(reverseDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator a) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Shows the grid card again, hides the slot image, drops the finished
                        // animator, makes the card clickable again, and only then runs the match
                        // or mismatch step.
                        card.setAlpha(1);
                        view.setVisibility(View.INVISIBLE);
                        slot.animator = null;
                        card.setOnClickListener(ImageZoomer.this);
                        callbackRunnable.run();
                    }
                });
                set.start();
                slot.animator = set;
            }
        };

        // start the animation
        AnimatorSet set = new AnimatorSet();
        // Zoom-in runs from the card's padded rectangle and start scale to the slot bounds at full
        // scale.
        set.play(ObjectAnimator.ofFloat(view, View.X, startBounds.left, slot.bounds.left))
                .with(ObjectAnimator.ofFloat(view,View.Y,startBounds.top,slot.bounds.top))
                .with(ObjectAnimator.ofFloat(view,  View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, startScale, 1f));
        set.setDuration(animationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator a) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                slot.imageView.setVisibility(View.VISIBLE);
                // The pause runs off the UI thread: 750 ms after a match and 500 ms after a
                // mismatch. The zoom-back is then posted with runOnUiThread, since view animations
                // must start there.
                new Thread() {
                    public void run() {
                        if (((GameActivity)activity).isLocked()) return;
                        // wait a while with card revealed
                        try { Thread.sleep((success ? 250 : 0) + 500); } catch (InterruptedException e) { }
                        activity.runOnUiThread(runnable);
                    }
                }.start();
            }
        });
        set.start();
        // Kept on the slot so that a later zoomCard on the same slot can cancel it.
        slot.animator = set;
    }
}
