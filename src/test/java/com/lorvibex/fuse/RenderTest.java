package com.lorvibex.fuse;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lorvibex.rt2.Host;
import com.lorvibex.rt2.ShadowDisplaySurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The surface, render loop, input, EGL and software display, as the system and the engine drive them. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {
	// The view measures 320x414 here, so this surface gives a touch scale of 2.
	private final Host host = Host.start( 640, 828 );
	private final MainTask task = host.mainTask();

	// The stand-in GPU driver.
	private final EGL10 egl = (EGL10) EGLContext.getEGL();

	/**
	 * Closing the host comes first, then setConfigs(null) resets the driver's configs so a test
	 * that set its own does not affect the next.
	 */
	@After
	public void close() throws Exception {
		host.close();
		driver( "setConfigs", (Object) null );
	}

	/**
	 * Every public method with that name is invoked, overloads included; a hook the driver lacks
	 * is silently skipped.
	 */
	private void driver( String hook, Object... args ) throws Exception {
		for ( java.lang.reflect.Method method : egl.getClass().getMethods() )
			if ( method.getName().equals( hook ) )
				method.invoke( egl, args );
	}

	/** An attribute of the current context: its config's, or its client version (0x3098). */
	private int current( int attribute ) {
		// eglQueryContext writes the answer into the one-element array.
		int[] value = new int[1];
		egl.eglQueryContext( egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY ), egl.eglGetCurrentContext(), attribute, value );
		return value[0];
	}

	@Test
	public void theSurfaceCreatesTheEngineAndPauseAndResumeReachIt() throws Exception {
		Fuse a = host.activity;
		// The resize reports the surface's 640x828, not the view's size.
		assertEquals( "FuseOnResize 640 828", Host.waitFor( "FuseOnResize" ) );
		assertEquals( "FuseOnCreate " + a + " " + a.getPackageCodePath() + " " + a.getFilesDir().getAbsolutePath() + "/ "
				+ Build.MODEL + " " + Build.VERSION.SDK + " Android 640 828", Host.waitFor( "FuseOnCreate" ) );
		// In the later keyboard step the third field becomes 1 once the hard keyboard shows.
		assertEquals( "MainTask.FuseOnEvent 45 0 0 0", Host.waitFor( "MainTask.FuseOnEvent" ) );
		// A current surface is needed here so the pause can be seen to release it.
		task.CreateEGL( null );

		host.controller.pause();
		assertEquals( "FuseOnPause 1", Host.waitFor( "FuseOnPause" ) );
		// The render thread releases the surface on its own time, so this polls instead of
		// checking once.
		Host.until( "releases EGL's surface", () -> egl.eglGetCurrentSurface( EGL10.EGL_DRAW ) == EGL10.EGL_NO_SURFACE );

		// Resuming without window focus leaves the render thread paused; only regaining focus
		// resumes the engine and makes a surface current again.
		host.controller.windowFocusChanged( false );
		host.controller.resume();
		assertTrue( task.mThread.mPaused );
		host.controller.windowFocusChanged( true );
		Host.waitFor( "FuseOnResume" );
		assertNotSame( EGL10.EGL_NO_SURFACE, egl.eglGetCurrentSurface( EGL10.EGL_DRAW ) );

		host.close();
		// Closing the host ends the render thread.
		assertFalse( task.mThread.isAlive() );
	}

	@Test
	public void theEnginesQuitEndsTheRenderThreadAndFinishesTheActivity() throws InterruptedException {
		// Back is consumed and makes the engine quit, which ends the render thread and finishes
		// the activity.
		assertTrue( host.surface.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) ) );
		task.mThread.join( 5000 );
		assertFalse( task.mThread.isAlive() );
		assertTrue( host.activity.isFinishing() );
	}

	@Test
	public void keysTouchTrackballAndKeyboardReachTheEngine() throws Exception {
		// KEYCODE_A is 29, so down and up log as "29 1" and "29 0"; the unknown key built with
		// scan code 123 reaches the engine as 123, and sendKeyEvent(30, false) as "30 0".
		assertTrue( host.surface.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A ) ) );
		assertTrue( host.surface.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A ) ) );
		host.surface.dispatchKeyEvent( new KeyEvent( 0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 123 ) );
		task.sendKeyEvent( 30, false );
		assertEquals( "FuseOnInput 29 1", Host.waitFor( "FuseOnInput 29 1" ) );
		Host.waitFor( "FuseOnInput 29 0" );
		Host.waitFor( "FuseOnInput 123 1" );
		Host.waitFor( "FuseOnInput 30 0" );

		// Volume keys go on to the system only while audio is started.
		KeyEvent volume = new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP );
		// The volume key is consumed until audio starts; after AudioStart the surface returns
		// false and the key goes to the system.
		assertTrue( host.surface.dispatchKeyEvent( volume ) );
		FuseAudio audio = Host.field( task, "mAudio" );
		audio.AudioCreate( 22050, 2, 16, 0 );
		audio.AudioStart();
		assertFalse( host.surface.dispatchKeyEvent( volume ) );

		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10; at[0].y = 20; at[1].x = 30; at[1].y = 40;
		// With a touch scale of 2, (10,20) logs as 20 40 and (30,40) as 60 80, and each code is
		// the action plus the pointer id shifted left 16 bits: pointer-down for id 1 is 5 + 65536
		// = 65541.
		host.surface.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0 ) );
		host.surface.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0 ) );
		host.surface.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0 ) );
		host.surface.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0 ) );
		// Of three fingers the first lifted: the second's up comes at index 0 and names its id, 1.
		ids[0].id = 1;
		ids[1].id = 2;
		// The pointer-up now sits at index 0 but names id 1, so it logs 6 + 65536 = 65542 with
		// index 0's coordinates, 20 40.
		host.surface.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_POINTER_UP, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0 ) );
		host.surface.dispatchTrackballEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_MOVE, 0.5f, -0.25f, 0 ) );
		String[] touches = { "FuseOnTouch 0 20 40 1", "FuseOnTouch 65541 60 80 1", "FuseOnTouch 2 20 40 1", "FuseOnTouch 65538 60 80 1",
				"FuseOnTouch 65542 60 80 1", "FuseOnTouch 65542 20 40 1" };
		// The trackball's 0.5 and -0.25 log as 32768 and -16384, each times 65536.
		Host.waitFor( "MainTask.FuseOnEvent 41 32768 -16384 5" );
		int next = 0;
		// Entries are matched in order with others allowed between, so the touches must reach the
		// engine in the order sent.
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( Host.ENGINE ) )
			if ( next < touches.length && item.msg.equals( touches[next] ) )
				next++;
		assertEquals( touches.length, next );

		ShadowLog.clear();
		Configuration keyboard = new Configuration( host.activity.getResources().getConfiguration() );
		keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		// The same configuration twice gives one event: with the log cleared just before, one
		// entry shows the repeat is dropped.
		host.controller.configurationChange( keyboard );
		host.controller.configurationChange( keyboard );
		assertEquals( "MainTask.FuseOnEvent 45 0 1 0", Host.waitFor( "MainTask.FuseOnEvent" ) );
		assertEquals( 1, ShadowLog.getLogsForTag( Host.ENGINE ).size() );
	}

	@Test
	public void eglPicksAConfigByItsRulesAndSwapsUntilTheContextIsLost() throws Exception {
		// The engine's list first; its max pbuffer pair is dropped, and the config id after it still applies.
		int[] setup = { EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_MAX_PBUFFER_WIDTH, 1024, EGL10.EGL_CONFIG_ID, 2, EGL10.EGL_NONE };
		// Renderable type 4 is the OpenGL ES 2 bit, so the context is made with client version 2.
		assertTrue( task.CreateEGL( setup ) );
		assertEquals( 2, current( EGL10.EGL_CONFIG_ID ) );
		assertEquals( 2, current( 0x3098 ) );

		// Without a list: depth, no alpha, no sample buffers, not slow, and not native renderable before one that is.
		task.CreateEGL( null );
		// With the driver's default configs and no list, config 3 wins, and the context gets
		// client version 1.
		assertEquals( 3, current( EGL10.EGL_CONFIG_ID ) );
		assertEquals( 1, current( 0x3098 ) );
		assertNotSame( EGL10.EGL_NO_SURFACE, egl.eglGetCurrentSurface( EGL10.EGL_DRAW ) );

		// No config passes the rules: RGB 5-6-5 with 16-bit depth.
		driver( "setConfigs", (Object) new int[][] {
				{ EGL10.EGL_CONFIG_ID, 5, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8 },
				{ EGL10.EGL_CONFIG_ID, 6, EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_ALPHA_SIZE, 1,
						EGL10.EGL_DEPTH_SIZE, 16 } } );
		task.CreateEGL( null );
		// Config 6 is chosen although it has alpha size 1, while config 5 has no 16-bit depth, so
		// the fallback matches on the 5-6-5 colour and depth sizes alone.
		assertEquals( 6, current( EGL10.EGL_CONFIG_ID ) );

		// A swap succeeds while the context lives; once it is lost the swap fails and the render
		// thread ends.
		assertTrue( task.onUpdateDisplay() );
		driver( "loseContext" );
		assertFalse( task.onUpdateDisplay() );
		task.mThread.join( 5000 );
		assertFalse( task.mThread.isAlive() );
	}

	@Test
	public void theSoftwareDisplayTakesTheFixedSizeAndLocksACanvasOfIt() {
		ShadowDisplaySurfaceView.Holder holder = (ShadowDisplaySurfaceView.Holder) host.surface.getHolder();
		// setDispParams takes effect through the UI thread, so the looper is idled before the
		// holder is read.
		task.setDispParams( 640, 828 );
		Host.idle();
		assertEquals( 640, holder.fixedWidth );
		assertEquals( 828, holder.fixedHeight );
		Canvas canvas = task.displayLockCanvas();
		assertEquals( 640, canvas.getWidth() );
		task.displayUnlockCanvas();
		// Each unlock posts the canvas once.
		assertEquals( 1, holder.posted );

		// From the layout the canvas is the view's 320, not the surface's 640: it goes back at once.
		task.setDispParams( 0, 828 );
		Host.idle();
		assertEquals( 0, holder.fixedWidth );
		// Null comes back, and the posted count reaching 2 shows the unusable canvas was still
		// posted.
		assertNull( task.displayLockCanvas() );
		assertEquals( 2, holder.posted );
	}
}
