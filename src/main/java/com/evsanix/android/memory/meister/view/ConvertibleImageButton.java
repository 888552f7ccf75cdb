/*
 * Image button that cycles through frames described by an asset properties file, fading each
 * frame's image in, holding it, fading it out, pausing, then moving to the next frame and wrapping
 * after the last. readAttributes stores the asset name before the superclass's setup runs, and
 * setup then decodes the frame bitmaps and sizes the view from the first one. A BackgroundLoop
 * drives the animation: onInit resets to the first frame, and each onTick advances the elapsed
 * time, steps the current frame's Transition when its duration runs out and posts the matching
 * view change to the main thread. An optional TextView shows each frame's caption.
 */
package com.evsanix.android.memory.meister.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.decoding.BitmapUtil;

import java.io.InputStream;
import java.util.Properties;

public class ConvertibleImageButton extends ImageButton implements BackgroundLoop.LifecycleListener {

    /**
     * Several of these fields are assigned while the superclass constructor is still running,
     * through readAttributes and setup; an initializer on them would run afterwards and overwrite
     * those values.
     */
    int duration;
    int elapsed;
    Frame[] frames;
    int currentIndex;
    String assetName;
    int fadeDuration;
    int stayDuration;
    int pauseDuration;
    int step;
    TextView textView;

    public ConvertibleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps a phase to how long it lasts, in the same units as step; NEXT gets 0 because it is
     * handled in the same tick it is reached.
     */
    private int durationFor(Transition transition) {
        if (transition.equals(Transition.FADEIN)) {
            return fadeDuration;
        } else if (transition.equals(Transition.FADEOUT)) {
            return fadeDuration;
        } else if (transition.equals(Transition.PAUSE)) {
            return pauseDuration;
        } else if (transition.equals(Transition.STAY)) {
            return stayDuration;
        } else {
            return 0;
        }
    }

    @Override
    public void setup(Context context, int id, float scale, float ratio, boolean keepAspect, boolean noReflection, boolean noBackground) {
        super.setup(context, id, scale, ratio, keepAspect, noReflection, noBackground);
        // Expected keys: images (space-separated drawable names), fade, stay and pause
        // (durations), plus optional <name>.text and <name>.links (space-separated) per image; a
        // missing or non-numeric duration throws, and the exception is logged with the later
        // fields left unset.
        if (assetName != null && assetName.trim().length() != 0) {
            try {
                Properties properties = new Properties();
                try (InputStream in = context.getAssets().open(assetName)) {
                    properties.load(in);
                }

                String[] imageKeys = properties.getProperty("images").split(" ");
                fadeDuration = Integer.valueOf(properties.getProperty("fade"));
                stayDuration = Integer.valueOf(properties.getProperty("stay"));
                pauseDuration = Integer.valueOf(properties.getProperty("pause"));

                frames = new Frame[imageKeys.length];
                for (int i = 0; i < imageKeys.length; i++) {
                    // Each image name is resolved as a drawable in the app's package and decoded
                    // at the width and height that super.setup computed.
                    int resourceId = context.getResources().getIdentifier(imageKeys[i], "drawable", context.getPackageName());
                    Bitmap bitmap = BitmapUtil.decodeResourceScaled(getResources(), resourceId, width, height);
                    if (!noReflection) {
                        bitmap = BitmapUtil.addReflection(bitmap);
                    }
                    String[] links = null;
                    String linkList = properties.getProperty(imageKeys[i] + ".links");
                    if (linkList != null && linkList.trim().length() > 0) {
                        links = linkList.split(" ");
                    }
                    frames[i] = new Frame(bitmap, properties.getProperty(imageKeys[i] + ".text"), links);

                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ConvertibleImageButton", "init: ", e);
            }
        }

        // The measured size comes from the first frame's bitmap, reflection included.
        height = measuredHeight = frames[0].bitmap.getHeight();
        width = measuredWidth = frames[0].bitmap.getWidth();
        setImageBitmap(frames[currentIndex].bitmap);
    }

    @Override
    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MySpinnerView, 0, 0);
        // name of the asset properties file describing the images
        assetName = a.getString(R.styleable.MySpinnerView_assetProperties);
        a.recycle();
        // super.readAttributes calls setup, so assetName must already be set at this point.
        super.readAttributes(context, attrs);
    }

    @Override
    public void onTick() {

        // Example with step 50 and fade 1000: FADEIN runs while elapsed goes from 50 to 1000, and
        // at 1050 the frame moves to STAY with elapsed reset to 0.
        elapsed += step;
        Frame frame = frames[currentIndex];

        if (elapsed > duration) {
            elapsed = 0;
            frame.transition = frame.transition.next();
            duration = durationFor(frame.transition);
        }

        Runnable runnable = null;
        // Each runnable reads elapsed and duration when it runs on the main thread, not when it is
        // posted; e.g. elapsed 500 of a 1000 fade gives alpha 0.5.
        switch (frame.transition) {

            case FADEIN:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        setAlpha((float) elapsed / duration);
                    }
                };
                break;
            case FADEOUT:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (textView != null)
                            textView.setVisibility(INVISIBLE);
                        setAlpha((float) (duration - elapsed) / duration);
                    }
                };
                break;
            case NEXT:
                // The index wraps to 0 after the last frame, and the next frame's phase steps from
                // NEXT, which it holds from its constructor or from its previous cycle, to FADEIN.
                currentIndex = (currentIndex < frames.length - 1) ? currentIndex + 1 : 0;
                final Frame nextFrame = frames[currentIndex];
                elapsed = 0;
                nextFrame.transition = nextFrame.transition.next();
                duration = durationFor(nextFrame.transition);

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        setAlpha(0f);
                        if (textView != null) {
                            textView.setText(frames[currentIndex].text);
                            textView.setVisibility(VISIBLE);
                        }
                        setImageBitmap(frames[currentIndex].bitmap);
                    }
                };
                break;
            case PAUSE:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        setAlpha(0f);
                    }
                };
                break;
            case STAY:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        setAlpha(1f);
                    }
                };
                break;
        }

        // Posting to the main looper keeps all view changes on the UI thread, whatever thread
        // calls onTick.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public void onStop() {
        Log.i("ConvertibleImageButton", "...ended");

    }

    @Override
    public void onInit(int step, BackgroundLoop loop) {
        this.step = step;
        Log.i("ConvertibleImageButton", "started ...");
        currentIndex = 0;
        // Restarts at the first frame in its FADEIN phase.
        frames[currentIndex].transition = Transition.FADEIN;
        duration = durationFor(frames[currentIndex].transition);
    }

    public String[] getCurrentLinks() {
        // Returns null when the current frame had no links entry in the properties.
        return frames[currentIndex].links;
    }

    public void setTextView(TextView tv) {
        this.textView = tv;
        // Shows the current frame's caption right away; later captions are set in the NEXT step.
        this.textView.setText(frames[currentIndex].text);
    }

    enum Transition {
        FADEIN, STAY, FADEOUT, PAUSE, NEXT;

        /**
         * Steps in declaration order and wraps from NEXT back to FADEIN.
         */
        Transition next() {
            return values()[(ordinal() + 1 < values().length) ? ordinal() + 1 : 0];
        }
    }

    class Frame {
        Bitmap bitmap; // bitmap of the frame
        Transition transition; // current transition phase of the frame
        String text;
        String[] links;

        Frame(Bitmap bitmap, String text, String[] links) {
            this.bitmap = bitmap;
            this.text = text;
            this.links = links;
            // Frames start in NEXT so their first next() call moves them to FADEIN.
            this.transition = Transition.NEXT;
        }
    }
}
