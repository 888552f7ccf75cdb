// Stand-in for the Consent SDK's ConsentInfoUpdateListener.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    /** The consent information was updated; the current status. */
    void a(ConsentStatus consentStatus);

    /** The update failed. */
    void a(String errorDescription);
}
