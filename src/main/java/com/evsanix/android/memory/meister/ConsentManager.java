/*
 * Shows a consent form and records the user's choice. requestConsentInfo saves the activity in a
 * static field and, if setPublisherId was called earlier, passes that id and DEBUG_GEOGRAPHY_EEA
 * to ConsentInformation. It then passes appId together with a listener. When the listener receives
 * a ConsentStatus, it either stores a known status through applyConsentStatus or opens
 * showConsentDialog. The form's yes and no buttons and applyConsentStatus all write the same
 * integer under gdprStateKey in the preferences file named by AppSettings. The learn-more text
 * opens a second dialog of links, and the remove-ads button hands control to the caller's
 * ConsentCallback.
 */
package com.evsanix.android.memory.meister;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;

public class ConsentManager {
    public static boolean personalizedAdsFlag;
    /**
     * Holds the dialog from the most recent showConsentDialog call; the form's button listeners
     * cancel through this field rather than through a local variable.
     */
    private static AlertDialog consentDialog;
    /**
     * Set by requestConsentInfo. The update listener reads it for the e() check and for opening
     * the form, and applyConsentStatus reads it when writeBackStatus is true, so
     * requestConsentInfo must run before those paths.
     */
    static Activity activity;
    /**
     * Null until setPublisherId is called; only when non-null does requestConsentInfo pass it and
     * the EEA debug geography before sending the request.
     */
    static String publisherId;

    /**
     * Builds and shows the consent form. Only the yes and no buttons store a GDPR state in the
     * preferences file: 0 for personalized, 1 for non-personalized. The remove-ads button stores
     * nothing and hands control to callback.
     */
    public static void showConsentDialog( Activity activity, String privacyPolicyUrl, ConsentCallback callback) {
        AlertDialog.Builder consentBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View consentForm = inflater.inflate(R.layout.eu_consent, null);
        consentBuilder.setView(consentForm);
        consentDialog = consentBuilder.create();
        consentDialog.show();
        // A single editor, created when the form opens, is shared by the yes and no listeners;
        // each click writes gdprStateKey and then calls apply(), which saves asynchronously.
        SharedPreferences preferences = activity.getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        TextView textView = (TextView)consentForm.findViewById(R.id.eu_consent_txt1);
        // All four text views and all three buttons take AppSettings.textSize. The buttons receive
        // it in raw pixels through COMPLEX_UNIT_PX, so a textSize of 40 gives 40 px text.
        TextViewStyler.applyStyleWithSize(textView, AppSettings.textSize);

        textView = (TextView)consentForm.findViewById(R.id.eu_consent_txt2);
        TextViewStyler.applyStyleWithSize(textView, AppSettings.textSize);

        textView = (TextView)consentForm.findViewById(R.id.eu_consent_txt3);
        TextViewStyler.applyStyleWithSize(textView, AppSettings.textSize);

        textView = (TextView)consentForm.findViewById(R.id.tv_eu_learn_more);
        TextViewStyler.applyStyleWithSize(textView,  AppSettings.textSize);


        Button yesButton = (Button)consentForm.findViewById(R.id.btn_eu_consent_yes);
        yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSize);

        Button noButton = (Button)consentForm.findViewById(R.id.btn_eu_consent_no);
        noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSize);

        Button removeAdsButton = (Button)consentForm.findViewById(R.id.btn_eu_consent_remove_ads);
        removeAdsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSize);

        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                consentDialog.cancel();
                // The same status is handed to ConsentInformation and also written as an integer
                // to the preferences, so both sources carry the choice.
                ConsentInformation.a(activity).a(ConsentStatus.PERSONALIZED);
                editor.putInt(AppSettings.gdprStateKey, 0);
                editor.apply();
                Log.d("DataPrivacyManager", " privacy set to 0");
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                consentDialog.cancel();
                ConsentInformation.a(activity).a(ConsentStatus.NON_PERSONALIZED);
                editor.putInt(AppSettings.gdprStateKey, 1);
                editor.apply();
                Log.d("DataPrivacyManager", " privacy set to 1");
            }
        });
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                consentDialog.cancel();
                // No status or preference is written here, so gdprStateKey keeps whatever value it
                // held before; what happens next is up to the callback.
                callback.onRemoveAds();
                Log.d("DataPrivacyManager", " privacy set to X");
            }
        });
        // Learn-more opens the partners dialog on top of the consent form, which is not cancelled
        // and stays open underneath.
        TextView learnMoreView = (TextView) consentForm.findViewById(R.id.tv_eu_learn_more);
        learnMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPartnersDialog(activity, privacyPolicyUrl);
            }
        });


    }


    // requests the current consent status and shows the consent dialog when it is forced or still unknown
    public static void requestConsentInfo(Activity activity, final String appId, final String privacyPolicyUrl, final boolean showConsentWindow, ConsentCallback callback){

        // Stored statically because the listener below runs later and reads
        // ConsentManager.activity, not the parameter, for the e() check and the form.
        ConsentManager.activity = activity;
        ConsentInformation consentInformation = ConsentInformation.a(activity);
        if (publisherId != null) {

            consentInformation.a(publisherId);
            consentInformation.a(DebugGeography.DEBUG_GEOGRAPHY_EEA);
            Log.i("DataPrivacyManager", "request info for publisher " + appId);
        }


        // Only appId is sent, wrapped in a one-element array.
        String[] publisherIds = {appId};
        consentInformation.a(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void a(ConsentStatus consentStatus) {
                // With showConsentWindow true, the switch is skipped and the form always opens.
                // Otherwise the listener returns unless e() on the instance is true. When it is
                // true, UNKNOWN breaks out to the form, PERSONALIZED or NON_PERSONALIZED is stored
                // without a dialog, and any other status returns. Example: showConsentWindow
                // false, e() true and NON_PERSONALIZED store 1 and show nothing.
                if (!showConsentWindow) {
                    if (!ConsentInformation.a(ConsentManager.activity).e())
                        return;
                    switch (consentStatus) {
                        case UNKNOWN:
                            break;
                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                            // writeBackStatus is false, so the received status is only written to
                            // the preferences.
                            applyConsentStatus(activity, false, consentStatus, callback);
                            return;
                        default:
                            return;
                    }
                }
                showConsentDialog(ConsentManager.activity, privacyPolicyUrl, callback);
            }

            @Override
            public void a(String errorDescription) {
                // Errors are only logged: no dialog appears and no callback runs, so the stored
                // GDPR value stays as it was.
                Log.e("DataPrivacyManager", "ERROR in Infor Update:" + errorDescription);
            }
        });

    }


    /**
     * Takes effect only for requestConsentInfo calls made after it.
     */
    public static void setPublisherId(String id){
        publisherId = id;
    }

    /**
     * Builds the list in code. First comes a link to privacyPolicyUrl labelled with the app name,
     * then a title, then one link per AdProvider returned by c() on the ConsentInformation
     * instance, with provider.c() as the href and provider.b() as the text. An empty provider list
     * leaves only the policy link and the title.
     */
    private static void showPartnersDialog(Activity activity, String privacyPolicyUrl) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels and are shared by the policy link and every provider link.
            params.setMargins(40, 20, 40, 20);
            TextView referenceTextView = new TextView(activity);

            String custAppClause = "<a href=" + privacyPolicyUrl +">" + activity.getResources().getString(R.string.app_name) + "</a>";

            referenceTextView.setText(Html.fromHtml(custAppClause));
            // LinkMovementMethod makes the Html anchor respond to taps; without it the link is
            // drawn but cannot be followed.
            referenceTextView.setMovementMethod(LinkMovementMethod.getInstance());
            linearLayout.addView(referenceTextView, params);

        TextView title = new TextView(activity);
            title.setText(R.string.eu_consent_google_partners);
            title.setPadding(40, 40, 40, 20);
            linearLayout.addView(title);


        for (AdProvider provider : ConsentInformation.a(activity).c()) {
            String providerLink = "<a href=" + provider.c() + ">" + provider.b() + "</a>";
            TextView textView = new TextView(activity);
            textView.setText(Html.fromHtml(providerLink));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            linearLayout.addView(textView, params);
        }
        scrollView.addView(linearLayout);
        dialog.setView(scrollView);
        dialog.create().show();
    }


    /**
     * Stores 1 for NON_PERSONALIZED and 0 for every other status, UNKNOWN included; for example,
     * PERSONALIZED gives 0. The parameter activity is used only for the preferences, while the
     * optional write-back goes through the static ConsentManager.activity.
     */
    private static void applyConsentStatus(Context activity, boolean writeBackStatus, ConsentStatus status, ConsentCallback callback){

        if (writeBackStatus)
            ConsentInformation.a(ConsentManager.activity).a(status);
        SharedPreferences preferences = activity.getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AppSettings.gdprStateKey, status.equals(ConsentStatus.NON_PERSONALIZED) ? 1 : 0);
        editor.apply();

        if (status.equals(ConsentStatus.NON_PERSONALIZED)) {
            Bundle extrasBundle = new Bundle();
            extrasBundle.putString("npa", "1");

            new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extrasBundle)
                    .build();
        }
    }



    /**
     * Implemented by the caller; onRemoveAds runs right after the remove-ads button cancels the
     * consent form.
     */
    public interface ConsentCallback {
        public void onRemoveAds();
    }
}
