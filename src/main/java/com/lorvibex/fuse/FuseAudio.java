/*
 * Streams PCM from a native mixer into an AudioTrack in stream mode. AudioCreate must run first,
 * since it builds the track and buffers that the other methods use. AudioStart primes the track
 * with silence and asks for a notification every half buffer. On each notification the native
 * mixer fills the direct buffer, and those bytes are copied to a heap array and written to the
 * track. The callback does nothing while m_started is false.
 */
package com.lorvibex.fuse;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.util.Arrays;

class FuseAudio implements AudioTrack.OnPlaybackPositionUpdateListener {
	static final String LOG_TAG = "FuseAudio";
	static final boolean mDebug = false;
	
	private AudioTrack m_track;                         
	private ByteBuffer m_mixbuf;                    
	private byte[] m_intbuf;                        
	private boolean m_initialized;                  
	public boolean m_started;                     
	private int	m_trackbuf_size;                            
	private int m_bytesperframe;                   
	private int m_lastframe;
	public AudioManager m_am;
	
	private static native void FuseAudioUpdate(FuseAudio pAudio);								
	private static native void FuseAudioMix(ByteBuffer i_buf, int iLen);	
	
	public FuseAudio(Context pCtx) {
		FuseAudioUpdate(this);
		m_am = (AudioManager)pCtx.getSystemService(Context.AUDIO_SERVICE);
	}

	int AudioCreate(int iFreq, int iChannels, int iBitsPerSample, int iVolume) {
		m_started = false;
		m_initialized = false;
		
		// Twice the platform minimum, so a minimum of 4096 bytes gives 8192.
		m_trackbuf_size = AudioTrack.getMinBufferSize(iFreq,
				iChannels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						iBitsPerSample  == 16  ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT) * 2;
		
		m_track = new AudioTrack(AudioManager.STREAM_MUSIC, iFreq,
				iChannels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						iBitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
								m_trackbuf_size,
								AudioTrack.MODE_STREAM);
		
		// For stereo 16-bit this is 2 * 16 / 8 = 4 bytes per frame.
		m_bytesperframe = iChannels * iBitsPerSample / 8;
		
		m_mixbuf = ByteBuffer.allocateDirect(m_trackbuf_size);
		m_intbuf = new byte[m_trackbuf_size];
		
		AudioSetVolume();
		
		return 0;
	}

	int AudioGetVolume() { 
		
		int ringerMode = m_am.getRingerMode();
		// Silent and vibrate ringer modes report 0 whatever the music stream volume is.
		if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)
			return 0;
		
		return m_am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	void AudioPlay() {
		if (!m_started)
			m_track.play();
		
		m_started = true; 
	}

	void AudioSetVolume() {
		// OR-ing in 1 makes each gain odd and never 0: a stream volume of 0 becomes 1, 4 becomes
		// 5, and 7 stays 7.
		m_track.setStereoVolume(m_am.getStreamVolume(AudioManager.STREAM_MUSIC)|1, m_am.getStreamVolume(AudioManager.STREAM_MUSIC)|1);
	}

	int AudioStart() {
		if ( m_started )
			return 0;
		
		m_started = true;
		m_initialized = true;
		
		m_track.setPlaybackPositionUpdateListener(this);
		// The period is counted in frames. With 8192 bytes and 4 bytes per frame it is 8192 / (4 *
		// 2) = 1024 frames, half the buffer, so each callback refills half of it.
		m_track.setPositionNotificationPeriod(m_trackbuf_size / (m_bytesperframe * 2));
		
		m_lastframe = 0;
		m_track.play();
		// The full buffer is queued silent right after play(), so sound continues until the first
		// notification asks for more.
		Arrays.fill(m_intbuf, (byte)0);
		m_track.write(m_intbuf, 0, m_trackbuf_size);
		
		return 1;
	}

	void AudioStop() {
		if ( m_started ) { 
			m_started = false;
			m_track.flush();
			m_track.stop();
		}
	}

	boolean IsStarted() {
		return m_started;
	}

	@Override
	public void onMarkerReached(AudioTrack track) {}

	@Override
	public void onPeriodicNotification(AudioTrack pAudio) {
		if ( m_started  ) {
			int iFrames = pAudio.getPositionNotificationPeriod();
			// the native mixer fills the direct buffer with the next period of frames
			FuseAudioMix(m_mixbuf, iFrames);
			m_mixbuf.get(m_intbuf, 0, m_bytesperframe * iFrames);
			// Rewinding makes the next get read from the start of the buffer again; without it the
			// next period would read beyond the bytes that were just mixed.
			m_mixbuf.position(0);
			pAudio.write(m_intbuf, 0, m_bytesperframe * iFrames);
		}
	}
}
