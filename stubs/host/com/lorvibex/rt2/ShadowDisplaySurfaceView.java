package com.lorvibex.rt2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in display for the software renderer: a shadow of SurfaceView whose holder records the
 * fixed size and locks a canvas over a bitmap of the surface's size (the fixed size, else the
 * view's). Robolectric's own holder ignores setFixedSize and locks no canvas.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
	public final class Holder extends FakeSurfaceHolder {
		public int fixedWidth;
		public int fixedHeight;
		public int posted;

		@Override
		public void setFixedSize( int width, int height ) {
			fixedWidth = width;
			fixedHeight = height;
		}

		@Override
		public void setSizeFromLayout() {
			fixedWidth = 0;
			fixedHeight = 0;
		}

		@Override
		public Canvas lockCanvas() {
			int width = fixedWidth != 0 ? fixedWidth : realView.getWidth();
			int height = fixedHeight != 0 ? fixedHeight : realView.getHeight();
			return new Canvas( Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 ) );
		}

		@Override
		public void unlockCanvasAndPost( Canvas canvas ) {
			// Posting shows nothing and only counts the frame, and each lock gives a new blank
			// bitmap.
			posted++;
		}
	}

	private final Holder holder = new Holder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
