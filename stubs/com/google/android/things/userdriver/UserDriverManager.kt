// Stand-in for Android Things' UserDriverManager, not part of the library: it keeps the registered
// sensors in a list, where a caller finds them and reads them through their drivers.
package com.google.android.things.userdriver

import com.google.android.things.userdriver.sensor.UserSensor

class UserDriverManager private constructor() {

    val sensors = mutableListOf<UserSensor>()

    /**
     * This only lists the sensor; Android Things would expose it through SensorManager.
     */
    fun registerSensor(sensor: UserSensor?) {
        sensors += requireNotNull(sensor)
    }

    fun unregisterSensor(sensor: UserSensor?) {
        sensors -= requireNotNull(sensor)
    }

    companion object {
        private val instance = UserDriverManager()

        fun getInstance() = instance
    }
}
