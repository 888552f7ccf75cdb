/*
 * Stores a trial period as a start time in epoch milliseconds plus a length in days, parsed from
 * and written as "start:days". isActive treats zero days as inactive and any length above
 * maxDays-10 as unlimited. Otherwise the trial is active while the current time lies after the
 * start and before start plus the length.
 */
package com.evsanix.android.memory.meister;

public class TrialLicense {
    
    public static int maxDays = 365 * 20;
    public static Character separator = ':';
    int days = 0;
    long startTime = 0;
    
    /**
     * Only the first string is parsed. No data, or an empty first string, leaves days at 0, which
     * makes the trial inactive; a value without a separator throws.
     */
    public TrialLicense(String... dataValues) {
        if (dataValues != null && dataValues.length != 0 && dataValues[0] != null && dataValues[0].length() != 0) {
            String data = dataValues[0];
            String[] items = data.split(separator+"");
            startTime = Long.valueOf(items[0]);
            days = Integer.valueOf(items[1]);
        }
    }

    public boolean isActive() {
        if (days == 0) { return false; }
        // values close to maxDays count as unlimited
        if (days > maxDays-10) { 
            return true;
        }
        long now = System.currentTimeMillis();
        if (startTime < now) {
            // The days are multiplied as a long, so long trials do not overflow int: 30 days is
            // 2592000000 ms.
            if (startTime+(days*24L*60*60*1000) > now) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasTimeRemaining() {
        long timeRemaining = getRemainingMillis();
        return  days < maxDays && timeRemaining > 0;
    }
    
    public long getRemainingMillis() {
        long now = System.currentTimeMillis();
        // Clamped at zero, so an expired trial reports 0 instead of a negative number.
        return Math.max(0, startTime+(days*24L*60*60*1000) - now);
    }

    public String toString() {
        return "" + startTime+separator+days;
    }
}
