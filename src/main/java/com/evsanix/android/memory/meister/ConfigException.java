/*
 * Checked throwable that carries only a message; it extends Throwable directly, not Exception.
 */
package com.evsanix.android.memory.meister;

public class ConfigException extends Throwable {
    public ConfigException(String msg){
        super(msg);
    }
}
