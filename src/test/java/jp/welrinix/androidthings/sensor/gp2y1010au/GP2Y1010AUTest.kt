/*
 * Robolectric tests run the GP2Y1010AU dust sensor, its sensor driver and the MCP3008 reader
 * against in-memory pins. Every level the code writes is recorded, and the MISO pin answers from
 * an ADC simulated in setUp. Time moves only when idleFor runs the paused main looper, so the LED
 * timing of the sampling cycle can be checked to the millisecond. The PeripheralManager and
 * UserDriverManager singletons keep their state between tests, so setUp must clear them first.
 */
package jp.welrinix.androidthings.sensor.gp2y1010au

import android.hardware.Sensor
import android.os.Looper
import android.util.Log
import com.google.android.things.pio.PeripheralManager
import com.google.android.things.userdriver.UserDriverManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GP2Y1010AUTest {

    private val pins = PeripheralManager.getInstance()
    private val sensors = UserDriverManager.getInstance().sensors
    /**
     * These are the ADC results, indexed by the low three command bits: channel 2 reads 682 and
     * channel 6 reads 341.
     */
    private val values = intArrayOf(0, 1, 682, 1023, 4, 5, 341, 7)

    @Before
    fun setUp() {
        pins.writes.clear()
        pins.opened.clear()
        sensors.clear()
        // A simulated MCP3008: it reads the command clocked in on MOSI since CS fell and, after the
        // five command bits, answers a null bit then the ten result bits, most significant first.
        pins.inputs[MISO] = {
            var mosi = false
            var command = 0
            var rises = 0
            var falls = 0
            for ((pin, level) in pins.writes.drop(pins.writes.lastIndexOf(CS to false) + 1)) when {
                pin == MOSI -> mosi = level
                // The first five rising clock edges each shift in the MOSI level last written
                // before them, which builds the command.
                pin == CLOCK && level -> if (++rises <= 5) command = command shl 1 or (if (mosi) 1 else 0)
                pin == CLOCK -> falls++
            }
            val bit = falls - 7
            command shr 3 == 0b11 && bit in 0..9 && (values[command and 7] shr (9 - bit)) and 1 == 1
        }
    }

    /**
     * This runs every main-looper callback that falls due within the given milliseconds of
     * simulated time.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun led() = pins.writes.filter { it.first == LED }.map { it.second }

    /**
     * The cycle has stopped when the LED pin is closed and twenty more seconds of looper time
     * write nothing.
     */
    private fun assertCycleStopped() {
        assertTrue(pins.opened.single { it.name == LED }.closed)
        val written = pins.writes.size
        idleFor(20000)
        assertEquals(written, pins.writes.size)
    }

    private fun mcp3008(channel: Int) = MCP3008(CS, CLOCK, MOSI, MISO, channel).apply { register() }

    @Test
    fun publishesTheDustSensor() {
        // This uses ADC channel 6, which the simulated chip answers with 341, and an interval of
        // 1000 ms.
        val driver = GP2Y1010AUSensorDriver(LED, CS, CLOCK, MOSI, MISO, 6, 1000)
        driver.register()
        val sensor = sensors.single()
        assertEquals("GP2Y1010AU", sensor.name)
        assertEquals("SHARP", sensor.vendor)
        assertEquals(Sensor.TYPE_DEVICE_PRIVATE_BASE, sensor.type)
        // The first sample is taken 280 ms after the LED turns on, so read() then gives channel 6
        // as a float.
        idleFor(280)
        assertArrayEquals(floatArrayOf(341f), sensor.driver!!.read().values, 0f)

        driver.unregister()
        assertTrue(sensors.isEmpty())
        // Five pins are opened: the LED plus the four MCP3008 lines, and unregister closes all of
        // them.
        assertEquals(5, pins.opened.size)
        assertTrue(pins.opened.all { it.closed })

        driver.register()
        // Registering again builds a new UserSensor with a fresh uuid.
        assertNotEquals(sensor.uuid, sensors.single().uuid)
        driver.close()
        assertTrue(sensors.isEmpty())
    }

    @Test
    fun runsTheSamplingCycle() {
        val dust = GP2Y1010AU(LED, mcp3008(2), 1000)
        dust.connect()
        idleFor(0)
        assertEquals(listOf(true), led())
        // The reading is still 0 at 279 ms and becomes 682 at 280 ms.
        idleFor(279)
        assertEquals(0, dust.readDustAmounts())
        idleFor(1)
        assertEquals(682, dust.readDustAmounts())
        // The LED goes off at 320 ms, 40 ms after the sample, and comes on again at 1000 ms, so
        // the interval counts from the start of each cycle.
        idleFor(39)
        assertEquals(listOf(true), led())
        idleFor(1)
        assertEquals(listOf(true, false), led())
        idleFor(679)
        assertEquals(listOf(true, false), led())
        idleFor(1)
        assertEquals(listOf(true, false, true), led())

        dust.close()
        assertCycleStopped()
    }

    @Test
    fun readsAnMcp3008Channel() {
        val adc = mcp3008(3)
        assertEquals(1023, adc.readAdc())
        adc.close()
        assertEquals(4, pins.opened.size)
        assertTrue(pins.opened.all { it.closed })
    }

    @Test
    fun aChannelOutsideTheChipFailsAndStopsTheCycle() {
        val adc = mcp3008(8)
        // Channel 8 fails on a direct read. Inside the cycle, the same IOException escapes the
        // looper at the 280 ms sample, is logged as an error and ends the cycle.
        assertThrows(IOException::class.java) { adc.readAdc() }

        GP2Y1010AU(LED, adc, 1000).connect()
        assertThrows(IOException::class.java) { idleFor(280) }
        assertTrue(ShadowLog.getLogsForTag(GP2Y1010AU.TAG).any { it.type == Log.ERROR })
        assertCycleStopped()
    }

    @Test
    fun aSecondConnectStartsNoSecondCycle() {
        val dust = GP2Y1010AU(LED, mcp3008(0), 1000)
        dust.connect()
        dust.connect()
        idleFor(0)
        assertEquals(listOf(true), led())
        // The second connect opens no second LED pin and posts no second cycle.
        assertEquals(1, pins.opened.count { it.name == LED })
    }

    @Test
    fun anIntervalUnder320SleepsTheDefault() {
        // An interval of 100 ms is below 320, so the next LED pulse comes at 10000 ms instead.
        GP2Y1010AU(LED, mcp3008(0), 100).connect()
        idleFor(9999)
        assertEquals(listOf(true, false), led())
        idleFor(1)
        assertEquals(listOf(true, false, true), led())
    }

    @Test
    fun unregisterBeforeRegisterDoesNothing() {
        GP2Y1010AUSensorDriver().unregister()
        GP2Y1010AUSensorDriver().close()
        // Unregister and close before register must touch no pin.
        MCP3008(CS, CLOCK, MOSI, MISO, 0).unregister()
        MCP3008(CS, CLOCK, MOSI, MISO, 0).close()
        assertTrue(pins.opened.isEmpty())
        assertTrue(pins.writes.isEmpty())
    }

    companion object {
        const val LED = "LED"
        const val CS = "CS"
        const val CLOCK = "CLOCK"
        const val MOSI = "MOSI"
        const val MISO = "MISO"
    }
}
