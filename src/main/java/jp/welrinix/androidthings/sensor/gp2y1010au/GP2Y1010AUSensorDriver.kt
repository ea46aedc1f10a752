/*
 * Wires an MCP3008 and a GP2Y1010AU together and exposes the dust reading as a custom Android
 * Things user sensor. register() opens the ADC pins, starts the sensor's LED cycle and then
 * registers the UserSensor. unregister() undoes these steps in reverse order and does nothing when
 * nothing is registered. Each read the framework requests returns the last sampled ADC count and
 * does not start a new conversion.
 */
package jp.welrinix.androidthings.sensor.gp2y1010au

import android.hardware.Sensor
import com.google.android.things.userdriver.UserDriverManager
import com.google.android.things.userdriver.sensor.UserSensor
import com.google.android.things.userdriver.sensor.UserSensorDriver
import com.google.android.things.userdriver.sensor.UserSensorReading
import java.io.IOException
import java.util.UUID

class GP2Y1010AUSensorDriver(
        sensorIn: String = DEFAULT_PIN_SENSOR_IN,
        pinCs: String = DEFAULT_PIN_CS,
        pinClock: String = DEFAULT_PIN_CLOCK,
        pinMosIn: String = DEFAULT_PIN_MOS_IN,
        pinMosOut: String = DEFAULT_PIN_MOS_OUT,
        pinAdcChannel: Int = DEFAULT_CHANNEL,
        interval: Long = DEFAULT_INTERVAL
) : AutoCloseable {

    private val mcp3008: MCP3008
    private val gp2y1010au: GP2Y1010AU
    private var userSensorDriver: CustomUserSensorDriver? = null

    init {
        mcp3008 = MCP3008(pinCs, pinClock, pinMosIn, pinMosOut, pinAdcChannel)
        gp2y1010au = GP2Y1010AU(sensorIn, mcp3008, interval)
    }

    override fun close() {
        unregister()
    }

    @Throws(IOException::class)
    fun register() {
        userSensorDriver = CustomUserSensorDriver()

        userSensorDriver?.also {
            // The ADC pins are opened before connect() starts the cycle because the scan step
            // calls readAdc() on them, and the sensor is registered last, once readings can be
            // produced.
            mcp3008.register()
            gp2y1010au.connect()
            UserDriverManager.getInstance().registerSensor(it.userSensor)
        }
    }

    fun unregister() {
        // The null check makes repeated unregister() or close() calls harmless.
        userSensorDriver?.also {
            UserDriverManager.getInstance().unregisterSensor(it.userSensor)
            gp2y1010au.close()
            mcp3008.unregister()
        }

        userSensorDriver = null
    }

    private inner class CustomUserSensorDriver : UserSensorDriver {

        private val version = 1

        /**
         * Built on first access and then reused, so registering and unregistering one driver
         * instance use the same UserSensor, while each register() creates a new driver and so a
         * new random UUID.
         */
        var userSensor: UserSensor? = null
            get() {
                if (field == null) {
                    field = UserSensor.Builder()
                            .setCustomType(Sensor.TYPE_DEVICE_PRIVATE_BASE, "jp.welrinix.androidthings.sensor.gp2y1010au", Sensor.REPORTING_MODE_CONTINUOUS)
                            .setName(DRIVER_NAME)
                            .setVendor("SHARP")
                            .setVersion(version)
                            .setUuid(UUID.randomUUID())
                            .setDriver(this)
                            .build()
                }

                return field
            }

        @Throws(IOException::class)
        override fun read(): UserSensorReading {
            // The single dust value is reported as a one-element float array.
            return UserSensorReading(floatArrayOf(gp2y1010au.readDustAmounts().toFloat()))
        }
    }

    companion object {
        const val DRIVER_NAME = "GP2Y1010AU"

        const val DEFAULT_PIN_SENSOR_IN = "GPIO2_IO03"
        const val DEFAULT_PIN_CS = "GPIO1_IO10"
        const val DEFAULT_PIN_CLOCK = "GPIO6_IO13"
        const val DEFAULT_PIN_MOS_IN = "GPIO6_IO12"
        const val DEFAULT_PIN_MOS_OUT = "GPIO5_IO00"
        const val DEFAULT_CHANNEL = 0
        const val DEFAULT_INTERVAL = 10000L
    }
}
