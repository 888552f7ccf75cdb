package com.evsanix.android.memory.meister.view;

/**
 * Implemented by views whose size can be made changeable or fixed.
 */
public interface SizeChangeable {
    /**
     * True makes the view's size changeable; false fixes it.
     */
    public void setSizeChangeable(boolean flag);
}
