/*
 * Drives a dust sensor's LED through one GPIO output and samples its analog level through an
 * MCP3008, repeating on a Handler. connect() opens the GPIO and posts the first of three runnables
 * that chain into each other: LED on, then read the ADC 280 ms later, then LED off 40 ms after
 * that, then LED on again after sleepTime. The latest reading is kept in sensorValue for
 * readDustAmounts(). close() cancels all three runnables and releases the GPIO, and any failure in
 * the cycle logs, closes and rethrows.
 */
package jp.welrinix.androidthings.sensor.gp2y1010au

import android.os.Handler
import android.support.annotation.VisibleForTesting
import android.util.Log
import com.google.android.things.pio.Gpio
import com.google.android.things.pio.PeripheralManager
import java.io.IOException

class GP2Y1010AU(private val sensorIn: String, private val mcp3008: MCP3008, interval: Long) : AutoCloseable {

    /**
     * Handler() with no looper argument binds to the current thread's looper, so this object must
     * be built on a thread that has one, and all three runnables run there.
     */
    private val handler = Handler()

    @VisibleForTesting
    var sensorInGpio: Gpio? = null

    @VisibleForTesting
    var peripheralManager: PeripheralManager? = null

    @VisibleForTesting
    var sensorValue = 0

    private var sleepTime: Long

    private val runPowerOnLed: Runnable = object : Runnable {

        override fun run() {
            try {
                sensorInGpio!!.value = true
                // Scan sensor after about 280ms
                handler.postDelayed(runScanSensor, SAMPLING_TIME)
            } catch (e: IOException) {
                logErrorAndCloseWithThrowing(e)
            } catch (e: RuntimeException) {
                logErrorAndCloseWithThrowing(e)
            } catch (e: NullPointerException) {
                logErrorAndCloseWithThrowing(e)
            }
        }
    }

    private val runScanSensor = object : Runnable {

        override fun run() {
            try {
                sensorValue = mcp3008.readAdc()
                handler.postDelayed(runPowerOffLed, DELTA_TIME)
            } catch (e: IOException) {
                logErrorAndCloseWithThrowing(e)
            } catch (e: RuntimeException) {
                logErrorAndCloseWithThrowing(e)
            }
        }
    }

    private val runPowerOffLed = object : Runnable {

        override fun run() {
            try {
                sensorInGpio!!.value = false
                // Power on LED again after sleepTime
                handler.postDelayed(runPowerOnLed, sleepTime)
            } catch (e: IOException) {
                logErrorAndCloseWithThrowing(e)
            } catch (e: RuntimeException) {
                logErrorAndCloseWithThrowing(e)
            } catch (e: NullPointerException) {
                logErrorAndCloseWithThrowing(e)
            }
        }
    }

    init {
        // One full cycle lasts interval ms, so the LED-off time is what remains after sampling and
        // delta; e.g. interval 10000 gives 10000 - 280 - 40 = 9680.
        this.sleepTime = interval - SAMPLING_TIME - DELTA_TIME
    }

    @Throws(IOException::class, RuntimeException::class)
    fun connect() {
        // A non-null GPIO means the cycle is already running, and going on would post
        // runPowerOnLed a second time.
        if (sensorInGpio != null) {
            Log.w(TAG, "GP2Y1010AU is not closed yet.")
            return
        }

        try {
            // A negative value is replaced here rather than in init; e.g. interval 300 gives 300 -
            // 320 = -20, which becomes 9680 ms.
            if (sleepTime < 0) {
                sleepTime = DEFAULT_SLEEP_TIME
            }

            // Only fetched when none was set, so a test can assign peripheralManager before
            // connecting.
            if (peripheralManager == null) {
                peripheralManager = PeripheralManager.getInstance()
            }

            sensorInGpio = peripheralManager!!.openGpio(sensorIn).apply {
                setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW)
            }

            handler.post(runPowerOnLed)
        } catch (e: IOException) {
            logErrorAndCloseWithThrowing(e)
        } catch (e: RuntimeException) {
            logErrorAndCloseWithThrowing(e)
        }

    }

    /**
     * Returns the raw ADC count from the most recent scan, which is 0 before the first one and
     * stays in place after close().
     */
    fun readDustAmounts(): Int {
        return sensorValue
    }

    override fun close() {
        // The pending runnables are cancelled before the GPIO is closed so that none of them
        // touches it afterwards, and nulling it lets connect() run again.
        handler.removeCallbacks(runPowerOnLed)
        handler.removeCallbacks(runScanSensor)
        handler.removeCallbacks(runPowerOffLed)

        sensorInGpio?.also {
            try {
                it.close()
            } catch (e: IOException) {
            } catch (e: RuntimeException) {
            }
        }

        sensorInGpio = null
    }

    private fun logErrorAndCloseWithThrowing(e: Exception, isThrow: Boolean = true) {
        Log.e(TAG, "Error on GP2Y1010AU", e)
        close()
        if (isThrow) {
            // Inside a runnable this throws out of run() on the handler's thread, after close()
            // has already stopped the cycle.
            throw e
        }
    }

    companion object {
        const val TAG = "GP2Y1010AU"
        const val SAMPLING_TIME = 280L
        const val DELTA_TIME = 40L
        const val DEFAULT_SLEEP_TIME = 9680L
    }
}
