package com.amazon.android.f;

/**
 * An event listener.
 */
public interface c {
    /**
     * @return The event type it listens to.
     */
    b a();

    /**
     * Handles an event of its type.
     * @param event The event.
     */
    void a(a event);

    /**
     * @return Its priority.
     */
    d b();
}
