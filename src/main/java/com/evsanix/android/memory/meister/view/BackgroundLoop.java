/*
 * Runs a tick loop on its own thread that calls onTick on each registered LifecycleListener every
 * 40 ms, until stopLoop is called or the thread is interrupted. Listeners get onInit with the 40
 * ms frame delay before ticking starts and onStop afterwards, and then the list is cleared;
 * LoopCallbacks are told when the loop starts and stops. The listener list is locked during each
 * tick, on registration and at teardown, so addListener waits while a tick is running.
 */
package com.evsanix.android.memory.meister.view;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BackgroundLoop extends Thread {

    List<LoopCallback> callbacks;
    List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();
    /**
     * volatile because stopLoop and setPaused are called from other threads while run polls these
     * flags.
     */
    volatile boolean stopped;
    volatile boolean paused;

    /**
     * Null varargs are accepted; listeners given here are initialised when run begins.
     */
    public BackgroundLoop(LifecycleListener ...listeners) {
        if (listeners != null) {
            for (LifecycleListener animation : listeners) {
                this.listeners.add(animation);
            }
        }
    }

    public void stopLoop(){
        stopped = true;
    }


    /**
     * run calls initListeners only once, at start, so a listener added later gets no onInit from
     * run.
     */
    public void addListener(LifecycleListener listener) {
        synchronized (this.listeners){
            this.listeners.add(listener);
        }
    }

    /**
     * Not locked; run reads callbacks only when the loop starts and when it stops.
     */
    public void addCallback(LoopCallback callback) {
        if (callbacks == null ) {
            callbacks = new ArrayList<>();
        }
        callbacks.add(callback);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        Log.i("BackgroundLifecycle", "paused = "+paused);
    }

    public void initListeners() {
        Log.i("BackgroundLifecycle", "initialised ");
        synchronized (this.listeners) {
            for (LifecycleListener animation : listeners) {
                animation.onInit(40, this);
            }
        }
    }

    @Override
    public void run() {
        // Flags are reset here, so a stopLoop or setPaused(true) issued before the thread begins
        // running is discarded.
        stopped = false;
        paused = false;
        initListeners();
        Log.i("BackgroundLifecycle", "started ");
        if (callbacks != null){
            for (LoopCallback callback : callbacks) {
                callback.onLoopStarted(this);
            }
        }
        while (!stopped) {
            try {
                // Sleeps first, so the first tick comes about 40 ms after start; while paused the
                // loop keeps sleeping but skips onTick.
                Thread.sleep(40);
                synchronized (this.listeners){
                    if (!paused) {
                        for (LifecycleListener animation : listeners) {
                            animation.onTick();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Interruption ends the loop, and the normal teardown below still runs.
                stopped = true;
            }
        }
        synchronized (this.listeners) {
            for (LifecycleListener animation : listeners) {
                animation.onStop();
            }
            listeners.clear();
        }
        if (callbacks != null){
            for (LoopCallback callback : callbacks) {
                callback.onLoopStopped(this);
            }
            callbacks.clear();
        }
        Log.i("BackgroundLifecycle", "stopped ");
    }

    public static interface LoopCallback {
        void onLoopStopped(BackgroundLoop thread);
        void onLoopStarted(BackgroundLoop thread);
    }

    public static interface LifecycleListener {
        void onStop();
        void onInit(int frameDelay, BackgroundLoop thread);
        void onTick();
    }

    /**
     * No-op base class for listeners that need only some of the callbacks.
     */
    public static class EmptyLifecycleListener implements LifecycleListener {
        @Override
        public void onStop() {
        }
        @Override
        public void onInit(int frameDelay, BackgroundLoop thread) {
        }
        @Override
        public void onTick() {
        }
    }
}
