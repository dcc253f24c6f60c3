package com.amazon.android.f;

/**
 * An event type.
 */
public interface b {
}
