package com.meldalin.sdk.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property computed by [initializer] on first read and kept; a write replaces it.
 */
fun <T> memoized(initializer: () -> T): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
