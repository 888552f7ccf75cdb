// Stand-in for Nearby Connections' discovered endpoint info (obfuscated
// com.google.android.gms.nearby.a.h): a() service id, b() endpoint name.
package com.google.android.gms.nearby.a;

public class h {
    private final String serviceId;
    private final String endpointName;

    h(String serviceId, String endpointName) {
        this.serviceId = serviceId;
        this.endpointName = endpointName;
    }

    public String a() {
        return serviceId;
    }

    public String b() {
        return endpointName;
    }
}
