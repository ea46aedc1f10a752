// Stand-in for Android Things' PeripheralManager, not part of the library: this machine has no
// board, so the pins live in memory, where a caller can watch and drive them.
package com.google.android.things.pio

class PeripheralManager private constructor() {

    /** Every level written to any pin, in order, as pin name to level. */
    val writes = mutableListOf<Pair<String, Boolean>>()

    /** Every pin opened, in order. */
    val opened = mutableListOf<Gpio>()

    /** The level an input pin gives at each read, by pin name: the device on the other end. */
    val inputs = mutableMapOf<String, () -> Boolean>()

    /**
     * Any name opens, even twice, whereas Android Things throws IOException for an unknown or busy
     * pin.
     */
    fun openGpio(name: String): Gpio = Gpio(name, this).also { opened += it }

    companion object {
        private val instance = PeripheralManager()

        fun getInstance() = instance
    }
}
