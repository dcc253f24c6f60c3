/*
 * Checks the services the engine reaches from Java: audio output, the accelerometer, telephony
 * queries, links, the text input dialog, web sign-in and a multipart post. Each test starts the
 * host and its activity and closes them afterwards, reads private members through Host.field, and
 * checks what the engine receives through Host.waitFor on its log. Dialog and web flows run in
 * separate activities, which the tests build from the intent the engine's activity started last.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.lorvibex.rt2.Host;
import com.lorvibex.rt2.ShadowPeriodicAudioTrack;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The services the engine calls, started behind rt2's licence check. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * At 320x414 the surface matches the view's measured size.
	 */
	private final Host host = Host.start( 320, 414 );
	private final Fuse activity = host.activity;

	@After
	public void close() {
		host.close();
	}

	@Test
	public void audioStreamsWhatTheEngineMixes() {
		FuseAudio audio = Host.field( host.mainTask(), "mAudio" );
		final List<byte[]> written = new ArrayList<byte[]>();
		// Every buffer written to a track is collected in order, the first being the priming
		// write.
		ShadowAudioTrack.addAudioDataListener( ( track, data, format ) -> written.add( data ) );
		// The minimum buffer size of 4096 sets the sizes checked below.
		ShadowAudioTrack.setMinBufferSize( 4096 );

		// 8000 Hz, one channel, 8 bits gives a mono 8-bit PCM track.
		audio.AudioCreate( 8000, 1, 8, 0 );
		AudioTrack track = Host.field( audio, "m_track" );
		assertEquals( 1, track.getChannelCount() );
		assertEquals( AudioFormat.ENCODING_PCM_8BIT, track.getAudioFormat() );

		// Creating again replaces the track, so the field is read afresh.
		audio.AudioCreate( 22050, 2, 16, 0 );
		track = Host.field( audio, "m_track" );
		assertEquals( 2, track.getChannelCount() );
		assertEquals( AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat() );
		// The first start returns 1 and a second, while already started, returns 0.
		assertEquals( 1, audio.AudioStart() );
		assertEquals( 0, audio.AudioStart() );
		assertEquals( AudioTrack.PLAYSTATE_PLAYING, track.getPlayState() );
		// Twice the minimum, 8192 bytes, queued silent; the period is half of it: 1024 frames of 4 bytes.
		assertEquals( 1024, track.getPositionNotificationPeriod() );
		// The priming write is 8192 zero bytes, so playback starts with silence.
		assertArrayEquals( new byte[8192], written.get( 0 ) );

		// The platform's periodic notification, which Robolectric does not send.
		((ShadowPeriodicAudioTrack) Shadow.extract( track )).periodicNotification();
		// The engine is asked to mix, given the buffer's 8192 bytes and the period's 1024 frames.
		assertEquals( "FuseAudioMix 8192 1024", Host.waitFor( "FuseAudioMix" ) );
		// The write after a notification is one period, 1024 frames of 4 bytes, or 4096 bytes.
		assertEquals( 4096, written.get( 1 ).length );
		// A non-zero first byte shows the engine's mix was written, not silence.
		assertNotEquals( 0, written.get( 1 )[0] );

		// Stop and play change both the started flag and the track's play state.
		audio.AudioStop();
		assertFalse( audio.IsStarted() );
		assertEquals( AudioTrack.PLAYSTATE_STOPPED, track.getPlayState() );
		audio.AudioPlay();
		assertTrue( audio.IsStarted() );
		assertEquals( AudioTrack.PLAYSTATE_PLAYING, track.getPlayState() );

		AudioManager am = (AudioManager) activity.getSystemService( Context.AUDIO_SERVICE );
		am.setStreamVolume( AudioManager.STREAM_MUSIC, 7, 0 );
		// The stream volume is given only with the ringer in normal mode; vibrate or silent gives
		// 0.
		assertEquals( 7, audio.AudioGetVolume() );
		am.setRingerMode( AudioManager.RINGER_MODE_VIBRATE );
		assertEquals( 0, audio.AudioGetVolume() );
		am.setRingerMode( AudioManager.RINGER_MODE_SILENT );
		assertEquals( 0, audio.AudioGetVolume() );
	}

	@Test
	public void theLastAccelerometerReachesTheEngineScaledAndRotated() {
		SensorManager manager = (SensorManager) activity.getSystemService( Context.SENSOR_SERVICE );
		ShadowSensorManager sensors = shadowOf( manager );
		// Two accelerometers with a gyroscope between them, so the sensor list by type has two
		// entries.
		sensors.addSensor( ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER ) );
		sensors.addSensor( ShadowSensor.newInstance( Sensor.TYPE_GYROSCOPE ) );
		sensors.addSensor( ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER ) );
		// First and last in the order the platform lists them.
		Sensor first = manager.getSensorList( Sensor.TYPE_ACCELEROMETER ).get( 0 );
		Sensor last = manager.getSensorList( Sensor.TYPE_ACCELEROMETER ).get( 1 );

		FuseSensor sensor = new FuseSensor( activity );
		// A new FuseSensor first sends the engine a zero reading.
		assertEquals( "FuseSensor.FuseOnEvent 41 0 0 0", Host.waitFor( "FuseSensor.FuseOnEvent" ) );
		// Switching off when already off returns 0; switching on returns 1, and again 1 when
		// already on, with a listener on the last accelerometer only.
		assertEquals( 0, sensor.ActivateAccelerometer( false ) );
		assertEquals( 1, sensor.ActivateAccelerometer( true ) );
		assertEquals( 1, sensor.ActivateAccelerometer( true ) );
		assertTrue( sensors.hasListener( sensor, last ) );
		assertFalse( sensors.hasListener( sensor, first ) );

		sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( last, new float[] { 1.5f, -2.5f, 1f } ).build() );
		// The values match each axis times 6553, cut toward zero: 1.5 gives 9829, -2.5 gives
		// -16382 and 1 gives 6553, in x, y, z order.
		Host.waitFor( "FuseSensor.FuseOnEvent 41 9829 -16382 6553" );

		// Pausing drops the listener and resuming restores it; switching off drops it too.
		sensor.onPause();
		assertFalse( sensors.hasListener( sensor ) );
		sensor.onResume();
		assertTrue( sensors.hasListener( sensor, last ) );
		assertEquals( 0, sensor.ActivateAccelerometer( false ) );
		assertFalse( sensors.hasListener( sensor ) );

		// A landscape screen at rotation 0, as on a device whose natural orientation is landscape: the axes swap.
		RuntimeEnvironment.setQualifiers( "+land" );
		shadowOf( ((WindowManager) activity.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay() ).setRotation( Surface.ROTATION_0 );
		FuseSensor rotated = new FuseSensor( activity );
		rotated.ActivateAccelerometer( true );
		sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( last, new float[] { 1.5f, -2.5f, 1f } ).build() );
		// Here the engine gets (y, -x, z): -2.5 gives -16382 first, and 1.5 gives -9829 second.
		Host.waitFor( "FuseSensor.FuseOnEvent 41 -16382 -9829 6553" );

		sensors.removeSensor( first );
		sensors.removeSensor( last );
		// With no accelerometer left, switching on returns -1.
		assertEquals( -1, new FuseSensor( activity ).ActivateAccelerometer( true ) );
	}

	@Test
	public void phoneQueriesGiveTheTelephonyValuesAndLinksOpen() {
		// The phone-state permission is granted so that the telephony values can be read; each
		// query returns the value set here.
		shadowOf( activity.getApplication() ).grantPermissions( Manifest.permission.READ_PHONE_STATE );
		ShadowTelephonyManager phone = shadowOf( (TelephonyManager) activity.getSystemService( Context.TELEPHONY_SERVICE ) );
		phone.setSimCountryIso( "se" );
		phone.setDeviceId( "356938035643809" );
		phone.setSimOperatorName( "Operator" );
		phone.setLine1Number( "+46700000000" );

		FuseUtils utils = Host.field( host.mainTask(), "mUtils" );
		assertEquals( "se", utils.GetCountryCode() );
		assertEquals( "356938035643809", utils.GetIMEI() );
		assertEquals( "Operator", utils.GetOperatorName() );
		assertEquals( "+46700000000", utils.GetPhoneNr() );

		// LaunchUrl starts a VIEW intent for the URL as given.
		utils.LaunchUrl( "http://localhost/news" );
		Intent view = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, view.getAction() );
		assertEquals( Uri.parse( "http://localhost/news" ), view.getData() );
	}

	/**
	 * The dialog runs in its own activity, built here from the intent the engine's activity
	 * started last.
	 */
	private InputDialogActivity input() {
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		return Robolectric.buildActivity( InputDialogActivity.class, intent ).setup().get();
	}

	private void press( int button ) {
		// Idling lets the click's posted work, such as finishing the activity, take effect.
		ShadowAlertDialog.getLatestAlertDialog().getButton( button ).performClick();
		Host.idle();
	}

	@Test
	public void textInputGivesStatusAndText() {
		InputDialogActivity.setParams( 0, "Card", "Enter the number", "Ok", "Cancel" );
		// Status 0 means no answer yet.
		new InputDialog( activity ).show();
		assertEquals( 0, InputDialog.getStatus() );
		InputDialogActivity first = input();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "Card", shadowOf( dialog ).getTitle() );
		assertEquals( "Enter the number", shadowOf( dialog ).getMessage() );
		assertEquals( "Cancel", dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).getText() );
		((EditText) shadowOf( dialog ).getView()).setText( "1234" );
		// Ok records status 1 with the typed text and finishes the dialog's activity.
		press( AlertDialog.BUTTON_POSITIVE );
		assertEquals( 1, InputDialog.getStatus() );
		assertEquals( "1234", InputDialog.getResult() );
		assertTrue( first.isFinishing() );

		// The second button keeps the Ok already recorded.
		activity.startActivity( new Intent( activity, InputDialogActivity.class ) );
		input();
		press( AlertDialog.BUTTON_NEGATIVE );
		assertEquals( 1, InputDialog.getStatus() );

		// After a new show, cancel records status 2.
		new InputDialog( activity ).show();
		input();
		press( AlertDialog.BUTTON_NEGATIVE );
		assertEquals( 2, InputDialog.getStatus() );

		new InputDialog( activity ).show();
		input();
		press( AlertDialog.BUTTON_POSITIVE );
		// Ok with nothing typed gives an empty string.
		assertEquals( "", InputDialog.getResult() );

		new InputDialog( activity ).show();
		// Back pressed in the dialog's activity counts as a cancel.
		input().onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		assertEquals( 2, InputDialog.getStatus() );

		// Back while the dialog shows reaches the dialog, which cancels.
		new InputDialog( activity ).show();
		InputDialogActivity back = input();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Host.idle();
		assertEquals( 2, InputDialog.getStatus() );
		// The cancelled dialog also finishes its activity.
		assertTrue( back.isFinishing() );
	}

	/**
	 * The sign-in activity last built, so a test can check that it finishes.
	 */
	private DialogActivity web;

	private WebView webView() {
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		// The started activity must be DialogActivity; its WebView sits in the WebViewController
		// that is the content root's first child.
		assertEquals( DialogActivity.class.getName(), intent.getComponent().getClassName() );
		web = Robolectric.buildActivity( DialogActivity.class, intent ).setup().get();
		return ((WebViewController) ((ViewGroup) web.findViewById( android.R.id.content )).getChildAt( 0 )).m_WebView;
	}

	@Test
	public void webSignInReportsTheRedirect() {
		CookieManager.getInstance().setCookie( "http://localhost", "old=1" );
		// Login drops existing cookies and loads the URL with the query appended as given.
		new FaceBook().Login( activity, "http://localhost/oauth", "?client_id=1" );
		WebView view = webView();
		assertEquals( "http://localhost/oauth?client_id=1", shadowOf( view ).getLastLoadedUrl() );
		assertNull( CookieManager.getInstance().getCookie( "http://localhost" ) );

		WebViewClient client = shadowOf( view ).getWebViewClient();
		// A spinner shows while a page loads and goes away when it finishes.
		client.onPageStarted( view, "http://localhost/oauth?client_id=1", null );
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue( spinner.isShowing() );
		client.onPageFinished( view, "http://localhost/oauth?client_id=1" );
		assertFalse( spinner.isShowing() );
		// An ordinary URL loads as usual and leaves status 0.
		assertFalse( client.shouldOverrideUrlLoading( view, "http://localhost/oauth?client_id=1" ) );
		assertEquals( 0, FaceBook.getRequestStatus() );

		// The success redirect is taken over: status 1, the full redirect URL as result, and the
		// activity finishes.
		assertTrue( client.shouldOverrideUrlLoading( view, "fbconnect://success#access_token=t1" ) );
		assertEquals( 1, FaceBook.getRequestStatus() );
		assertEquals( "fbconnect://success#access_token=t1", FaceBook.getRequestResult() );
		assertTrue( web.isFinishing() );

		new FaceBook().Login( activity, "http://localhost/oauth", "" );
		view = webView();
		// The cancel redirect gives status -1.
		assertTrue( shadowOf( view ).getWebViewClient().shouldOverrideUrlLoading( view, "fbconnect://cancel" ) );
		assertEquals( -1, FaceBook.getRequestStatus() );

		new FaceBook().Login( activity, "http://localhost/oauth", "" );
		webView();
		// Back in the sign-in activity also gives -1.
		web.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		assertEquals( -1, FaceBook.getRequestStatus() );
	}

	@Test
	public void webPostSendsTheFormWithCookiesAndRetriesAnEmptyAnswer() throws Exception {
		final List<String> bodies = new ArrayList<String>();
		final List<String> cookies = new ArrayList<String>();
		final List<String> types = new ArrayList<String>();
		// The latch holds the handler back until the test releases it, to show that the post does
		// not wait on the UI thread.
		final CountDownLatch release = new CountDownLatch( 1 );
		// Port 0 on the loopback address takes any free port.
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/", exchange -> {
			try {
				release.await( 5, TimeUnit.SECONDS );
			} catch ( InterruptedException e ) {
				Thread.currentThread().interrupt();
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try ( InputStream in = exchange.getRequestBody() ) {
				in.transferTo( body );
			}
			bodies.add( body.toString( "UTF-8" ) );
			cookies.add( exchange.getRequestHeaders().getFirst( "Cookie" ) );
			types.add( exchange.getRequestHeaders().getFirst( "Content-Type" ) );
			// The first request gets an empty answer and the second a page, which makes the empty
			// answer be retried once.
			byte[] answer = bodies.size() == 1 ? new byte[0] : "<p>posted</p>".getBytes( "UTF-8" );
			// Each answer sets a session cookie numbered by request, so the cookie stored last
			// shows which answer was kept.
			exchange.getResponseHeaders().add( "Set-Cookie", "session=s" + bodies.size() );
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders( 200, answer.length == 0 ? -1 : answer.length );
			try ( OutputStream out = exchange.getResponseBody() ) {
				out.write( answer );
			}
		} );
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			CookieManager.getInstance().setCookie( base, "jar=1" );
			new FaceBook().PostMessage( activity, base, "/publish", "key", "sess", "{\"a\":\"b c\"}", "[]", "42", "Say & go", "hi & bye" );
			WebView view = webView();
			// The request runs off the UI thread, which is not held up until the server answers.
			assertTrue( bodies.isEmpty() );
			release.countDown();
			// The page is loaded after the retry, so this polls until it appears.
			Host.until( "loads the answer", () -> shadowOf( view ).getLastLoadDataWithBaseURL() != null );

			// Two requests show that the empty answer was retried exactly once.
			assertEquals( 2, bodies.size() );
			// The first request carries the jar cookie; the retry carries no Cookie header.
			assertEquals( "jar=1", cookies.get( 0 ) );
			assertNull( cookies.get( 1 ) );
			String bound = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
			assertEquals( "multipart/form-data; boundary=" + bound, types.get( 0 ) );
			String body = bodies.get( 1 );
			assertTrue( body.startsWith( "--" + bound + "\r\n" ) );
			// Nine pieces from the split means eight form fields.
			assertEquals( 9, body.split( "Content-Disposition: form-data; name=" ).length );
			// The attachment is form-encoded, so {"a":"b c"} becomes %7B%22a%22%3A%22b+c%22%7D,
			// while the message and prompt go as plain text with & kept.
			assertTrue( body.contains( "name=\"attachment\"\r\n\r\n%7B%22a%22%3A%22b+c%22%7D\r\n--" + bound ) );
			assertTrue( body.contains( "name=\"message\"\r\n\r\nhi & bye\r\n" ) );
			assertTrue( body.contains( "name=\"user_message_prompt\"\r\n\r\nSay & go\r\n" ) );

			// The session cookie from the second answer ends up in the cookie manager.
			assertTrue( CookieManager.getInstance().getCookie( base ).contains( "session=s2" ) );
			// The answer is shown with the server's base URL so that relative links resolve
			// against it.
			assertEquals( "<p>posted</p>", shadowOf( view ).getLastLoadDataWithBaseURL().data );
			assertEquals( base, shadowOf( view ).getLastLoadDataWithBaseURL().baseUrl );
		} finally {
			// The server stops even if an assertion fails.
			server.stop( 0 );
		}
	}
}
