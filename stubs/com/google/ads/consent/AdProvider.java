// Stand-in for the Consent SDK's AdProvider: an ad technology provider's name and privacy policy.
package com.google.ads.consent;

public class AdProvider {

    private final String name;
    private final String privacyPolicyUrl;

    AdProvider(String name, String privacyPolicyUrl) {
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    /** The provider's name. */
    public String b() {
        return name;
    }

    /** The provider's privacy policy address. */
    public String c() {
        return privacyPolicyUrl;
    }
}
