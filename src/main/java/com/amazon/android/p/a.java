package com.amazon.android.p;

/**
 * A task.
 */
public interface a {
    /**
     * Runs the task.
     */
    void a();
}
