/*
 * An ImageView for one card that keeps its face bitmap in sourceBitmap while showing a back image
 * over it. setImageBitmap stores the face, turns it to grayscale in two player modes, lazily
 * decodes the two static back bitmaps, picks one of them at random and shows it with a rotation;
 * resetImage reveals the face and showBackground covers it again. The back bitmaps are static and
 * shared by every card until clearCache drops them. simulateClick marks a click as programmatic so
 * a click listener can tell it apart through consumeSimulatedClick.
 */
package com.evsanix.android.memory.meister.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;
import com.evsanix.android.memory.meister.decoding.BitmapUtil;
import com.evsanix.android.memory.meister.images.LoadedImage;

public class CardImageView extends AppCompatImageView {
    AnimatorSet rotationAnimator;
    public int position;
    public LoadedImage cardImage;
    Bitmap sourceBitmap;
    boolean backShown;
    boolean simulatedClick;
    PlayerProfile playerConfig;
    /**
     * Shared by all instances and sized from the first face set after a clearCache; faces of other
     * sizes set later reuse these same backs.
     */
    static Bitmap mmBackground;
    static Bitmap appbsBackground;
    boolean useAltBackground;

    public CardImageView(Context context, PlayerProfile playerConfig, LoadedImage cardImage, int position) {
        super(context);
        setup(context, playerConfig, cardImage, position);
    }

    public static void clearCache(){
        mmBackground = null;
        appbsBackground = null;
    }

    /**
     * playerConfig is assigned before setImageBitmap because the override below reads it; a null
     * cardImage skips the bitmap and makes the card GONE.
     */
    public void setup(Context context, final PlayerProfile playerConfig, LoadedImage cardImage, int position){
        this.playerConfig = playerConfig;
        this.position = position;
        this.cardImage = cardImage;
        setScaleType(ScaleType.CENTER_INSIDE);
        setBackground(ContextCompat.getDrawable(context, R.drawable.dialog_full_holo_light_mod));
        if (cardImage != null) {
            // Layout size equals the card bitmap in pixels, using the params type that list and
            // grid views expect of their children.
            setLayoutParams(new AbsListView.LayoutParams(cardImage.bitmap.getWidth(), cardImage.bitmap.getHeight()));
            setImageBitmap(cardImage.bitmap);
        }
        setVisibility(cardImage != null?VISIBLE:GONE);
    }

    /**
     * Empty until setImageBitmap has stored a face.
     */
    public boolean isEmpty() {
        return sourceBitmap == null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Reads and clears the flag, so only the first caller during a click sees true.
     */
    public boolean consumeSimulatedClick(){
        boolean wasClicked = simulatedClick;
        simulatedClick = false;
        return wasClicked;
    }

    /**
     * The flag is true only while performClick runs synchronously, so a listener calling
     * consumeSimulatedClick during that dispatch sees true, and real taps see false.
     */
    public void simulateClick(){
        synchronized (this){
            simulatedClick = true;
            performClick();
            simulatedClick = false;
        }
    }

    @Override
    public boolean performClick() {
        Log.i("CardImage", " card " + position + " clicked!");
        return super.performClick();
    }

    /**
     * Calls super so that sourceBitmap keeps the face. backShown is true while the back is shown.
     */
    public void showBackground() {
        super.setImageBitmap(useAltBackground?mmBackground:appbsBackground);
        startRotation();
        backShown = true;
    }

    /**
     * Cancels any rotation before showing the face; cancelling leaves the view at the angle it had
     * reached.
     */
    public void resetImage() {
        clearAnimation();
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
        super.setImageBitmap(sourceBitmap);
        backShown = false;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // bitmap and playerConfig must be non-null here.
        sourceBitmap = bitmap;
        // The longer and shorter sides of this face are passed to the decoder for the backs, which
        // happens only when the cache is empty.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int min = Math.min(w, h);
        int max = Math.max(w, h);
        if (mmBackground == null) {
            mmBackground = BitmapUtil.decodeResourceScaled(getResources(), R.drawable.card_background_mm, max, min);
        }
        if (appbsBackground == null) {
            appbsBackground = BitmapUtil.decodeResourceScaled(getResources(), R.drawable.card_background_appbs, max, min);
        }

        // Each new face picks either back with equal odds.
        useAltBackground = Math.random() < 0.5f;

        // In outgray and rotating modes the stored face is replaced by its grayscale version, so
        // the color bitmap is no longer held.
        if (playerConfig.getMode().equals(AppSettings.AiLevel.outgray) || playerConfig.getMode().equals(AppSettings.AiLevel.rotating)) {
            sourceBitmap = BitmapUtil.toGrayscale(sourceBitmap);
        }
        // Ends with the back shown, so every newly set face starts hidden.
        showBackground();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);

        if (l == null){
            Log.i("CardImage", "Clicked Card at pos: "+position+" has no listener anymore!");
        }
    }

    /**
     * Each call replaces rotationAnimator with a new set. In rotating mode the card spins without
     * end in a random direction, one turn taking 500 to 1000 ms (e.g. random 0.4 gives 700 ms);
     * otherwise it turns once to a random tilt of 0 to 90 degrees over 500 ms.
     */
    public void startRotation() {
        rotationAnimator = new AnimatorSet();
        if (playerConfig.getMode().equals(AppSettings.AiLevel.rotating)) {
            boolean randomDirection = Math.random() > 0.5f;
            ObjectAnimator rotation = ObjectAnimator.ofFloat(this, View.ROTATION, randomDirection?0f:360f, randomDirection?360f:0f);
            rotation.setRepeatCount(ObjectAnimator.INFINITE);
            rotation.setDuration((int) (500 + Math.random() * 500));
            rotationAnimator.play(rotation);
            rotationAnimator.setInterpolator(new LinearInterpolator());
        } else {
            rotationAnimator.play(
                    ObjectAnimator.ofFloat(this, View.ROTATION, 0f, (float) (Math.random() * 90f)));
            rotationAnimator.setDuration(500);
            rotationAnimator.setInterpolator(new DecelerateInterpolator());
        }
        rotationAnimator.start();
    }

    /**
     * Posted so that cancel and clearAnimation run on the view's UI thread even when called from
     * another thread.
     */
    public void stopAnimation() {
        post(new Runnable() {
            @Override
            public void run() {
                if (rotationAnimator != null) {
                    rotationAnimator.cancel();
                }
                clearAnimation();
            }
        });
    }

}
