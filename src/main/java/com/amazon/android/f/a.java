/*
 * One event, whose type alone picks its listeners in e; it carries no other data.
 */
package com.amazon.android.f;

/**
 * An event: its type decides which listeners receive it.
 */
public final class a {
    /** The type. */
    private final b a;

    /**
     * Constructor.
     * @param type The type.
     */
    public a(b type) {
        this.a = type;
    }

    /**
     * @return The type.
     */
    public b a() {
        return this.a;
    }
}
