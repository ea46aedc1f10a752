/*
 * Bit-bangs the MCP3008 serial exchange over four GPIO pins to read one ADC channel. register()
 * must run before readAdc(): it opens the clock, chip select and MOSI pins as outputs and the MISO
 * pin as an input. Each readAdc() pulls chip select low, clocks out five command bits, clocks in
 * twelve bits and raises chip select again.
 */
package jp.welrinix.androidthings.sensor.gp2y1010au

import com.google.android.things.pio.Gpio
import com.google.android.things.pio.PeripheralManager
import java.io.IOException

class MCP3008(private val csPin: String,
              private val clockPin: String,
              private val mosiPin: String,
              private val misoPin: String,
              private val adcChannelPin: Int) : AutoCloseable {

    private lateinit var mCsPin: Gpio
    private lateinit var mClockPin: Gpio
    private lateinit var mMosiPin: Gpio
    private lateinit var mMisoPin: Gpio

    /**
     * Each bit is read after a full clock pulse and shifted in at the low end, and shr 1 then
     * drops the twelfth bit read. Raising chip select here ends the exchange, so this getter has a
     * side effect and belongs only at the end of readAdc().
     */
    private val valueFromSelectedChannel: Int
        @Throws(IOException::class)
        get() {
            var result = 0

            for (i in 0..11) {
                toggleClock()
                result = result shl 1
                if (mMisoPin.value) {
                    result = result or 1
                }
            }

            mCsPin.value = true
            return result shr 1
        }

    @Throws(IOException::class)
    fun register() {
        val service = PeripheralManager.getInstance()

        mClockPin = service.openGpio(clockPin)
        mCsPin = service.openGpio(csPin)
        mMosiPin = service.openGpio(mosiPin)
        mMisoPin = service.openGpio(misoPin)

        mClockPin.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW)
        mCsPin.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW)
        mMosiPin.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW)
        mMisoPin.setDirection(Gpio.DIRECTION_IN)
    }

    @Throws(IOException::class)
    fun readAdc(): Int {
        if (adcChannelPin < 0 || adcChannelPin > 7) {
            throw IOException("ADC channel must be between 0 and 7")
        }

        initReadState()
        initChannelSelect(adcChannelPin)
        return valueFromSelectedChannel
    }

    @Throws(IOException::class)
    private fun initReadState() {
        // Raising and then lowering chip select with the clock held low starts a fresh exchange.
        mCsPin.value = true
        mClockPin.value = false
        mCsPin.value = false
    }

    // Sends the start bit, the single-ended mode bit and the 3 channel bits
    @Throws(IOException::class)
    private fun initChannelSelect(channel: Int) {
        var channel = channel
        // OR 0x18 sets the start and single-ended bits above the three channel bits, and the shift
        // moves those five bits to the top of the byte so that the 0x80 test sends them most
        // significant first; e.g. channel 5 gives 0x1D, then 0xE8, sent as 1,1,1,0,1.
        channel = channel or 0x18
        channel = channel shl 3

        for (i in 0..4) {
            mMosiPin.value = channel and 0x80 != 0
            channel = channel shl 1
            toggleClock()
        }
    }

    @Throws(IOException::class)
    private fun toggleClock() {
        mClockPin.value = true
        mClockPin.value = false
    }

    override fun close() {
        unregister()
    }

    fun unregister() {
        // Each pin is closed on its own, so one that fails doesn't leave the rest open. A pin not
        // opened yet (before register(), or after one that failed partway) throws a
        // RuntimeException subtype on the lateinit access, which is swallowed here.
        for (pin in listOf({ mCsPin }, { mClockPin }, { mMisoPin }, { mMosiPin })) {
            try {
                pin().close()
            } catch (e: IOException) {
            } catch (e: RuntimeException) {
            }
        }
    }
}
