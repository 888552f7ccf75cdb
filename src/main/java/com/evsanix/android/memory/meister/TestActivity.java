/*
 * Test screen that sets up ads and then runs a color-cycling animation on the background image
 * view, driven by a BackgroundLoop. The loop and the animation are built in onResume and stopped
 * and dropped in onPause and onDestroy. Touches move the color cycle's offset to the touch point.
 */
package com.evsanix.android.memory.meister;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.evsanix.android.memory.meister.view.BackgroundLoop;
import com.evsanix.android.memory.meister.view.ColorCycleAnimation;

public class TestActivity extends AppCompatActivity {

    BackgroundLoop backgroundLoop;
    ColorCycleAnimation colorCycle;
    ImageView backgroundView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(5124);
        setContentView(R.layout.activity_test);
        AppSettings.loadFont(this);

        // getInstance also refreshes the consent-based request extras before the SDK is
        // initialized.
        AdManager.getInstance( this ).initialize();
        backgroundView = (ImageView)findViewById( R.id.backgroundView);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if( this.backgroundLoop != null ) {
            this.backgroundLoop.stopLoop();
            this.backgroundLoop = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if( this.backgroundLoop != null ) {
            this.backgroundLoop.stopLoop();
        }
        this.backgroundLoop = null;
    }

    /**
     * A running loop is stopped before a new animation and loop replace it, so no two loops drive
     * the view at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if( this.backgroundLoop != null ) {
            this.backgroundLoop.stopLoop();
        }
        colorCycle = new ColorCycleAnimation(this, backgroundView);
        this.backgroundLoop = new BackgroundLoop();
        this.backgroundLoop.addListener(colorCycle);
        this.backgroundLoop.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // colorCycle stays null until the first onResume, so touches before that are ignored.
        // Touch coordinates are truncated to whole pixels.
        if( colorCycle != null ) {
            colorCycle.setOffset((int) event.getX(), (int) event.getY(), 10);
        }
        return super.onTouchEvent(event);
    }
}
