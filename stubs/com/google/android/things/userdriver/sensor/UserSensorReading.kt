// Stand-in for Android Things' UserSensorReading, not part of the library: the values of one reading.
package com.google.android.things.userdriver.sensor

class UserSensorReading(val values: FloatArray)
