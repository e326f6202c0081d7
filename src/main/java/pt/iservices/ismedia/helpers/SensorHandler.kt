/*
 * Looks up the system SensorManager and its default proximity sensor during construction and
 * stores both in companion fields shared by every instance, so each new SensorHandler overwrites
 * them; the sensor is null when the device has none.
 */
package pt.iservices.ismedia.helpers

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class SensorHandler constructor(context: Context) {
    companion object {
        var sensorManager: SensorManager? = null
        var proximitySensor: Sensor? = null
        var proximitySensorListener: SensorEventListener? = null
    }

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    }
}
