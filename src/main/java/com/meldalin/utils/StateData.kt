package com.meldalin.utils

/**
 * The outcome of a request as the screens observe it: success with [data] or an error.
 */
class StateData<out T> {

    enum class DataStatus { SUCCESS, ERROR }

    var status: DataStatus? = null
        private set
    private var value: Any? = null
    var errorMessage: String? = null
        private set
    var errorCode: Int = 0
        private set

    @Suppress("UNCHECKED_CAST")
    val data: T?
        get() = value as T?

    fun success(data: @UnsafeVariance T?): StateData<T> {
        status = DataStatus.SUCCESS
        value = data
        return this
    }

    fun error(message: String, code: Int = 0): StateData<T> {
        status = DataStatus.ERROR
        errorMessage = message
        errorCode = code
        return this
    }
}
