package com.amazon.android.s;

/**
 * Post a task to the UI thread.
 */
final class c implements com.amazon.android.p.a {
    /** The outer pipeline. */
    final a b;

    /** The future. */
    final com.amazon.android.p.a a_3;

    /**
     * Constructor.
     * @param owner The outer pipeline.
     * @param future The future.
     */
    c(a owner, com.amazon.android.p.a future) {
        this.b = owner;
        this.a_3 = future;
    }

    @Override
    public void a() {
        // When run, this hands the wrapped future back to the owning pipeline. toString
        // dereferences it, so it must not be null.
        a.access$1100(this.b, this.a_3);
    }

    @Override
    public String toString() {
        return "Future:PostToUITask: " + this.a_3.toString();
    }
}
