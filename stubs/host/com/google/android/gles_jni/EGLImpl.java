package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in GPU driver for EGL10, which has no driver under Robolectric. Robolectric loads
 * javax.microedition.khronos outside its sandbox, so EGLContext.getEGL() makes its EGLImpl from
 * the plain test class path, where no shadow reaches: this class stands there before the
 * platform's. It holds a few configs with their attributes, chooses among them, and keeps the
 * contexts, the window surfaces and what is current. It draws nothing.
 */
public class EGLImpl implements EGL10 {
	static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	/** The driver's configs, each a list of attribute and value pairs. */
	static final int[][] CONFIGS = {
		{ EGL_CONFIG_ID, 1, EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8, EGL_DEPTH_SIZE, 24, EGL_RENDERABLE_TYPE, 5 },
		{ EGL_CONFIG_ID, 2, EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5, EGL_DEPTH_SIZE, 16, EGL_NATIVE_RENDERABLE, 1, EGL_RENDERABLE_TYPE, 5 },
		{ EGL_CONFIG_ID, 3, EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5, EGL_DEPTH_SIZE, 16, EGL_RENDERABLE_TYPE, 5 },
		{ EGL_CONFIG_ID, 4, EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_DEPTH_SIZE, 24, EGL_CONFIG_CAVEAT, EGL_SLOW_CONFIG, EGL_RENDERABLE_TYPE, 1 },
	};

	static final class Config extends EGLConfig {
		final int[] attributes;

		Config( int[] attributes ) {
			this.attributes = attributes;
		}

		int get( int attribute ) {
			for ( int i = 0; i < attributes.length; i += 2 )
				if ( attributes[i] == attribute )
					return attributes[i + 1];
			return attribute == EGL_CONFIG_CAVEAT ? EGL_NONE : 0;
		}

		/** The renderable type matches as a mask, the config id exactly, the rest at least. */
		boolean matches( int[] list ) {
			// EGL matches the caveat and native renderable exactly and the surface type as a mask,
			// but here every attribute except these two matches as a minimum, and EGL_DONT_CARE
			// gets no special meaning.
			for ( int i = 0; list != null && list[i] != EGL_NONE; i += 2 ) {
				int attribute = list[i], wanted = list[i + 1], value = get( attribute );
				if ( attribute == EGL_RENDERABLE_TYPE ) {
					if ( ( value & wanted ) != wanted )
						return false;
				} else if ( attribute == EGL_CONFIG_ID ) {
					if ( value != wanted )
						return false;
				} else if ( value < wanted )
					return false;
			}
			return true;
		}
	}

	static final class Context extends EGLContext {
		final Config config;
		final int clientVersion;

		Context( Config config, int clientVersion ) {
			this.config = config;
			this.clientVersion = clientVersion;
		}

		@Override
		public GL getGL() {
			// The platform's context returns a GL object here; this one returns null.
			return null;
		}
	}

	private final EGLDisplay display = new EGLDisplay() {};
	private volatile Config[] configs = configs( CONFIGS );
	private volatile EGLContext context = EGL_NO_CONTEXT;
	private volatile EGLSurface surface = EGL_NO_SURFACE;
	private volatile boolean lost;
	private volatile int error = EGL_SUCCESS;

	private static Config[] configs( int[][] attributes ) {
		Config[] result = new Config[attributes.length];
		for ( int i = 0; i < attributes.length; i++ )
			result[i] = new Config( attributes[i] );
		return result;
	}

	/** For tests: other configs, or the driver's own with null. */
	public void setConfigs( int[][] attributes ) {
		configs = configs( attributes != null ? attributes : CONFIGS );
	}

	/** For tests: the context is lost, as after a power event; the next swap reports it. */
	public void loseContext() {
		lost = true;
	}

	public EGLDisplay eglGetDisplay( Object nativeDisplay ) {
		return display;
	}

	public boolean eglInitialize( EGLDisplay display, int[] version ) {
		version[0] = 1;
		version[1] = 4;
		return true;
	}

	public boolean eglChooseConfig( EGLDisplay display, int[] list, EGLConfig[] out, int size, int[] count ) {
		int n = 0;
		// Matching configs come back in table order, whereas EGL sorts them by caveat and colour
		// depth, among other things.
		for ( Config config : configs ) {
			if ( !config.matches( list ) )
				continue;
			if ( out != null ) {
				if ( n == size )
					break;
				out[n] = config;
			}
			n++;
		}
		count[0] = n;
		return true;
	}

	public boolean eglGetConfigAttrib( EGLDisplay display, EGLConfig config, int attribute, int[] value ) {
		value[0] = ((Config) config).get( attribute );
		return true;
	}

	public EGLContext eglCreateContext( EGLDisplay display, EGLConfig config, EGLContext share, int[] list ) {
		int version = 1;
		for ( int i = 0; list != null && list[i] != EGL_NONE; i += 2 )
			if ( list[i] == EGL_CONTEXT_CLIENT_VERSION )
				version = list[i + 1];
		lost = false;
		return new Context( (Config) config, version );
	}

	public boolean eglQueryContext( EGLDisplay display, EGLContext context, int attribute, int[] value ) {
		Context c = (Context) context;
		value[0] = attribute == EGL_CONTEXT_CLIENT_VERSION ? c.clientVersion : c.config.get( attribute );
		return true;
	}

	public EGLSurface eglCreateWindowSurface( EGLDisplay display, EGLConfig config, Object window, int[] list ) {
		return new EGLSurface() {};
	}

	/**
	 * EGL keeps the current context and surface per thread, but here there is one pair per object,
	 * and eglGetCurrentSurface returns the draw surface whatever readdraw asks for.
	 */
	public boolean eglMakeCurrent( EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context ) {
		this.surface = draw;
		this.context = context;
		return true;
	}

	public EGLContext eglGetCurrentContext() {
		return context;
	}

	public EGLSurface eglGetCurrentSurface( int readdraw ) {
		return surface;
	}

	public boolean eglSwapBuffers( EGLDisplay display, EGLSurface surface ) {
		if ( lost ) {
			error = EGL11.EGL_CONTEXT_LOST;
			return false;
		}
		return true;
	}

	public int eglGetError() {
		int e = error;
		error = EGL_SUCCESS;
		return e;
	}

	/**
	 * Destroying and terminating release nothing and always succeed.
	 */
	public boolean eglDestroySurface( EGLDisplay display, EGLSurface surface ) {
		return true;
	}

	public boolean eglDestroyContext( EGLDisplay display, EGLContext context ) {
		return true;
	}

	public boolean eglTerminate( EGLDisplay display ) {
		return true;
	}

	// Not called by the game.

	public boolean eglCopyBuffers( EGLDisplay display, EGLSurface surface, Object pixmap ) {
		// The platform implements these methods; here they throw.
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglCreatePbufferSurface( EGLDisplay display, EGLConfig config, int[] list ) {
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglCreatePixmapSurface( EGLDisplay display, EGLConfig config, Object pixmap, int[] list ) {
		throw new UnsupportedOperationException();
	}

	public boolean eglGetConfigs( EGLDisplay display, EGLConfig[] out, int size, int[] count ) {
		throw new UnsupportedOperationException();
	}

	public EGLDisplay eglGetCurrentDisplay() {
		throw new UnsupportedOperationException();
	}

	public String eglQueryString( EGLDisplay display, int name ) {
		throw new UnsupportedOperationException();
	}

	public boolean eglQuerySurface( EGLDisplay display, EGLSurface surface, int attribute, int[] value ) {
		throw new UnsupportedOperationException();
	}

	public boolean eglReleaseThread() {
		throw new UnsupportedOperationException();
	}

	public boolean eglWaitGL() {
		throw new UnsupportedOperationException();
	}

	public boolean eglWaitNative( int engine, Object bindTarget ) {
		throw new UnsupportedOperationException();
	}
}
