/*
 * Checks the host's start-up: the engine is initialised and created at the requested size, the
 * not-licensed dialog that Kiwi shows finishes the activity when closed, and an engine that fails
 * to create ends its render thread and finishes the activity.
 */
package com.lorvibex.rt2;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startReachesTheEngineAndTheLicenceDialogFinishesIt() {
		Host host = Host.start( 320, 480 );
		// The engine is initialised with the MainTask class and created at the host's 320x480.
		assertTrue( Host.waitFor( "FuseOnInit" ).startsWith( "FuseOnInit com.lorvibex.fuse.MainTask" ) );
		assertTrue( Host.waitFor( "FuseOnCreate" ).endsWith( " Android 320 480" ) );

		// The latest dialog is Kiwi's licence dialog, shown once the activity resumed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );
		((AlertDialog) dialog).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		// Idling lets the finish requested by Close take effect.
		Host.idle();
		assertTrue( host.activity.isFinishing() );
		host.close();
	}

	@Test
	public void aFailedEngineCreationEndsTheRenderThread() throws Exception {
		// A file in place of the data folder: the engine can't open its save file there.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Replacing the files folder with a plain file must happen before start, since the engine
		// opens its save file during creation.
		assertTrue( files.delete() && files.createNewFile() );
		Host host = Host.start( 320, 480 );
		Thread thread = Host.field( host.mainTask(), "mThread" );
		thread.join( 5000 );
		// The render thread ends within five seconds, and the activity finishes.
		assertFalse( thread.isAlive() );
		assertTrue( host.activity.isFinishing() );
		host.close();
	}
}
