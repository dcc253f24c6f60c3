/*
 * Sets up EGL on the surface of a SurfaceHolder. createEgl initialises the default display and
 * picks a config, either from the caller's attribute list or, failing that, by scanning every
 * config. It then creates a context, ES 2 when the list asks for it, and calls ActivateEgl(true)
 * to build and bind a window surface. ActivateEgl(false) drops only the surface and keeps the
 * display and context, so a later activate can rebuild it. endEgl releases the surface, then the
 * context, then the display.
 */
package com.lorvibex.fuse;

import android.opengl.EGL14;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class FuseEgl {
	static final String LOG_TAG = "FuseEgl";
	static final boolean mDebug = false;
	
	private EGL10           mEgl; 
	private EGLDisplay      mEglDisplay;
	private EGLConfig       mEglConfig; 
	private EGLSurface      mEglSurface;
	private EGLContext      mEglContext;
	private SurfaceHolder	mSurfaceHolder;

	public FuseEgl(SurfaceHolder p) {
		mEgl = null;
		mEglConfig = null;
		mSurfaceHolder = p;
	}

	public void Activate(boolean bActivate) {
		ActivateEgl(bActivate);
	}

	void ActivateEgl(boolean bActivate) {
		// Before createEgl has run there is no EGL object, and both activate and deactivate do
		// nothing.
		if ( mEgl == null )
			return;
		
		if ( bActivate ) {
			// Any old surface is unbound and destroyed first, so activating again replaces it
			// instead of keeping two.
			if ( mEglSurface != null ) {
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			}
			
			mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceHolder, null);
			
			if ( !mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext) ) {
				Log.e(LOG_TAG, "eglMakeCurrent failed: ctx=" + mEglContext + "surf=" + mEglSurface);
				System.exit(1);								
			}
			
			System.gc();
			
		} else {
			if ( mEglSurface != null ) {
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				mEglSurface = null;
			}			
		}
	}

	public void create(int[] piSetup) {
		createEgl(piSetup);
	}

	boolean createEgl(int[] piSetup) {
		mEgl = (EGL10)EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		
		int[] version = new int[2];
		mEgl.eglInitialize(mEglDisplay, version);
		
		int[] num_config = new int[1];
		EGLConfig[] configs;
		
		int				index;
		int				bestMatch = -1;
		
		// With a null config array this call only counts the configs, and the count sets the size
		// of the array used below.
		mEgl.eglChooseConfig(mEglDisplay, null, null, 1, num_config);
		configs = new EGLConfig[num_config[0]];
		
		mEglConfig = null;
		
		int glContextVersion = 1;
		
		if ( piSetup != null ) {
			index = 0;
			// Reads the list as key/value pairs and changes the caller's array in place. The list
			// needs an EGL_NONE key at an even index, because nothing else ends the loop. ES 2 is
			// chosen only when the renderable value is exactly EGL_OPENGL_ES2_BIT.
			while ( true ) {
				if ( piSetup[index * 2] == EGL10.EGL_RENDERABLE_TYPE ) {
					// an OpenGL ES 2 renderable type selects an ES 2 context
					if ( piSetup[index * 2 + 1] == EGL14.EGL_OPENGL_ES2_BIT ) {
						glContextVersion = 2;
					}
				}
				
				// drop the max pbuffer width attribute
				if ( piSetup[index * 2] == EGL10.EGL_MAX_PBUFFER_WIDTH ) {
					// The pair becomes EGL_LEVEL 0, the default, and not EGL_NONE, at which
					// eglChooseConfig would stop before the pairs after this one.
					piSetup[index * 2] = EGL10.EGL_LEVEL;
					piSetup[index * 2 + 1] = 0;
				}
				
				// drop the max pbuffer height attribute
				else if ( piSetup[index * 2] == EGL10.EGL_MAX_PBUFFER_HEIGHT ) {
					piSetup[index * 2] = EGL10.EGL_LEVEL;
					piSetup[index * 2 + 1] = 0;
				}
				
				else if ( piSetup[index * 2] == EGL10.EGL_NONE ) {
					mEgl.eglChooseConfig(mEglDisplay, piSetup, configs, 1, num_config);
					
					if ( num_config[0] > 0 )
						mEglConfig = configs[0];
					
					break;
				}
				
				index++;
			}
		}
		
		if ( mEglConfig == null ) {
			mEgl.eglChooseConfig(mEglDisplay, null, configs, num_config[0], num_config);
			
			bestMatch = -1;
			index = 0;
			while ( index < num_config[0] ) {
				// version is reused here as scratch space for each attribute read. Configs with no
				// depth buffer, with alpha, with multisampling or marked slow are skipped.
				mEgl.eglGetConfigAttrib(mEglDisplay, configs[index], EGL10.EGL_DEPTH_SIZE, version);
				if ( version[0] == 0 ) {
					index++;
					continue;
				}

				mEgl.eglGetConfigAttrib(mEglDisplay, configs[index], EGL10.EGL_ALPHA_SIZE, version);
				if ( version[0] > 0 ) {
					index++;
					continue;
				}
				
				mEgl.eglGetConfigAttrib(mEglDisplay, configs[index], EGL10.EGL_SAMPLE_BUFFERS, version);
				if ( version[0] > 0 ) {
					index++;
					continue;
				}
				
				mEgl.eglGetConfigAttrib(mEglDisplay, configs[index], EGL10.EGL_CONFIG_CAVEAT, version);
				if ( version[0] == EGL10.EGL_SLOW_CONFIG ) {
					index++;
					continue;
				}

				// A config that passes the filters is remembered, but the scan carries on past one
				// that is natively renderable. So the first passing config with
				// EGL_NATIVE_RENDERABLE 0 wins, and otherwise the last passing config is used.
				bestMatch = index;
				
				mEgl.eglGetConfigAttrib(mEglDisplay, configs[index], EGL10.EGL_NATIVE_RENDERABLE, version);
				if ( version[0] != 0 ) {
					index++;
					continue;
				}
				
				break;
			}
						
			if ( bestMatch >= 0 ) {
				mEglConfig = configs[bestMatch];
			} else {
				// Last resort when no config passed: RGB 565 colour with a 16-bit depth buffer and
				// no alpha or stencil.
				int attrib_list2[] = new int[] { 
						EGL10.EGL_RED_SIZE, 5,
						EGL10.EGL_GREEN_SIZE, 6,
						EGL10.EGL_BLUE_SIZE, 5,
						EGL10.EGL_ALPHA_SIZE, 0,
						EGL10.EGL_DEPTH_SIZE, 16,
						EGL10.EGL_STENCIL_SIZE, 0,
		                EGL10.EGL_NONE};
				
				mEgl.eglChooseConfig(mEglDisplay, attrib_list2, configs, 1, num_config);
					
				if ( num_config[0] == 0 ) {
					Log.e(LOG_TAG, "eglChooseConfig failed");
					System.exit(1);
				} else {
					mEglConfig = configs[0];
					
				}
			}
		}
		
		mEglSurface = null;

		int[] contextAttribs = {
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL10.EGL_NONE
		};
		
		// The client version attribute is passed only for ES 2; otherwise a null list asks for the
		// default context.
		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, (glContextVersion == 2)?contextAttribs:null);
		if ( mEglContext == null ) {
			return false;
		}
		
		ActivateEgl(true);
		
		return true;
	}

	public void end() {
		endEgl();
	}

	void endEgl() {
		if ( mEgl != null ) {
			if( mEglSurface != null ) {
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				mEglSurface = null;
			}
			
			if ( mEglContext != null ) {
				mEgl.eglDestroyContext(mEglDisplay, mEglContext);
				mEglContext = null;
			}
			
			if ( mEglDisplay != null ) {
				mEgl.eglTerminate(mEglDisplay);
				mEglDisplay = null;
			}
		}
	}

	public boolean swap() {
		// Without a surface, as after ActivateEgl(false), there is nothing to present and true is
		// returned.
		if ( mEglSurface == null )
			return true;

		// The error is read right after the swap; a lost context returns false, and any other
		// result counts as success.
		mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
		
		if ( mEgl.eglGetError() == EGL11.EGL_CONTEXT_LOST ) {
			Log.e(LOG_TAG, "Error Contextlost");
			return false;   
		}
		
		return true;
	}
}
