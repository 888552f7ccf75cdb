/*
 * Keeps one shared partial wake lock, which keeps the CPU running while the screen may turn off.
 * acquireWakeLock creates the lock lazily and acquires it only when it is not already held.
 * releaseWakeLock releases it if held and clears the reference, so the next acquire builds a new
 * lock.
 */
package com.evsanix.android.memory.meister;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {
	static PowerManager.WakeLock wakeLock = null ;

	public static void releaseWakeLock(){
		if(wakeLock != null && wakeLock.isHeld() ){ 
            wakeLock.release(); 
		} 	
		wakeLock = null;
	}

	public static void acquireWakeLock(Context context){
 		if ( wakeLock == null ) {
			 wakeLock = ((PowerManager) context.getSystemService( Context.POWER_SERVICE )).newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "My private Lock" );
			
		} 
		if ( ! wakeLock.isHeld() ) {
			 
            wakeLock.acquire();
        }
	}
	
	 
 
}
