/*
 * Keeps one activity's listeners and hands each event to every listener whose type is that
 * event's.
 */
package com.amazon.android.f;

import java.util.ArrayList;
import java.util.List;

/**
 * The event listeners of one activity.
 */
public final class e {
    /** The listeners, in the order they registered. */
    private final List<c> a = new ArrayList<c>();

    /**
     * Registers a listener.
     * @param listener The listener.
     */
    public void a(c listener) {
        this.a.add(listener);
    }

    /**
     * Hands an event to each listener of its type.
     * @param event The event.
     */
    public void a(a event) {
        // Iterating a copy lets a listener register another during dispatch; the new one misses
        // the current event.
        for (c listener : new ArrayList<c>(this.a)) {
            // Types are compared by identity, so enum constants match; a listener registered twice
            // gets the event twice.
            if (listener.a() == event.a()) {
                listener.a(event);
            }
        }
    }
}
