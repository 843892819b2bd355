/*
 * Turns each accelerometer reading into a total acceleration measured in multiples of standard
 * gravity. A reading above the threshold counts as a shake only if the spacing has passed since
 * the last one counted. lastShakeTime is the only state kept between events.
 */
package ir.galvetor.android.startup;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer between resume() and pause() and reports a shake when the
 * acceleration goes well above gravity, at most once per SHAKE_SPACING_MS.
 */
public class ShakeDetector implements SensorEventListener {

	public interface ShakeListener {
		void onShake();
	}

	private static final float SHAKE_THRESHOLD_G = 2.5f;
	private static final long SHAKE_SPACING_MS = 500;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ShakeListener listener;
	/**
	 * Starting one spacing below zero lets the very first shake through, because elapsed time is
	 * never negative.
	 */
	private long lastShakeTime = -SHAKE_SPACING_MS;

	public ShakeDetector(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void setOnShakeListener(ShakeListener listener) {
		this.listener = listener;
	}

	public void resume() {
		// Must be paired with pause(); events arrive only between the two calls.
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	public void pause() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Vector length divided by standard gravity: a phone lying still reads about 1, and a
		// reading above about 24.5 m/s² goes past 2.5.
		double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (gForce > SHAKE_THRESHOLD_G) {
			long now = SystemClock.elapsedRealtime();
			// With 500 ms spacing, shakes at 1000 and 1300 ms report once, and the next report can
			// come from 1500 ms on.
			if (now - lastShakeTime >= SHAKE_SPACING_MS) {
				lastShakeTime = now;
				// Without a listener, a shake still moves lastShakeTime forward.
				if (listener != null)
					listener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
