/*
 * Runs tasks from any thread on the UI thread, and only while the foreground flag c is set; a task
 * that comes due while c is clear is kept in b. A RESUME event on the activity's list reaches the
 * listener registered in the constructor, after which access$1000 sets c and re-posts the kept
 * tasks, and a() clears c on pause.
 */
package com.amazon.android.s;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The foreground task pipeline of one activity. Its tasks run on the UI thread, and only while
 * the activity is in the foreground; a task that comes earlier is kept until the next resume.
 */
public final class a {
    /** Posts to the UI thread. */
    private final Handler a = new Handler(Looper.getMainLooper());

    /** The tasks kept while the activity was not in the foreground. */
    private final List<com.amazon.android.p.a> b = new ArrayList<com.amazon.android.p.a>();

    /** Whether the activity is in the foreground. */
    private boolean c;

    /**
     * Constructor.
     * @param events The events of the activity.
     */
    public a(com.amazon.android.f.e events) {
        // Without this registration a resume would never set c, and every task would stay kept.
        events.a(new b(this));
    }

    /**
     * Adds a task.
     * @param task The task.
     */
    public void a(com.amazon.android.p.a task) {
        final c post = new c(this, task);
        // The foreground check waits until the main looper runs this, so the adding thread and the
        // flag at add time do not matter.
        this.a.post(new Runnable() {
            public void run() {
                post.a();
            }
        });
    }

    /**
     * The activity left the foreground.
     */
    public void a() {
        this.c = false;
    }

    /**
     * The activity resumed: the kept tasks are posted again.
     * @param pipeline The pipeline.
     */
    static void access$1000(a pipeline) {
        pipeline.c = true;
        // Copying and clearing first leaves b empty for tasks kept again: each re-posted task
        // checks c anew when it runs, so a pause before then puts it back in b.
        List<com.amazon.android.p.a> kept = new ArrayList<com.amazon.android.p.a>(pipeline.b);
        pipeline.b.clear();
        for (com.amazon.android.p.a task : kept) {
            pipeline.a(task);
        }
    }

    /**
     * Runs a task on the UI thread if the activity is in the foreground, else keeps it.
     * @param pipeline The pipeline.
     * @param task The task.
     */
    static void access$1100(a pipeline, com.amazon.android.p.a task) {
        // Kept tasks run in the order they were kept, since they are re-posted in list order and
        // the looper runs posts in order.
        if (pipeline.c) {
            task.a();
        } else {
            pipeline.b.add(task);
        }
    }
}
