package com.lorvibex.rt2;

import android.media.AudioTrack;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the part of the platform's AudioTrack that Robolectric leaves out: it keeps the
 * position notification period and the listener, and periodicNotification() tells the listener
 * that a period has played, as the platform does while the track plays.
 */
@Implements(AudioTrack.class)
public class ShadowPeriodicAudioTrack extends ShadowAudioTrack {
	@RealObject
	private AudioTrack track;
	private int period;
	private AudioTrack.OnPlaybackPositionUpdateListener listener;

	@Implementation
	protected int native_set_pos_update_period( int frames ) {
		period = frames;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_get_pos_update_period() {
		return period;
	}

	@Implementation
	protected void setPlaybackPositionUpdateListener( AudioTrack.OnPlaybackPositionUpdateListener listener, Handler handler ) {
		this.listener = listener;
	}

	/** A period has played. */
	public void periodicNotification() {
		// This runs the listener on the caller's thread rather than through the handler, and it
		// needs a listener to have been set.
		listener.onPeriodicNotification( track );
	}
}
