package com.evsanix.android.memory.meister.decoding;

/**
 * IdConfig keeps its ids as encoded fragments and no key ships with the code, so nothing is
 * decoded here: the fragments are handed back joined, still encoded, as an opaque id.
 */
public class KeyedDecoder {

    public static String decode(String[] fragments) {
        StringBuilder joined = new StringBuilder();
        for (String fragment : fragments) {
            joined.append(fragment);
        }
        return joined.toString();
    }
}
