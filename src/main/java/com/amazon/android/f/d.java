/*
 * The priorities a listener can report; e's dispatch never reads them.
 */
package com.amazon.android.f;

/**
 * A listener's priority.
 */
public enum d {
    MIDDLE
}
