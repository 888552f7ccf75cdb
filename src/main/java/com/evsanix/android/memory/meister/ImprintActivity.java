/*
 * Shows the imprint text as a scrollable view over a logo background, plus a fixed version label.
 * Without an active trial license a data-privacy button reopens the consent flow through
 * ConsentManager, and choosing to remove ads there returns RESULT_OPEN_PURCHASE to the caller and
 * closes the screen; with an active license the button is hidden.
 */
package com.evsanix.android.memory.meister;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evsanix.android.memory.meister.decoding.TextViewStyler;

public class ImprintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(5124);

        setContentView(R.layout.activity_imprint);

        AppSettings.loadFont(this);
        int resId = R.drawable.apbs_logo_background;
        TextView imprintView = (TextView)findViewById(R.id.imprintView);

        Drawable bg = ContextCompat.getDrawable(this,resId);
        imprintView.setBackground(bg);
        // ScrollingMovementMethod lets the TextView scroll its own text without a surrounding
        // ScrollView.
        imprintView.setMovementMethod(new ScrollingMovementMethod());
        imprintView.setTextSize(12f);
        TextView versionView = (TextView)findViewById(R.id.imprintView_version);
        // The version label is two thirds of the base size, e.g. textSize 18 gives 12.
        int size=(int)(AppSettings.textSize*2/3f);
        TextViewStyler.applyStyleWithSize(versionView, size);
        versionView.setText("versioncode: 9  version: 2");

        TextViewStyler.applyDefaultStyle((TextView)findViewById(R.id.imprint_dataprivacy_txt));
        View dpsBtn = findViewById(R.id.imprint_dataprivacy_btn);
        SharedPreferences prefs = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
        TrialLicense license = new TrialLicense(prefs.getString(AppSettings.fullStateKey,null));
        if (!license.isActive()) {
            dpsBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Passes the app id and privacy policy URL to the consent request; the
                    // callback handles only the remove-ads choice.
                    ConsentManager.requestConsentInfo(ImprintActivity.this, IdConfig.AdUnitIds.getAppId(), AppSettings.privacyPolicyUrl, true, new ConsentManager.ConsentCallback(){
                        @Override
                        public void onRemoveAds() {
                            ImprintActivity.this.setResult(MainActivity.RESULT_OPEN_PURCHASE);
                            ImprintActivity.this.finish();
                        }
                    });
                }
            });
        } else {
            // Users with an active license see no data-privacy button.
            dpsBtn.setVisibility(View.GONE);
        }
    }



}
