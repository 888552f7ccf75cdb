/*
 * Shows a hidden screen with a spinning logo, a waiting spin on its image and a color-cycle
 * background that follows the user's touches. onResume builds a BackgroundLoop that drives a
 * ColorCycleAnimation, onTouchEvent moves that effect's offset, and onPause and onDestroy cancel
 * the current animation and stop the loop. The clear button returns RESULT_BILLING_RESET to the
 * caller and the test button opens TestActivity; both are hidden unless AppSettings.aiAllowed.
 */
package com.evsanix.android.memory.meister;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evsanix.android.memory.meister.decoding.TextViewStyler;
import com.evsanix.android.memory.meister.view.BackgroundLoop;
import com.evsanix.android.memory.meister.view.ColorCycleAnimation;

public class EastereggActivity extends AppCompatActivity {

    ImageView backgroundView;
    View logoView;
    View easterEggImage;
    BackgroundLoop backgroundLoop;
    ColorCycleAnimation touchEffect;

    public void doActivateAIMe(View view) {
    }

    /**
     * Closes with RESULT_BILLING_RESET so the caller can act on it.
     */
    public void doClear(View view) {
        setResult(MainActivity.RESULT_BILLING_RESET);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(67114117);

        setContentView(R.layout.activity_easteregg);

        AppSettings.loadFont(this);

        backgroundView = (ImageView) findViewById(R.id.backgroundView);
        logoView = findViewById(R.id.main_btn_logo);
        easterEggImage = findViewById(R.id.easteregg_image);

        TextViewStyler.applyDefaultStyle((TextView)findViewById(R.id.easteregg_line1));
        TextViewStyler.applyDefaultStyle((TextView)findViewById(R.id.easteregg_line2));

        if (!AppSettings.aiAllowed) {
            findViewById(R.id.btn_clear_easteregg).setVisibility(View.GONE);
            findViewById(R.id.btn_test).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the spin started in onResume along with the background loop.
        AnimationManager.getInstance(this).cancelCurrent();
        if (backgroundLoop!=null) {
            backgroundLoop.stopLoop();
            backgroundLoop = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnimationManager.getInstance(this).cancelCurrent();
        if (backgroundLoop!=null) {
            backgroundLoop.stopLoop();
        }
        backgroundLoop=null;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnimationManager.getInstance(this).playSpinXIn(logoView);
        AnimationManager.getInstance(this).playWaitSpin(easterEggImage);

        // onPause sets backgroundLoop to null, so this stop only matters if onResume runs twice without
        // a pause.
        if (backgroundLoop!=null) {
            backgroundLoop.stopLoop();
        }
        // A fresh effect is made on each resume and registered as the loop's listener, so touches
        // steer the loop that is running.
        touchEffect=new ColorCycleAnimation(this, backgroundView);
        backgroundLoop = new BackgroundLoop();
        backgroundLoop.addListener(touchEffect);
        backgroundLoop.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEffect!=null) {
            // The touch position is truncated to whole pixels before it is passed on.
            touchEffect.setOffset((int)event.getX(),(int)event.getY(),10);
        }
        return super.onTouchEvent(event);
    }

    public void startTest(View view) {
        startActivity(new Intent(this, TestActivity.class));
    }
}
