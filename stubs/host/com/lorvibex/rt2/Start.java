package com.lorvibex.rt2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, under Robolectric as the Android host: `mvn -q test -Dtest=Start`. It starts rt2 with
 * librt2's stand-in, lets a few frames run, prints what reached the engine and the licence dialog,
 * then presses the dialog's button.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws InterruptedException {
		ShadowLog.stream = System.out;
		Host host = Host.start( 800, 480 );
		Thread.sleep( 200 );
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ShadowAlertDialog shown = shadowOf( dialog );
		System.out.println( "dialog: " + shown.getTitle() + ": " + shown.getMessage() );
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		Host.idle();
		System.out.println( "rt2 finishing after the button: " + host.activity.isFinishing() );
		host.close();
	}
}
