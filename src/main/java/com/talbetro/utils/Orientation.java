package com.talbetro.utils;

/**
 * Orientation of the device, in degrees: azimuth (0 = north, clockwise), pitch and roll.
 */
public class Orientation {

	private float mAzimuth;
	private float mPitch;
	private float mRoll;

	public Orientation( float azimuth, float pitch, float roll ) {
		mAzimuth = azimuth;
		mPitch = pitch;
		mRoll = roll;
	}

	public float getAzimuth() {
		return mAzimuth;
	}
	public float getPitch() {
		return mPitch;
	}
	public float getRoll() {
		return mRoll;
	}
}
