/*
 * Connects an activity's lifecycle callbacks to a per-activity event list (f.e) and task pipeline
 * (s.a), both made in onCreate and held in two maps keyed by the activity until onDestroy.
 * onResume sends a RESUME event that puts the pipeline in the foreground, and onPause or onStop
 * takes it out; pipeline tasks run only in between. The licence check is one such task, and it
 * shows Kiwi's dialog, built by onCreateDialog, whose only button finishes the activity.
 */
package com.amazon.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity hooks of the DRM library: each activity gets a foreground task pipeline, which
 * may run the licence check.
 */
public final class Kiwi {
    /** The id of Kiwi's own dialog. */
    private static final int a = 0x4b495749;

    /** The events of each activity. */
    private static final Map<Activity, com.amazon.android.f.e> b = new HashMap<Activity, com.amazon.android.f.e>();

    /** The pipeline of each activity. */
    private static final Map<Activity, com.amazon.android.s.a> c = new HashMap<Activity, com.amazon.android.s.a>();

    private Kiwi() {
    }

    public static void onCreate(final Activity activity, boolean checkLicense) {
        com.amazon.android.f.e events = new com.amazon.android.f.e();
        com.amazon.android.s.a pipeline = new com.amazon.android.s.a(events);
        // Both maps keep the activity reachable until onDestroy removes it, so every onCreate
        // needs a matching onDestroy.
        b.put(activity, events);
        c.put(activity, pipeline);
        if (checkLicense) {
            // The task is posted now but runs on the UI thread only once the pipeline is in the
            // foreground, so showDialog is only called on a resumed activity.
            pipeline.a(new com.amazon.android.p.a() {
                public void a() {
                    if (!LicenseService.isLicensed(activity)) {
                        activity.showDialog(a);
                    }
                }
            });
        }
    }

    public static void onStart(Activity activity) {
        // The activity is not in the foreground before onResume.
    }

    public static void onResume(Activity activity) {
        com.amazon.android.f.e events = b.get(activity);
        if (events != null) {
            // Without an earlier onCreate, or after onDestroy, there is no entry and the resume is
            // dropped.
            events.a(new com.amazon.android.f.a(com.amazon.android.b.b.RESUME));
        }
    }

    public static void onPause(Activity activity) {
        com.amazon.android.s.a pipeline = c.get(activity);
        if (pipeline != null) {
            // Tasks that come due after this are kept until the next resume.
            pipeline.a();
        }
    }

    public static void onStop(Activity activity) {
        // Stopping counts as pausing; only onResume brings the pipeline back to the foreground.
        onPause(activity);
    }

    public static void onDestroy(Activity activity) {
        b.remove(activity);
        c.remove(activity);
    }

    /**
     * @return Kiwi's dialog for its own id, else null.
     */
    public static Dialog onCreateDialog(final Activity activity, int id) {
        // Other ids give null, so the activity builds its own dialogs for them.
        if (id != a) {
            return null;
        }
        // Back cannot dismiss it, so Close, which finishes the activity, is the only way out.
        return new AlertDialog.Builder(activity)
                .setTitle("Not licensed")
                .setMessage("This application is not licensed for use on this device.")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .create();
    }

    /**
     * @return True only for a request that Kiwi started; it starts none.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
