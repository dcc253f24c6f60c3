/*
 * The event types Kiwi sends; only RESUME is used by onResume.
 */
package com.amazon.android.b;

/**
 * The activity events that Kiwi sends.
 */
public enum b implements com.amazon.android.f.b {
    RESUME
}
