/*
 * Turns accelerometer and magnetometer readings into a compass heading. start registers this
 * object for both sensors and stop unregisters it. Each event smooths the vector of its own
 * sensor; once both have reported, the rotation matrix and orientation are computed and the
 * azimuth goes to the listener set by setListener. The smoothed vectors and the flags are kept
 * across stop and start.
 */
package com.talderix.hijrahapp.providers.qibla

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Device heading from the accelerometer and the magnetometer. Every sensor event gives the
 * listener the azimuth in degrees clockwise from magnetic north (0..360), on the main thread.
 */
class Compass(context: Context) : SensorEventListener {

    interface CompassListener {
        fun onNewAzimuth(azimuth: Float)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gravitySensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magneticSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    /**
     * The filtered vectors start at zero, so early values are small: a first accelerometer reading
     * of 9.8 gives 0.97 * 0 + 0.03 * 9.8 = 0.294.
     */
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    /**
     * Set by the first event of each sensor and never cleared.
     */
    private var hasGravity = false
    private var hasGeomagnetic = false
    /**
     * Reused on every event, so no arrays are allocated per reading.
     */
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)

    private var listener: CompassListener? = null

    fun setListener(l: CompassListener) {
        listener = l
    }

    /**
     * Both sensors report at SENSOR_DELAY_GAME rate.
     */
    fun start(context: Context) {
        sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_GAME)
        sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_GAME)
    }

    /**
     * Removes this listener from every sensor it was registered for.
     */
    fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // A low-pass filter steadies the readings before they are combined.
        val target = when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> gravity.also { hasGravity = true }
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic.also { hasGeomagnetic = true }
            else -> return
        }
        // With ALPHA 0.97 each reading moves the stored value by only 3% of the difference.
        for (i in 0..2) target[i] = ALPHA * target[i] + (1 - ALPHA) * event.values[i]
        if (!hasGravity || !hasGeomagnetic) return
        // getRotationMatrix returns false when the readings give no usable orientation, such as in
        // free fall; then no azimuth is sent.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation)
            // orientation[0] is in radians from -π to π; adding 360 and taking the remainder maps,
            // for example, -90 degrees to 270.
            val azimuth = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
            listener?.onNewAzimuth(azimuth)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    private companion object {
        const val ALPHA = 0.97f
    }
}
