// Stand-in for an Android Things GPIO pin, not part of the library: a pin held in memory by
// PeripheralManager, which records what is written and asks its inputs what is read.
package com.google.android.things.pio

class Gpio(val name: String, private val manager: PeripheralManager) : AutoCloseable {

    var closed = false
        private set

    private var level = false

    var value: Boolean
        get() = manager.inputs[name]?.invoke() ?: level
        set(value) {
            check(!closed) { "$name is closed" }
            level = value
            manager.writes += name to value
        }

    /** Pins start low, and an input pin's level comes from PeripheralManager.inputs. */
    fun setDirection(direction: Int) {
    }

    override fun close() {
        closed = true
    }

    companion object {
        const val DIRECTION_IN = 0
        const val DIRECTION_OUT_INITIALLY_LOW = 2
    }
}
