// Stand-in for Google Play services' task (the type the Nearby Connections client calls return):
// completes once, and calls its success (c) or failure (b) listeners on the main looper.
package com.google.android.gms.d;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class e<TResult> {
    private final List<c<? super TResult>> successListeners = new ArrayList<>();
    private final List<b> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public e<TResult> a(c<? super TResult> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null) {
            deliver(listener, result);
        }
        return this;
    }

    public e<TResult> a(b listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) {
            deliver(listener, exception);
        }
        return this;
    }

    /** Completes the task with a result (used by the stand-in's client). */
    public void setResult(TResult value) {
        List<c<? super TResult>> listeners;
        synchronized (this) {
            complete = true;
            result = value;
            listeners = new ArrayList<>(successListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        for (c<? super TResult> listener : listeners) {
            deliver(listener, value);
        }
    }

    /** Fails the task (used by the stand-in's client). */
    public void setException(Exception value) {
        List<b> listeners;
        synchronized (this) {
            complete = true;
            exception = value;
            listeners = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        for (b listener : listeners) {
            deliver(listener, value);
        }
    }

    private void deliver(final c<? super TResult> listener, final TResult value) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(value));
    }

    private void deliver(final b listener, final Exception value) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(value));
    }
}
