/*
 * Tracks the GPS position and the device orientation. onCreate fetches the system managers and the
 * last known GPS location. onResume registers for GPS updates, throttled by the minimum time and
 * distance, and for the accelerometer and magnetometer; onPause and onDestroy remove both. Each
 * location update stores the position and broadcasts WA_LOC_CHANGED, while the fix flag changes
 * only through setFix, which broadcasts WA_GPS_CHANGED on a real change. Sensor events combine the
 * latest gravity and magnetic readings into an orientation in degrees.
 */
package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.talbetro.utils.Orientation;

/**
 * Posizione GPS e orientamento (accelerometro + campo magnetico).
 * Ad ogni posizione: "biz.velnovia.walking.WA_LOC_CHANGED"; al primo fix e alla sua perdita:
 * "biz.velnovia.walking.WA_GPS_CHANGED" con E_GPSSTATUS 0 (fix) o 1 (nessun fix).
 */
public class SensorsService implements LocationListener, SensorEventListener {
	private Context mContext = null;
	private LocationManager mLocationMan = null;
	private SensorManager mSensorMan = null;
	private Vibrator mVibrator = null;
	private int mSensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
	/**
	 * Minimum interval between GPS updates in milliseconds, 60 s by default; a new value from
	 * setMinTime applies at the next onResume.
	 */
	private long mMinTime = 60000;
	private float mMinDistance = 0;

	private Location mLocation = null;
	/**
	 * Starts false even when a last known location exists, so the first update always broadcasts a
	 * fix.
	 */
	private boolean mHasFix = false;

	/**
	 * Null until the first reading of each sensor; orientation is computed only once both are
	 * present.
	 */
	private float[] mGravity = null;
	private float[] mGeomagnetic = null;
	private float[] mRotation = new float[9];
	private float[] mAngles = new float[3];
	private Orientation mOrientation = new Orientation(0, 0, 0);

	public void onCreate(Context ctx, int sensorDelay){
		mContext = ctx;
		mSensorDelay = sensorDelay;
		mLocationMan = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		mSensorMan = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
		mVibrator = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
		try{
			// Stays null when no earlier GPS position is known; an exception from the provider is
			// only logged.
			mLocation = mLocationMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}catch(Exception e){
			Log.d("SensorsService", "onCreate: ex:" + e.getMessage());
		}
		Log.d("SensorsService", "onCreate: last location:" + mLocation);
	}

	public void setMinTime(int seconds){
		// Multiplied as a long, e.g. 30 s gives 30000 ms.
		mMinTime = seconds * 1000L;
	}

	public void setMinDistance(int metres){
		mMinDistance = metres;
	}

	public long getMinTimeMills(){
		return mMinTime;
	}

	public void onResume(){
		try{
			mLocationMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, mMinTime, mMinDistance, this);
		}catch(Exception e){
			Log.d("SensorsService", "onResume: gps ex:" + e.getMessage());
		}
		Sensor accel = mSensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = mSensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// A missing sensor is simply skipped; with either one absent, the orientation keeps its
		// initial zeros.
		if(accel != null)
			mSensorMan.registerListener(this, accel, mSensorDelay);
		if(magnetic != null)
			mSensorMan.registerListener(this, magnetic, mSensorDelay);
		Log.d("SensorsService", String.format("onResume: mintime:%d mindist:%.0f accel:%b magnetic:%b", mMinTime, mMinDistance, accel != null, magnetic != null));
	}

	public void onPause(){
		mLocationMan.removeUpdates(this);
		mSensorMan.unregisterListener(this);
		Log.d("SensorsService", "onPause: updates removed");
	}

	public void onDestroy(){
		onPause();
	}

	public boolean hasLocation(){
		return mLocation != null;
	}

	public Location getLocation(){
		return mLocation;
	}

	public Orientation getOrientation(){
		return mOrientation;
	}

	public void vibrate(long ms){
		if(mVibrator != null)
			mVibrator.vibrate(ms);
	}

	private void setFix(boolean fix){
		if(fix != mHasFix){
			mHasFix = fix;
			Log.d("SensorsService", "setFix: " + fix);
			mContext.sendBroadcast(new Intent("biz.velnovia.walking.WA_GPS_CHANGED").putExtra("E_GPSSTATUS", fix ? 0 : 1));
		}
	}

	// LocationListener

	public void onLocationChanged(Location location){
		mLocation = location;
		setFix(true);
		mContext.sendBroadcast(new Intent("biz.velnovia.walking.WA_LOC_CHANGED"));
	}

	public void onProviderDisabled(String provider){
		Log.d("SensorsService", "onProviderDisabled: " + provider);
		setFix(false);
	}

	public void onProviderEnabled(String provider){
		Log.d("SensorsService", "onProviderEnabled: " + provider);
	}

	public void onStatusChanged(String provider, int status, Bundle extras){
		Log.d("SensorsService", "onStatusChanged: " + provider + " status:" + status);
		// Any status other than AVAILABLE drops the fix; the next onLocationChanged restores it.
		if(status != LocationProvider.AVAILABLE)
			setFix(false);
	}

	// SensorEventListener

	public void onSensorChanged(SensorEvent event){
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			mGravity = event.values.clone();
		else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			mGeomagnetic = event.values.clone();

		// getRotationMatrix returns false in free fall or with a near-zero field, and the previous
		// orientation is then kept.
		if(mGravity != null && mGeomagnetic != null && SensorManager.getRotationMatrix(mRotation, null, mGravity, mGeomagnetic)){
			SensorManager.getOrientation(mRotation, mAngles);
			float azimuth = (float)Math.toDegrees(mAngles[0]);
			// Azimuth from getOrientation lies in -180..180; adding 360 and taking the remainder
			// maps it to 0..360, e.g. -90 becomes 270, while pitch and roll stay signed.
			mOrientation = new Orientation((azimuth + 360f) % 360f, (float)Math.toDegrees(mAngles[1]), (float)Math.toDegrees(mAngles[2]));
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy){
		Log.d("SensorsService", "onAccuracyChanged: " + sensor.getName() + " accuracy:" + accuracy);
	}
}
