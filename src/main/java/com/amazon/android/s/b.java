package com.amazon.android.s;

/**
 * Listener for the resume event.
 */
final class b implements com.amazon.android.f.c {
    /** The outer pipeline. */
    final a a_3;

    /**
     * Constructor.
     * @param owner The outer pipeline.
     */
    b(a owner) {
        this.a_3 = owner;
    }

    @Override
    public com.amazon.android.f.b a() {
        // This listener subscribes only to the RESUME event type.
        return com.amazon.android.b.b.RESUME;
    }

    @Override
    public void a(com.amazon.android.f.a event) {
        // Every resume is forwarded to the owning pipeline; the event object itself is not read.
        a.access$1000(this.a_3);
    }

    @Override
    public com.amazon.android.f.d b() {
        return com.amazon.android.f.d.MIDDLE;
    }

    @Override
    public String toString() {
        return "ForegroundTaskPipeline:onResume listener";
    }
}
