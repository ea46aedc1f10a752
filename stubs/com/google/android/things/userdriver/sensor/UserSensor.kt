// Stand-in for Android Things' UserSensor and its Builder, not part of the library: it holds what
// the builder was given.
package com.google.android.things.userdriver.sensor

import java.util.UUID

/**
 * Each value set through the chained Builder setters is copied into read-only properties when
 * build() runs; build() checks nothing, so unset fields stay zero or null.
 */
class UserSensor private constructor(builder: Builder) {

    val type = builder.type
    val typeName = builder.typeName
    val reportingMode = builder.reportingMode
    val name = builder.name
    val vendor = builder.vendor
    val version = builder.version
    val uuid = builder.uuid
    val driver = builder.driver

    class Builder {
        internal var type = 0
        internal var typeName: String? = null
        internal var reportingMode = 0
        internal var name: String? = null
        internal var vendor: String? = null
        internal var version = 0
        internal var uuid: UUID? = null
        internal var driver: UserSensorDriver? = null

        fun setCustomType(type: Int, typeName: String, reportingMode: Int) = apply {
            this.type = type
            this.typeName = typeName
            this.reportingMode = reportingMode
        }

        fun setName(name: String) = apply { this.name = name }

        fun setVendor(vendor: String) = apply { this.vendor = vendor }

        fun setVersion(version: Int) = apply { this.version = version }

        fun setUuid(uuid: UUID) = apply { this.uuid = uuid }

        fun setDriver(driver: UserSensorDriver) = apply { this.driver = driver }

        fun build() = UserSensor(this)
    }
}
