/*
 * Drives one pipeline through its event list: a resume then a pause leave it in the background, a
 * task is added from a second thread, and it must not run until a later RESUME, and then on the
 * main looper's thread.
 */
package com.amazon.android.s;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.android.f.e;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    @Test
    public void aTaskAddedWhilePausedRunsOnlyAfterTheNextResumeOnTheUiThread() throws InterruptedException {
        e events = new e();
        final a pipeline = new a(events);
        com.amazon.android.f.a resume = new com.amazon.android.f.a(com.amazon.android.b.b.RESUME);
        // Resume then pause, so the flag has been set and cleared before the task arrives.
        events.a(resume);
        pipeline.a();

        final List<Thread> ran = new ArrayList<Thread>();
        // Adding from a non-UI thread shows that the task still ends up on the main thread.
        Thread adder = new Thread() {
            public void run() {
                pipeline.a(new com.amazon.android.p.a() {
                    public void a() {
                        ran.add(Thread.currentThread());
                    }
                });
            }
        };
        adder.start();
        adder.join();
        // Running the posted work while paused moves the task into the kept list without running
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.isEmpty());

        // The second resume re-posts the kept task, and idling runs it exactly once.
        events.a(resume);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran.size());
        assertSame(Looper.getMainLooper().getThread(), ran.get(0));
    }
}
