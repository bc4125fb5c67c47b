/*
 * Watches the device orientation sensor and calls a listener each time the device turns past an
 * angle threshold from its last baseline reading. register attaches the sensor listener, while
 * start and stop only decide whether events are processed. The inner filter holds the baseline:
 * the first event after a reset becomes the baseline without firing. Each later event that moves
 * any of the first three axes beyond the threshold fires the listener and becomes the new
 * baseline.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jpbrothers.base.util.log.Logger;

public class OrientationMonitor
{
	public interface OrientationListener
	{
		void trigger();
	}

	public enum DetectMode
	{
		NORMAL, FACE
	}

	private class AngleThresholdFilter
	{
		/** 일반 모드 threshold */
		private final float normalThreshold;
		/** 얼굴 모드 threshold */
		private final float faceThreshold;
		private float[] lastValues;
		/**
		 * True once a baseline is held; unlock makes the next reading become the baseline again.
		 */
		private boolean locked;

		public AngleThresholdFilter()
		{
			normalThreshold = 25;
			faceThreshold = 20;
			locked = false;
		}

		/**
		 * Copies the readings so later sensor events cannot change the stored baseline.
		 */
		public void store(float[] values)
		{
			// Only arrays holding at least three axes are stored
			if (values.length > 2)
				lastValues = values.clone();
		}

		public void unlock()
		{
			locked = false;
		}

		/**
		 * Stores the baseline and returns true only on the first call after unlock; later calls
		 * return false, so the caller goes on to checkShift.
		 */
		public boolean acceptFirst(float[] values)
		{
			if (!locked)
			{
				locked = true;
				store(values);
				return true;
			}
			return false;
		}

		public boolean checkShift(final float[] values)
		{
			if (!locked)
			{
				locked = true;
				return true;
			}
			else if (values.length > 2)
			{
				return exceedsThreshold(values);
			}
			return false;
		}

		private boolean exceedsThreshold(final float[] values)
		{
			final float threshold;
			if (null == mode)
				return false;

			if (DetectMode.FACE == mode)
				threshold = faceThreshold;
			else
				threshold = normalThreshold;
			// Reads three axes of lastValues, so a baseline from acceptFirst must already be
			// stored.
			for (int dimension = 0; dimension < 3; ++dimension)
			{
				float diff;
				float largerValue = Math.max(lastValues[dimension],
						values[dimension]);
				float smallerValue = Math.min(lastValues[dimension],
						values[dimension]);

				// Angles wrap at 360, so a gap wider than 360 minus the threshold is measured the
				// short way round: threshold 25, last 350 and new 10 give a gap of 340, which is
				// above 335, so diff is 360-350+10 = 20 and nothing fires.
				if (360 - threshold < largerValue - smallerValue)
				{
					diff = 360 - largerValue + smallerValue;

					if (diff > threshold)
					{
						return true;
					}
				}
				else
				{
					// The plain gap is used otherwise: last 10 and new 40 give 30, which is above
					// 25, so it fires.
					diff = largerValue - smallerValue;

					if (diff > threshold)
					{
						return true;
					}
				}
			}

			return false;
		}
	}

	// Constructor
	// ------------------------------------------------------------------------------------------------------------
	public OrientationMonitor(SensorManager sensorManager)
	{
		this.sensorManager = sensorManager;
		// getDefaultSensor can return null, and register then leaves the monitor unregistered.
		orientationSensor = this.sensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}
	// Constructor
	// ------------------------------------------------------------------------------------------------------------

	// Variables
	// ------------------------------------------------------------------------------------------------------------
	private AngleThresholdFilter filter = new AngleThresholdFilter();
	private SensorManager sensorManager;
	private OrientationListener listener;
	private Sensor orientationSensor;
	private boolean enabled = false;
	private boolean registered = false;
	private DetectMode mode = DetectMode.NORMAL;
	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			try
			{
				if (enabled && null != filter)
				{
					if (!filter.acceptFirst(event.values))
					{
						if (filter.checkShift(event.values))
						{
							// The triggering reading replaces the baseline, so the next trigger
							// needs another turn past the threshold measured from here.
							filter.store(event.values);

							if (listener != null)
								listener.trigger();
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception from the filter or the listener is logged here and that event is
				// dropped.
				Logger.d("Robin", "Exception : " + e.toString());
				e.printStackTrace();
			}
		}
	};
	// Variables
	// ------------------------------------------------------------------------------------------------------------

	// Public Functions
	// ------------------------------------------------------------------------------------------------------------
	public void resetFilter()
	{
		if (null != filter)
			filter.unlock();
	}

	public boolean isRegistered()
	{
		return registered;
	}

	public void start()
	{
		// Every start resets the mode to NORMAL, which selects the normal threshold of 25.
		mode = DetectMode.NORMAL;
		enabled = true;
	}

	public void stop()
	{
		enabled = false;
	}

	public void register()
	{
		// A second register call is ignored until unregister clears the flag.
		if (!registered)
		{
			try
			{
				if (null != sensorManager && null != orientationSensor)
				{
					sensorManager.registerListener(sensorListener,
							orientationSensor, SensorManager.SENSOR_DELAY_UI);

					registered = true;
				}
			}
			catch (Exception e)
			{
				Logger.d("Robin", "Exception : " + e.toString());
				e.printStackTrace();
				registered = false;
			}
		}
	}

	public void unregister()
	{
		registered = false;
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(sensorListener);
		}
	}

	public void setListener(OrientationListener listener)
	{
		this.listener = listener;
	}
	// Public Functions
	// ------------------------------------------------------------------------------------------------------------
}
