// Stand-in for Android Things' UserSensorDriver, not part of the library: the system calls read()
// for each new reading of a registered sensor.
package com.google.android.things.userdriver.sensor

import java.io.IOException

interface UserSensorDriver {

    @Throws(IOException::class)
    fun read(): UserSensorReading
}
