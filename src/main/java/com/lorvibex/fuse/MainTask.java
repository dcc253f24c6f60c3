/*
 * Hosts a native engine on a SurfaceView. RenderSurface forwards keys, touch, trackball input and
 * surface changes to native calls, while RenderThread runs the engine's create, draw, pause and
 * resume cycle. Size, surface and pause flags are shared under a lock on the Activity, which is
 * also the monitor the render thread waits on. mLock keeps a resize and a draw from overlapping.
 * The constructor builds the surface, which starts the thread, then hands the sensor, utilities
 * and audio helpers to FuseOnInit.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainTask 
{
	/**
	 * Waits while paused or without a sized surface, creates the engine on its first start, then
	 * draws once per pass until FuseOnDraw returns 2 or an exit is requested.
	 */
	class RenderThread extends Thread 
	{
		static final String LOG_TAG = "FuseThread";
		static final boolean mDebug = false;

		/**
		 * True until the engine has been started or restarted. After any pause it is set again, so
		 * the next pass reactivates EGL and resumes.
		 */
		public boolean needStart = true;
		boolean mPaused = false;
		boolean mResume = false;
		boolean mFinishRequested = false;
		/**
		 * Input pauses (window focus) and display pauses are tracked separately, and the thread
		 * resumes only once both are cleared.
		 */
		boolean mPausedInput = false;
		boolean	mPausedDisplay = false;

		/**
		 * Reads MainTask.mSurfaceHolder at construction, so the holder must be set before the
		 * thread is created, as RenderSurface.init does.
		 */
		private FuseEgl mEgl = new FuseEgl( mSurfaceHolder );

		public RenderThread( Context context ) {
		}

		/**
		 * Called with the monitor held. For example, a paused thread or a 0x0 surface gives true,
		 * but a finish request overrides both.
		 */
		private boolean needToWait() 
		{
			if ( mFinishRequested )
				return false;

			if ( mPaused || !mHasSurface )
				return true;

			if ( mWidth <= 0 || mHeight <= 0 )
				return true;

			return false;
		}

		public boolean CreateEGL( int[] type )
		{
			if ( mEgl == null )
				return false;

			mEgl.create( type );
			return true;
		}
		
		public void guardedRun() throws InterruptedException 
		{
			while ( !mFinishRequested )
			{
				boolean bSurfaceChanged = false;
				int iWidth;
				int iHeight;

				synchronized ( mContext )
				{
					// A display pause (needStart true) sends 1 to native and deactivates EGL,
					// while an input pause sends 0 and leaves EGL active. Either way, the next
					// start goes through the restart block below.
					if ( mPaused )
					{
						FuseOnPause( needStart ? 1 : 0 );
						if ( needStart )
						{
							mEgl.Activate( false );
						}
						needStart = true;
					}
					
					// Once the engine is created, it keeps drawing every 500 ms while waiting and
					// can end the loop by returning 2. Before creation, the thread waits until
					// notified.
					while ( needToWait() )
					{
						if ( mInit )
						{
							if ( FuseOnDraw() == 2 )
								mFinishRequested = true;
							else
								mContext.wait(500);
						}
						else
							mContext.wait(0);
					}

					if ( mFinishRequested )
						break;

					// Taken under the monitor so the rest of the pass uses consistent sizes even
					// if surfaceChanged runs meanwhile.
					bSurfaceChanged = mSizeChanged;
					iWidth = mWidth;
					iHeight = mHeight;
					mSizeChanged = false;
				}
				
				if ( needStart )
				{
					needStart = false;

					// The first start skips activation. Later starts reactivate EGL, which also
					// covers a pending size change, so that change is cleared.
					if ( mInit )
						mEgl.Activate( true );

					bSurfaceChanged = false;
					
					if ( !mInit )
					{
						mInit = true;
						
						File dir = mContext.getFilesDir();
						// On failure, EGL is ended and the activity finished without entering the
						// draw loop. On success, native learns whether a hardware keyboard is
						// shown.
						if ( FuseOnCreate( mContext, mAppPath, dir.getAbsolutePath() + "/", android.os.Build.MODEL, android.os.Build.VERSION.SDK, "Android", iWidth, iHeight ) == false )
						{
							Log.e( LOG_TAG, "FuseOnCreate failed, aborting" );
							mEgl.end();
							mContext.finish();
							return;
						}
						else
						{
							if ( mConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO )
								FuseOnEvent( PEVENT_DEVICE, PEVENT_DEVICE_KEYBOARD_VISIBLE, 1, 0 );
							else 
								FuseOnEvent( PEVENT_DEVICE, PEVENT_DEVICE_KEYBOARD_VISIBLE, 0, 0 );
						}
					}
					else if ( mResume )
						FuseOnResume();

					mResume = false;
				}

				if ( bSurfaceChanged )							
					mEgl.Activate( true );
												
				// Without a positive size there is no draw, and the loop goes back to waiting.
				if ( iWidth <= 0 || iHeight <= 0 )
					continue;
												
				// Held during the draw so surfaceChanged cannot run FuseOnResize in the middle of
				// a frame.
				mLock.lock();
				if ( FuseOnDraw() == 2 )
				{
					mLock.unlock();
					break; //destroyRequested
				}
				mLock.unlock();
			}

			// Reached after a finish request, a draw result of 2, or a swap failure flagged by
			// onUpdateDisplay.
			mEgl.end();
			mContext.finish();
		}

		public void onPause( boolean bDisplay )
		{
			if ( bDisplay )
				mPausedDisplay = true;
			else
				mPausedInput = true;

			// Only a running engine is marked paused. Before the first start, or while a restart
			// is pending, only the flag above is recorded. needStart then records whether the
			// display was the source of the pause.
			if ( !needStart )
			{
				synchronized ( mContext )
				{
					needStart = bDisplay;
					mPaused = true;
				}
			}
		}
		
		public void onResume( boolean bDisplay )
		{
			synchronized ( mContext )
			{
				if ( bDisplay )
					mPausedDisplay = false;
				else
					mPausedInput = false;

				if ( !mPausedInput && !mPausedDisplay )
				{
					// A notify inside the lock takes effect only when the lock is released, after
					// the flags below are set.
					mContext.notify();
					mPaused = false;
					mResume = true;
				}
			}
		}

		public boolean onUpdateDisplay()
		{
			if ( mEgl == null )
				return false;

			// A failed swap ends the loop at its next check of mFinishRequested.
			if ( !mEgl.swap() )
			{
				mFinishRequested = true;
				return false; // eglSwapBuffers failed thus EGL is not valid anymore
			}
			return true;
		}
		
		public void requestExitAndWait() {
			// don't call this from RenderThread thread or it is a guaranteed
			// deadlock!
			synchronized ( mContext )
			{
				mFinishRequested = true;
				mContext.notify();
			}
			
			try {
				join();
			} catch (InterruptedException ex) {
				// Restores the interrupt flag for the caller; the render thread may still be
				// running.
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void run() {
			try {
				// The semaphore is static, so a second MainTask's thread blocks here until the
				// first thread exits and releases it.
				sEglSemaphore.acquire();
						
				guardedRun();
			} catch (InterruptedException e) {
				// fall thru and exit normally
			} finally {
				sEglSemaphore.release();
			}
		}
	}

	public class RenderSurface extends SurfaceView implements SurfaceHolder.Callback
	{
		int m_isX10 = -1;
		
		public RenderSurface() {			
			super( MainTask.this.mContext );
			init();
		}

		private void init() 
		{
			// Install a SurfaceHolder.Callback so we get notified when the
	        // underlying surface is created and destroyed
			mSurfaceHolder = getHolder();
			mSurfaceHolder.addCallback(this);
			mSurfaceHolder.setType( SurfaceHolder.SURFACE_TYPE_GPU );
			
			m_isX10 = android.os.Build.MODEL.indexOf( "X10", 0 );
			
			setFocusableInTouchMode( true );
			// Started from the constructor, so the thread exists before FuseOnInit runs. It waits
			// until a surface with a size is reported and it is notified.
			mThread = new RenderThread(mContext);
			mThread.start();
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// Blocks the UI thread until the render thread exits.
			mThread.requestExitAndWait();
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent msg) 
		{
			// Unknown key codes are replaced by the hardware scan code, so native still gets a
			// distinct key.
			int iKey = keyCode == KeyEvent.KEYCODE_UNKNOWN ? msg.getScanCode() : keyCode;
			FuseOnInput( iKey, 1 );
			
			// Volume keys reach the default handling only while audio is started; otherwise every
			// key is consumed.
			if ( ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ) &&
				 mAudio.IsStarted() )
				return super.onKeyDown( keyCode, msg );
			
			return true;
		}
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent msg) 
		{
			int iKey = keyCode == KeyEvent.KEYCODE_UNKNOWN ? msg.getScanCode() : keyCode;
			FuseOnInput( iKey, 0 );

			if ( ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ) &&
				 mAudio.IsStarted() )
				return super.onKeyUp( keyCode, msg );
			
			return true;
		}
		
		@Override
		protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
		{
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			
			mRealWidth = getMeasuredWidth();
			mRealHeight = getMeasuredHeight();
			
			// Odd sizes are rounded down to even, so 481x801 becomes 480x800.
			if ( mRealWidth % 2 == 1 )
				mRealWidth--;
			if ( mRealHeight % 2 == 1 )
				mRealHeight--;
			
			setMeasuredDimension( mRealWidth, mRealHeight );
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			mTouch.onTouchEvent( event );

			try {
				// Sleeps on the UI thread after each forwarded event, which slows the delivery of
				// further touch events.
				Thread.sleep(35);
			} catch (InterruptedException e) {
			}
			
			return true;
		}
		
		@Override
		public boolean onTrackballEvent (MotionEvent event) 
		{
			// Trackball deltas are scaled by 65536 and truncated, so 0.25 becomes 16384. Returning
			// false reports the event as unhandled.
			FuseOnEvent( FuseTouch.PEVENT_JOYSTICK, (int)(event.getX() * 65536), (int)(event.getY() * 65536), 5 );

			return false;
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) 
		{
			if ( !hasWindowFocus )
				mThread.onPause( false );
			else
				mThread.onResume( false );					
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		{
			// The monitor covers the flags the render thread reads, and mLock keeps FuseOnResize
			// from overlapping FuseOnDraw.
			synchronized ( mContext )
			{
				mLock.lock();
				
				mWidth = width;
				mHeight = height;
				// Maps view coordinates to the buffer size. A 320x480 buffer in a 480x800 view
				// gives 0.667 and 0.6, so a touch at (240, 400) becomes (160, 240).
				mfScreenX = (float)mWidth / (float)mRealWidth;
				mfScreenY = (float)mHeight / (float)mRealHeight;
				mTouch.setScale( mfScreenX, mfScreenY );
				mSizeChanged = true;
				
				// Mark for resize
				FuseOnResize( mWidth, mHeight );
				
				mLock.unlock();
				mContext.notify();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{
			// Set without a notify; the thread wakes on the surfaceChanged call that follows.
			mHasSurface = true;
			
			View root = MainTask.this.mContext.getWindow().getDecorView().getRootView();
			if ( root != null )
			{
				ViewParent parent = root.getParent();
				if ( parent != null )
				{
					processTouchpadAsPointer( mInstance, parent, true );
				}
			}
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) 
		{
			mHasSurface = false;
		}
	}
	
	Activity mContext;
	String mAppPath;
	Configuration mConfig;
	
	/**
	 * Measured view size, rounded down to even in onMeasure.
	 */
	int mRealWidth;
	int mRealHeight;
	/**
	 * Surface buffer size from surfaceChanged; 0 until the first call.
	 */
	int mWidth;
	int mHeight;
	/**
	 * Buffer size requested through setDispParams; 0 in either one means the size follows the
	 * layout.
	 */
	int mFixedWidth = 0;
	int mFixedHeight = 0;
	boolean mSizeChanged;

	float mfScreenX;
	float mfScreenY;

	SurfaceHolder mSurfaceHolder;
	boolean		mHasSurface = false;
	boolean 	mInit = false;

	RenderSurface mRenderSurface = null;
	RenderThread mThread = null;
	FuseTouch mTouch = FuseTouch.getInstance();
	private FuseSensor mSensor = null;
	private FuseUtils mUtils = null;
	private FuseAudio mAudio = null;
	int mInstance = 0;
	
	private Canvas   mCanvas = null;
	private Bitmap	 mBitmap = null;
	
	static final int PEVENT_DEVICE = 45;
	static final int PEVENT_DEVICE_KEYBOARD_VISIBLE = 0;
    
	// Only one render thread may own EGL at a time
	static final Semaphore sEglSemaphore = new Semaphore(1);
	/**
	 * Static, so all instances share it. It serializes FuseOnDraw against FuseOnResize.
	 */
	static final Lock mLock = new ReentrantLock();

    static final boolean mDebug = false;
    static final String LOG_TAG = "FuseMainTask";

    /**
     * Bound to the constructing thread, so posted runnables run there. setDispParams uses it to
     * change the surface size from any calling thread.
     */
    public final Handler mHandler = new Handler();
    final Runnable mEventHandler = new Runnable()
	{
		public void run()
		{
	    	SendEvent();
		}
	};
	
	private void SendEvent()
	{
		// For example, setDispParams(320, 480) fixes the buffer at 320x480, while (0, 480) falls
		// back to the layout size.
		if ( mFixedWidth != 0 && mFixedHeight != 0 )
		    mSurfaceHolder.setFixedSize(mFixedWidth, mFixedHeight);
		else
			mSurfaceHolder.setSizeFromLayout();
    }
	
	public MainTask( Activity context, String szAppPath, Configuration config )
	{
		mContext = context;
		mAppPath = szAppPath;
		// A copy, so onConfigurationChanged can compare the old keyboard state with the new one.
		mConfig = new Configuration( config );

		mContext.getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	    
		// Building the surface sets mSurfaceHolder and starts the render thread before the helpers
		// are created.
		mRenderSurface = new RenderSurface();
		
		mSensor = new FuseSensor( mContext );
		mUtils = new FuseUtils( mContext );
		mAudio = new FuseAudio( mContext );
		FuseOnInit( this, mSensor, mUtils, mAudio );
	}
	
	public SurfaceView GetView()
	{
		return mRenderSurface;
	}
	
	public void setDispParams( int iWidth, int iHeight )
	{
		mFixedHeight = iHeight;
		mFixedWidth = iWidth;
		mHandler.post(mEventHandler);
	}
	  
	public Canvas displayLockCanvas()
	{
		mCanvas = mSurfaceHolder.lockCanvas();
		// If a different fixed width is pending and the canvas clip still does not match the
		// current surface width, the canvas is posted back unchanged and null is returned, so the
		// caller skips drawing. A null from lockCanvas is passed on as well.
		if ( mCanvas != null && mFixedWidth != mWidth && mCanvas.getClipBounds().right != mWidth )  
		{
			mSurfaceHolder.unlockCanvasAndPost( mCanvas );			
			return null;
		}
		
		return mCanvas;
	}
	
	public void displayUnlockCanvas()
	{
		// Posts the canvas from the last displayLockCanvas; call it only after that returned
		// non-null.
		mSurfaceHolder.unlockCanvasAndPost(mCanvas);
	}
	
    native private static void FuseOnInit( Object context, Object sensor, Object utils, Object audio );	
    native private static boolean FuseOnCreate( Object context, String szAppPath, String szDataPath, String szDevice /*model*/, String szVersion /*sdk*/, String platform, int iWidth, int iHeight );
	native private static int FuseOnDraw();
	native private static void FuseOnPause( int lastPause );
	native private static void FuseOnResume();
	native private static void FuseOnLeave();
	native private static void FuseOnResize( int iWidth, int iHeight );
	native private static int FuseOnInput( int keyCode, int state );
	native private static void FuseOnEvent( int iType, int iX, int iY, int iDoubleBuffered );
	native private static boolean processTouchpadAsPointer( int iInstance, ViewParent parent, boolean bCheck );

	public int sendKeyEvent( int keyCode, boolean keyDown )
	{
		if ( keyDown )
			return FuseOnInput( keyCode, 1 );
		return FuseOnInput( keyCode, 0 );
	}

	public void onConfigurationChanged( Configuration newConfig )
	{	
		// Only a change in hardware keyboard visibility is reported, but the stored copy is
		// updated either way.
		if ( mConfig.hardKeyboardHidden != newConfig.hardKeyboardHidden )
		{
			if ( newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO )
				FuseOnEvent( PEVENT_DEVICE, PEVENT_DEVICE_KEYBOARD_VISIBLE, 1, 0 );
			else 
				FuseOnEvent( PEVENT_DEVICE, PEVENT_DEVICE_KEYBOARD_VISIBLE, 0, 0 );
		}
		mConfig.updateFrom( newConfig );
	}
	
	public boolean CreateEGL( int[] type )
	{
		if ( mThread == null )
			return false;
		
		// Returns false when there is no thread or no FuseEgl; otherwise it creates EGL with the
		// given type and returns true.
		return this.mThread.CreateEGL( type );
	}
	
	public void onLeave()
	{
		FuseOnLeave();
	}

	/**
	 * bDisplay picks which pause flag is set, while onResume below always clears the display flag.
	 */
	public void onPause( boolean bDisplay )
	{
		if ( mSensor != null )
			mSensor.onPause();
		if ( mThread != null )
			this.mThread.onPause( bDisplay );
	}

	public void onResume()
	{
		if ( mSensor != null )
			mSensor.onResume();
		if ( mThread != null )
			this.mThread.onResume( true );
	}
	
	public boolean onUpdateDisplay()
	{
		if ( mThread == null )
			return false;
		
		// Returns false when the swap fails, which also makes the render loop end.
		return this.mThread.onUpdateDisplay();
	}
}
