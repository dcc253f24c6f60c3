/*
 * Turns Android touch and trackball input into integer messages for native code through
 * FuseOnTouch. getInstance picks one of two singletons by API level and first tells the native
 * side which one it chose: the fourth argument is 0 for the single-pointer path and 1 for the
 * multi-pointer path. The caller sets screen scale factors with setScale, and each touch
 * coordinate is then multiplied by them and truncated to int. Each message packs the masked action
 * in the low bits and the pointer id from bit 16.
 */
package com.lorvibex.fuse;

import android.view.MotionEvent;

abstract class FuseTouch 
{	
	// Pointer types
	static final int PEVENT_JOYSTICK		= 41;
	static final int PJOYSTICK_STICK		= 1;
	
	public abstract void setScale( float m_fScreenXScale, float m_fScreenYScale );
	public abstract boolean onTouchEvent(MotionEvent event);
	public abstract boolean onTrackballEvent(int x, int y);

	public static FuseTouch getInstance() 
	{
		// Build.VERSION.SDK is a string and is parsed here; below level 5 the per-index pointer
		// calls do not exist, so the single-pointer class is used.
		if ( Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 5 )
		{
			FuseOnTouch( 0, 0, 0, 0 );
			// A Holder class is initialized only on its first access, so only the chosen subclass
			// is ever constructed.
			return PreEclair.Holder.sInstance;
		}
		else
		{
			FuseOnTouch( 0, 0, 0, 1 );
			return EclairAndBeyond.Holder.sInstance;
		}
	}
	
	private static class EclairAndBeyond extends FuseTouch
	{	
		private float m_fScreenXScale;
		private float m_fScreenYScale;
		
		private EclairAndBeyond()
		{
			m_fScreenXScale = 1.f;
			m_fScreenYScale = 1.f;
		}
		
		@Override
		public void setScale( float m_fScreenXScale, float m_fScreenYScale )
		{
			this.m_fScreenXScale = m_fScreenXScale;
			this.m_fScreenYScale = m_fScreenYScale;
		}
	
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int iAction = event.getAction();
			// Plain DOWN, UP, MOVE, CANCEL and OUTSIDE (0 to 4) come here. Only MOVE reports every
			// pointer; the others report index 0 only. A MOVE with pointer ids 0 and 1 sends
			// messages 2 and 0x10002.
			if ( iAction < MotionEvent.ACTION_POINTER_DOWN ) {
				int iSize = 1;
				if ( iAction == MotionEvent.ACTION_MOVE ) {
					iSize = event.getPointerCount();
				}

				for( int index = 0; index < iSize; index++ ) {
					FuseOnTouch( (event.getAction() & MotionEvent.ACTION_MASK) | (event.getPointerId(index) << 16), 
							(int)(event.getX(index) * m_fScreenXScale), (int)(event.getY(index) * m_fScreenYScale), 1);
				}
			}
			else {
				// The pointer index in bits 8-15 gives the pointer id, sent from bit 16 as for MOVE, so
				// 0x0106 for id 1 becomes 0x10006.
				int index = (iAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				FuseOnTouch( (iAction & MotionEvent.ACTION_MASK) | (event.getPointerId(index) << 16), 
						(int)(event.getX(index) * m_fScreenXScale), (int)(event.getY(index) * m_fScreenYScale), 1);
			}
			
			return true;
		}
		
		public boolean onTrackballEvent(int x, int y)
		{
			FuseTouch.FuseOnTouch( 1073741826, x, y, 0 );
			return true;
		}
		
		private static class Holder
		{
			private static final EclairAndBeyond sInstance =
					new EclairAndBeyond();
		}
	}
	
	private static class PreEclair extends FuseTouch
	{	
		private float m_fScreenXScale;
		private float m_fScreenYScale;
		
		private PreEclair()
		{
			m_fScreenXScale = 1.f;
			m_fScreenYScale = 1.f;
		}
		
		@Override
		public void setScale( float m_fScreenXScale, float m_fScreenYScale )
		{
			this.m_fScreenXScale = m_fScreenXScale;
			this.m_fScreenYScale = m_fScreenYScale;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// The pointer id is taken from bits 8-15 of the action. Coordinates come from the
			// first pointer, and the multitouch flag sent is 0.
			int id = ((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			
			FuseTouch.FuseOnTouch( (event.getAction() & MotionEvent.ACTION_MASK) | (id << 16), (int)(event.getX() * m_fScreenXScale), (int)(event.getY() * m_fScreenYScale), 0 );
			return true;
		}
		
		public boolean onTrackballEvent(int x, int y)
		{
			FuseTouch.FuseOnTouch( 1073741826, x, y, 0 );
			return true;
		}
		
		private static class Holder
		{
			private static final PreEclair sInstance =
					new PreEclair();
		}
	}

	private static native void FuseOnTouch( int iMessage, int x, int y, int iSupportMultiTouch );
	private static native void FuseOnEvent( int iType, int iX, int iY, int iDoubleBuffered );
}
