/*
 * Passes accelerometer readings to native code as joystick events. The constructor finds an
 * accelerometer, decides from screen shape and rotation whether the axes need swapping, and sends
 * one zeroed event when a sensor is found. ActivateAccelerometer switches listening on and off.
 * onPause and onResume unregister and re-register without touching mSensorOn, so listening comes
 * back only if it was on. Each reading is scaled to integers and remapped by mRotation.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

public class FuseSensor implements SensorEventListener  {
	static final String LOG_TAG = "FuseSensor";
    static final boolean mDebug = false;
	
    Activity mContext;
	private SensorManager	m_sensormanager = null;   
	private Sensor			m_sensor = null;   
	
	boolean mHasSensor;
	boolean mSensorOn;
    int     mRotation;

        private static native void FuseOnEvent(int iType, int iKey, int iX, int iY);

	public FuseSensor(Activity pCtx) {
		mSensorOn = false;
		mHasSensor = false;
                mRotation = 0;

		mContext = pCtx;
		m_sensormanager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		
		if (m_sensormanager != null) {
                    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    int rotation = display.getOrientation();
                    // For example, a 1280x800 screen at rotation 0 or an 800x1280 screen at
                    // rotation 1 sets mRotation to 1; any other case keeps it at 0.
                    mRotation = 0;
                    int sw = display.getWidth();
                    int sh = display.getHeight();
                    // device whose natural orientation differs from the current screen shape
                    if ((sw > sh) && (rotation == 0)) {
                        mRotation = 1;
                    } else if ((sw < sh) && (rotation == 1)) {
                        mRotation = 1;
                    }
                    List<Sensor> sensors = m_sensormanager.getSensorList(Sensor.TYPE_ALL);         
                    // The loop does not stop at a match, so when there are several accelerometers
                    // the last one in the list is used.
                    int idx = -1;
                    for (int i = 0; i < sensors.size(); ++i) {
                            if (sensors.get(i).getType() == Sensor.TYPE_ACCELEROMETER) { 
                                    idx = i;
                            }
                    } 
                    if (idx >= 0) {
                            m_sensor = sensors.get(idx);
                            mHasSensor = true;
                            mSensorOn = false;
                            // A zeroed reading is sent once, before any sensor data has arrived.
                            FuseOnEvent(FuseTouch.PEVENT_JOYSTICK, 0, 0, 0);
                    }
		}
	}

	public int ActivateAccelerometer(boolean bOn) {
		
		// Registration changes only when the requested state differs, so repeating the same call
		// does nothing.
		if ( mHasSensor && bOn != mSensorOn ) {
			mSensorOn = bOn;
			
			if ( mSensorOn == false )
				m_sensormanager.unregisterListener(this);
			else
				m_sensormanager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
		// Returns -1 when there is no sensor, 1 when listening and 0 when off.
		if ( mHasSensor == false )
			return -1;
		
		if ( mSensorOn == true )
			return 1;
		
		return 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int iAccuracy) {}

	public void onPause() {
		if (mSensorOn)
			m_sensormanager.unregisterListener(this);
	}

	public void onResume() {
		if (mSensorOn) 
			m_sensormanager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_FASTEST);  
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			int[] values = new int[3];
			for (int i = 0 ; i < 3; i++) {
				// 6553 units per m/s², truncated toward zero, so 9.81 gives 64284.
				values[i] = (int)(event.values[i] * 6553.0f);
			}

                        if (mRotation == 1) {
                            // For example, readings of (1, 2, 3) m/s² go out as (13106, -6553,
                            // 19659).
                            FuseOnEvent(FuseTouch.PEVENT_JOYSTICK, values[1], -values[0], values[2]);
                        } else if (mRotation == 2) {
                            FuseOnEvent(FuseTouch.PEVENT_JOYSTICK, -values[0], -values[1], values[2]);
                        } else if (mRotation == 3) {
                            FuseOnEvent(FuseTouch.PEVENT_JOYSTICK, -values[1], values[0], values[2]);
                        } else {
                            FuseOnEvent(FuseTouch.PEVENT_JOYSTICK, values[0], values[1], values[2]);
                        }
		}
	}
}
