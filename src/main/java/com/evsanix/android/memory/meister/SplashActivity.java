/*
 * Starts MainActivity right away and finishes, so this screen does not stay on the back stack.
 */
package com.evsanix.android.memory.meister;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(5124);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
