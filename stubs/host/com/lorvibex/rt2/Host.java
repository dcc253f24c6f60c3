package com.lorvibex.rt2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lorvibex.fuse.MainTask;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the system's part in running the game under Robolectric, no further than it must:
 * it starts the launcher activity rt2, creates and sizes the render surface through the surface's
 * holder callbacks, reads from the log what reached librt2's stand-in, and detaches the surface,
 * which ends the render thread.
 */
public final class Host {
	/** The tag under which librt2's stand-in logs each call. */
	public static final String ENGINE = "librt2";

	public final ActivityController<rt2> controller;
	public final rt2 activity;
	public final SurfaceView surface;

	private Host( int iWidth, int iHeight ) {
		controller = Robolectric.buildActivity( rt2.class ).setup();
		activity = controller.get();
		surface = (SurfaceView) content().getChildAt( 0 );
		// The system calls the callbacks registered on the holder, but here the view itself, which
		// must implement SurfaceHolder.Callback, gets surfaceCreated and one surfaceChanged,
		// always as RGB_565.
		SurfaceHolder.Callback callback = (SurfaceHolder.Callback) surface;
		callback.surfaceCreated( surface.getHolder() );
		callback.surfaceChanged( surface.getHolder(), PixelFormat.RGB_565, iWidth, iHeight );
	}

	/** Starts rt2 with a surface of the given size and waits for the engine's creation. */
	public static Host start( int iWidth, int iHeight ) {
		Host host = new Host( iWidth, iHeight );
		waitFor( "FuseOnCreate" );
		return host;
	}

	private ViewGroup content() {
		return (ViewGroup) activity.findViewById( android.R.id.content );
	}

	/** The first call that reached the engine starting with prefix, waiting up to 5 s for it. */
	public static String waitFor( final String prefix ) {
		final String[] found = new String[1];
		until( "reaches the engine: " + prefix, () -> {
			for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( ENGINE ) )
				if ( item.msg.startsWith( prefix ) ) {
					found[0] = item.msg;
					return true;
				}
			return false;
		} );
		return found[0];
	}

	/** Waits up to 5 s for the condition, running what is queued on the UI thread meanwhile. */
	public static void until( String what, BooleanSupplier condition ) {
		for ( int i = 0; i < 500; i++ ) {
			if ( condition.getAsBoolean() )
				return;
			idle();
			try {
				Thread.sleep( 10 );
			} catch ( InterruptedException e ) {
				Thread.currentThread().interrupt();
			}
		}
		fail( "never " + what );
	}

	/** The engine's MainTask, which it gets in FuseOnInit. */
	public MainTask mainTask() {
		return field( activity, "mMainTask" );
	}

	/** A private field of owner, as the engine reads it through JNI. */
	@SuppressWarnings( "unchecked" )
	public static <T> T field( Object owner, String name ) {
		for ( Class<?> c = owner.getClass(); c != null; c = c.getSuperclass() ) {
			try {
				Field field = c.getDeclaredField( name );
				field.setAccessible( true );
				return (T) field.get( owner );
			} catch ( NoSuchFieldException e ) {
				// look in the superclass
			} catch ( IllegalAccessException e ) {
				throw new AssertionError( e );
			}
		}
		throw new AssertionError( "no field " + name );
	}

	/** Runs what is queued on the UI thread. */
	public static void idle() {
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Detaches the render surface, which joins the render thread. */
	public void close() {
		// The system would report surfaceDestroyed to the holder's callbacks, but this calls no
		// callback itself.
		content().removeAllViews();
	}
}
